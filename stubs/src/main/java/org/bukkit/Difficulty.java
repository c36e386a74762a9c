// Stand-in for the server API: world difficulties.
package org.bukkit;

/** A world's difficulty. */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
