// Stand-in for the server API: a projectile is launched.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.CancellableEvent;

/** A projectile leaves its shooter. */
public class ProjectileLaunchEvent extends CancellableEvent {
    private final Projectile entity;

    /** The launch of the projectile. */
    public ProjectileLaunchEvent(Projectile entity) {
        this.entity = entity;
    }

    public Projectile getEntity() {
        return entity;
    }
}
