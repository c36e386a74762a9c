// Stand-in for the server API: an armour stand.
package org.bukkit.entity;

import org.bukkit.Location;

/** A living entity that is no mob. */
public class ArmorStand extends LivingEntity {
    /** A new armour stand. */
    public ArmorStand(EntityType type, Location location) {
        super(type, location);
    }
}
