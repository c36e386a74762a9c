// Stand-in for the server API: boss bar colours.
package org.bukkit.boss;

/** A boss bar's colour. */
public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
