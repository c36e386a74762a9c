// Stand-in for the server API: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/** Damage to an entity, with its cause and source. */
public class EntityDamageEvent extends CancellableEvent {
    /** What caused the damage. */
    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, ENTITY_EXPLOSION, BLOCK_EXPLOSION, CONTACT, CUSTOM
    }

    private final Entity entity;
    private final DamageCause cause;
    private final DamageSource source;

    /** Damage from the source. */
    public EntityDamageEvent(Entity entity, DamageCause cause, DamageSource source) {
        this.entity = entity;
        this.cause = cause;
        this.source = source;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return source;
    }
}
