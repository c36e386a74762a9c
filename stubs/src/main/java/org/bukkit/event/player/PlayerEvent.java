// Stand-in for the server API: events about a player.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** An event about one player (cancellable where the subclass says so). */
public abstract class PlayerEvent extends CancellableEvent {
    private final Player player;

    /** An event about the player. */
    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
