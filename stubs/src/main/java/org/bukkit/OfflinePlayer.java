// Stand-in for the server API: a player who may be offline.
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not. */
public interface OfflinePlayer {
    /** The player's id. */
    UUID getUniqueId();

    /** The last known name, or null. */
    String getName();

    /** Whether the player is online now. */
    boolean isOnline();
}
