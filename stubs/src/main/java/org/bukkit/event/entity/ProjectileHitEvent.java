// Stand-in for the server API: a projectile lands.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.CancellableEvent;

/** A projectile hits something where it now is. */
public class ProjectileHitEvent extends CancellableEvent {
    private final Projectile entity;

    /** The landing of the projectile. */
    public ProjectileHitEvent(Projectile entity) {
        this.entity = entity;
    }

    public Projectile getEntity() {
        return entity;
    }
}
