// Stand-in for the server API: an entity in a world, with its scheduler and persistent data.
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** Any entity; the server gives it a number (#n) when it enters a world. */
public class Entity {
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityScheduler scheduler = new EntityScheduler(this);
    protected UUID id = UUID.randomUUID();
    private Location location;
    private String customName;
    private boolean persistent = true;
    private boolean valid;
    private int number;

    /** A new entity, not yet in a world. */
    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    /** A copy of the current position. */
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** The custom name, or the type's name. */
    public String getName() {
        return customName != null ? customName : type.name();
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    /** Accepted; the name is always listed by the console. */
    public void setCustomNameVisible(boolean visible) {
    }

    /** Accepted; entities here make no sound. */
    public void setSilent(boolean silent) {
    }

    /** Accepted; momentum is not simulated. */
    public void setVelocity(Vector velocity) {
    }

    public boolean isPersistent() {
        return persistent;
    }

    /** Whether the entity is saved with its chunk. */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** Whether it is in a world and not removed. */
    public boolean isValid() {
        return valid;
    }

    /** Whether it has died. */
    public boolean isDead() {
        return !valid;
    }

    /** Takes it out of its world. */
    public void remove() {
        if (valid) {
            Bukkit.getServer().removeEntity(this, true);
        }
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** The scheduler whose tasks follow this entity. */
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /** Teleports with cause PLUGIN. */
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Moves the entity there; players fire a teleport event first (outside Folia). */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        setLocation(to);
        return true;
    }

    /** Sets the position without any event (server side). */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    /** The console number, 0 for players. */
    public int getNumber() {
        return number;
    }

    /** Marks the entity as in a world (or not) under a number (server side). */
    public void setValid(boolean valid, int number) {
        this.valid = valid;
        this.number = number;
    }

    /** How the console lists it. */
    public String describe() {
        return "#" + number + " " + type;
    }
}
