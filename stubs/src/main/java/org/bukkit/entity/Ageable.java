// Stand-in for the server API: entities that can be young.
package org.bukkit.entity;

/** An entity with a baby form. */
public interface Ageable {
    /** Makes it an adult. */
    void setAdult();
}
