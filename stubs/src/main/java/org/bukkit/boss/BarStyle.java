// Stand-in for the server API: boss bar styles.
package org.bukkit.boss;

/** A boss bar's style. */
public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
