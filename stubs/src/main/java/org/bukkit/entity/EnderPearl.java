// Stand-in for the server API: a thrown ender pearl.
package org.bukkit.entity;

import org.bukkit.Location;

/** An ender pearl in flight. */
public class EnderPearl extends Projectile {
    /** A new pearl. */
    public EnderPearl(EntityType type, Location location) {
        super(type, location);
    }
}
