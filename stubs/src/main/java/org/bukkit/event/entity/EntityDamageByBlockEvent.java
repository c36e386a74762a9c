// Stand-in for the server API: a block hurts an entity.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** Damage dealt by a block, such as an exploding bed. */
public class EntityDamageByBlockEvent extends EntityDamageEvent {
    private final Block damager;

    /** Damage from the block. */
    public EntityDamageByBlockEvent(Block damager, Entity victim, DamageCause cause, DamageSource source) {
        super(victim, cause, source);
        this.damager = damager;
    }

    public Block getDamager() {
        return damager;
    }
}
