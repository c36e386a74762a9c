// Stand-in for the server API: a mob.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;

/** A creature that can be spawned; every mob here can grow up. */
public class Mob extends LivingEntity implements Ageable {
    /** A new mob. */
    public Mob(EntityType type, Location location) {
        super(type, location);
        addAttribute(Attribute.SPAWN_REINFORCEMENTS);
    }

    @Override
    public void setAdult() {
    }
}
