// Stand-in for the server API: a player starts or stops flying.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A change of flight. */
public class PlayerToggleFlightEvent extends PlayerEvent {
    private final boolean flying;

    /** The player starts (true) or stops flying. */
    public PlayerToggleFlightEvent(Player player, boolean flying) {
        super(player);
        this.flying = flying;
    }

    public boolean isFlying() {
        return flying;
    }
}
