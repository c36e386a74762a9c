// Stand-in for the server API: a projectile with its shooter.
package org.bukkit.entity;

import org.bukkit.Location;

/** Something shot or thrown. */
public class Projectile extends Entity {
    private Entity shooter;

    /** A new projectile. */
    public Projectile(EntityType type, Location location) {
        super(type, location);
    }

    /** Who shot it, or null. */
    public Entity getShooter() {
        return shooter;
    }

    public void setShooter(Entity shooter) {
        this.shooter = shooter;
    }
}
