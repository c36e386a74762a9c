// Stand-in for the server API: a player is teleported.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A teleport with its cause; only listeners of this class receive it. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    /** Why a player is teleported. */
    public enum TeleportCause {
        ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, SPECTATE, END_GATEWAY, CHORUS_FRUIT,
        CONSUMABLE_EFFECT, DISMOUNT, EXIT_BED, UNKNOWN
    }

    private final TeleportCause cause;

    /** A teleport. */
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
