// Stand-in for the server API: extra data of an item.
package org.bukkit.inventory.meta;

/** An item's extra data. */
public class ItemMeta implements Cloneable {
    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
