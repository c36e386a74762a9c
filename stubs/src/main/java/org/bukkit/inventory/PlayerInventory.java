// Stand-in for the server API: a player's inventory: 36 slots, four armour slots and the off hand.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A player's items; slot 36..39 are boots, leggings, chestplate, helmet, 40 the off hand. */
public final class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[41];
    private int held;

    /** Copies of nothing: the live slots, empty ones null. */
    public ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    public ItemStack getChestplate() {
        return slots[38];
    }

    public ItemStack getLeggings() {
        return slots[37];
    }

    public ItemStack getBoots() {
        return slots[36];
    }

    /** The held item, or null. */
    public ItemStack getItemInMainHand() {
        return slots[held];
    }

    /** Empties every slot. */
    public void clear() {
        Arrays.fill(slots, null);
    }

    /** Puts an item into the first free storage slot and the hand; armour goes to its slot. */
    public void give(ItemStack item) {
        String name = item.getType().name();
        int armour = name.endsWith("_BOOTS") ? 36 : name.endsWith("_LEGGINGS") ? 37
                : name.endsWith("_CHESTPLATE") ? 38 : name.endsWith("_HELMET") ? 39 : -1;
        if (armour >= 0) {
            slots[armour] = item;
            return;
        }
        for (int i = 0; i < 36; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                held = i;
                return;
            }
        }
    }

    /** Takes one of the held item. */
    public void useOne() {
        ItemStack hand = slots[held];
        if (hand != null) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) {
                slots[held] = null;
            }
        }
    }

    /** The non-empty stacks. */
    public List<ItemStack> stacks() {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack s : slots) {
            if (s != null) {
                stacks.add(s);
            }
        }
        return stacks;
    }
}
