// Stand-in for the server API: a player types a command.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A command line a player sent, with its slash, before it runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private final String message;

    /** The line as typed. */
    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
