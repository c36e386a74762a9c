// Stand-in for the server API: a villager.
package org.bukkit.entity;

import org.bukkit.Location;

/** A peaceful mob. */
public class Villager extends Mob {
    /** A new villager. */
    public Villager(EntityType type, Location location) {
        super(type, location);
    }
}
