// Stand-in for the server API: a mob picks a target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/** A mob targets another entity. */
public class EntityTargetEvent extends CancellableEvent {
    private final Entity entity;
    private final Entity target;

    /** The entity targets the target. */
    public EntityTargetEvent(Entity entity, Entity target) {
        this.entity = entity;
        this.target = target;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getTarget() {
        return target;
    }
}
