// Stand-in for the server API: a player eats or drinks.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player consumes an item. */
public class PlayerItemConsumeEvent extends PlayerEvent {
    private final ItemStack item;

    /** The player consumes the item. */
    public PlayerItemConsumeEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    /** A copy of the item. */
    public ItemStack getItem() {
        return item.clone();
    }
}
