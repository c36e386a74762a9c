// Stand-in for the server API: a zombie.
package org.bukkit.entity;

import org.bukkit.Location;

/** A hostile mob. */
public class Zombie extends Mob implements Enemy {
    /** A new zombie. */
    public Zombie(EntityType type, Location location) {
        super(type, location);
    }
}
