// Stand-in for the server API: a player clicks with an item or on a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/** A click; cancelling denies both the block's use and the item's. */
public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private Event.Result useBlock;
    private Event.Result useItem = Event.Result.DEFAULT;

    /** A click with the item (or null) on the block (or null). */
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked) {
        super(player);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
        this.useBlock = clicked == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clicked;
    }

    public Event.Result useInteractedBlock() {
        return useBlock;
    }

    public Event.Result useItemInHand() {
        return useItem;
    }

    @Override
    public boolean isCancelled() {
        return useBlock == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        useBlock = cancel ? Event.Result.DENY : useBlock == Event.Result.DENY ? Event.Result.DEFAULT : useBlock;
        useItem = cancel ? Event.Result.DENY : useItem == Event.Result.DENY ? Event.Result.DEFAULT : useItem;
    }
}
