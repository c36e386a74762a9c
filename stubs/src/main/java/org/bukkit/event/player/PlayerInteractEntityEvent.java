// Stand-in for the server API: a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A right-click on an entity. */
public class PlayerInteractEntityEvent extends PlayerEvent {
    private final Entity clicked;

    /** The player right-clicks the entity. */
    public PlayerInteractEntityEvent(Player player, Entity clicked) {
        super(player);
        this.clicked = clicked;
    }

    public Entity getRightClicked() {
        return clicked;
    }
}
