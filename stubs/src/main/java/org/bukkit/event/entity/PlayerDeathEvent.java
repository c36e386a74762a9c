// Stand-in for the server API: a player dies.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player's death with its message. */
public class PlayerDeathEvent extends EntityDeathEvent {
    private String deathMessage;

    /** A player's death. */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    /** Replaces the message; null sends none. */
    public void setDeathMessage(String message) {
        deathMessage = message;
    }
}
