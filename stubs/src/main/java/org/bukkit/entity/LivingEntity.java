// Stand-in for the server API: an entity with health, attributes, equipment and a killer.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;

/** An entity that lives and dies. */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20.0;
    private Player killer;
    private boolean dead;

    /** A new living entity at full health. */
    public LivingEntity(EntityType type, Location location) {
        super(type, location);
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(Attribute.MAX_HEALTH));
    }

    public double getHealth() {
        return health;
    }

    /** Sets the health (0..max); 0 kills at once. */
    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health must be between 0 and " + max + " (" + health + ")");
        }
        this.health = health;
        if (health == 0 && !dead) {
            die();
        }
    }

    /** The instance of the attribute, or null if this entity lacks it. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** Gives this entity an attribute (server side). */
    protected void addAttribute(Attribute attribute) {
        attributes.put(attribute, new AttributeInstance(attribute));
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    /** The player behind the last hit, or null. */
    public Player getKiller() {
        return killer;
    }

    /** Names the player credited with this entity's death. */
    public void setKiller(Player killer) {
        this.killer = killer;
    }

    /** Accepted; mobs here never move on their own. */
    public void setAI(boolean ai) {
    }

    /** Accepted; collisions are not simulated. */
    public void setCollidable(boolean collidable) {
    }

    /** Accepted; entities here pick up nothing. */
    public void setCanPickupItems(boolean pickup) {
    }

    /** Accepted; nothing despawns here. */
    public void setRemoveWhenFarAway(boolean remove) {
    }

    /** Accepted; there is no damage cooldown here. */
    public void setNoDamageTicks(int ticks) {
    }

    /** Takes damage from a source; the player behind it becomes the killer. */
    public void damage(double amount, Entity source) {
        if (source instanceof Player p) {
            killer = p;
        }
        setHealth(Math.max(0, health - amount));
    }

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    /** Dies: fires the death event and prints the outcome (server side). */
    protected void die() {
        dead = true;
        Bukkit.getServer().die(this);
    }

    /** Back to life at full health (server side, on respawn). */
    public void revive() {
        dead = false;
        killer = null;
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    @Override
    public String describe() {
        return super.describe() + " '" + getName() + "' " + health + " HP at " + getLocation();
    }
}
