// Stand-in for the server API: a player leaves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player leaves; they are still online while listeners run. */
public class PlayerQuitEvent extends PlayerEvent {
    /** The player's quit. */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
