// Stand-in for the server API: hostile creatures.
package org.bukkit.entity;

/** Marks hostile creatures, which do not stay on peaceful difficulty. */
public interface Enemy {
}
