// Stand-in for the server API: a player right-clicks a point on an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A right-click at a point of an entity. */
public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    /** The player right-clicks the entity. */
    public PlayerInteractAtEntityEvent(Player player, Entity clicked) {
        super(player, clicked);
    }
}
