// Stand-in for the server API: the owner of a player head.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** A head's data: whose head it is. */
public class SkullMeta extends ItemMeta {
    private String owner;

    /** Makes it this player's head. */
    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getName();
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public String toString() {
        return owner == null ? "" : " of " + owner;
    }
}
