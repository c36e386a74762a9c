// Stand-in for the server API: a player joins.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is now online. */
public class PlayerJoinEvent extends PlayerEvent {
    /** The player's join. */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
