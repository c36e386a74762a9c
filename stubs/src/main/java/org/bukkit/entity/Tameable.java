// Stand-in for the server API: animals a player can tame.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

/** A creature with an owner. */
public interface Tameable {
    /** Whether it has an owner. */
    boolean isTamed();

    /** The owner: a Player while online, else only an OfflinePlayer; null if untamed. */
    OfflinePlayer getOwner();
}
