// Stand-in for the server API: an entity hurts another.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** Damage dealt by an entity: a player, projectile, pet or TNT. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    /** Damage from the damager. */
    public EntityDamageByEntityEvent(Entity damager, Entity victim, DamageCause cause, DamageSource source) {
        super(victim, cause, source);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
