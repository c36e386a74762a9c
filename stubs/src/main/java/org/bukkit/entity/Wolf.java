// Stand-in for the server API: a wolf, tamed by a player.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

/** A wolf that a player may own. */
public class Wolf extends Mob implements Tameable {
    private Player owner;

    /** A new wild wolf. */
    public Wolf(EntityType type, Location location) {
        super(type, location);
    }

    /** Gives the wolf an owner. */
    public void setOwner(Player owner) {
        this.owner = owner;
    }

    @Override
    public boolean isTamed() {
        return owner != null;
    }

    @Override
    public OfflinePlayer getOwner() {
        return owner == null || owner.isOnline() ? owner : Bukkit.getServer().offline(owner);
    }
}
