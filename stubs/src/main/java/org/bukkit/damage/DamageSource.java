// Stand-in for the server API: where damage comes from.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/** The source of damage: the entity that caused it, if any. */
public final class DamageSource {
    private final Entity causingEntity;

    /** A source caused by the entity (or null). */
    public DamageSource(Entity causingEntity) {
        this.causingEntity = causingEntity;
    }

    /** The entity ultimately responsible, or null. */
    public Entity getCausingEntity() {
        return causingEntity;
    }
}
