// Stand-in for the server API: what a mob wears.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/** A mob's worn items; drop chances are accepted, worn items never drop here. */
public final class EntityEquipment {
    private ItemStack helmet;
    private ItemStack chestplate;
    private ItemStack leggings;
    private ItemStack boots;

    /** Takes everything off. */
    public void clear() {
        helmet = chestplate = leggings = boots = null;
    }

    public void setHelmet(ItemStack item) {
        helmet = item;
    }

    public void setChestplate(ItemStack item) {
        chestplate = item;
    }

    public void setLeggings(ItemStack item) {
        leggings = item;
    }

    public void setBoots(ItemStack item) {
        boots = item;
    }

    /** Accepted. */
    public void setHelmetDropChance(float chance) {
    }

    /** Accepted. */
    public void setChestplateDropChance(float chance) {
    }

    /** Accepted. */
    public void setLeggingsDropChance(float chance) {
    }

    /** Accepted. */
    public void setBootsDropChance(float chance) {
    }

    /** Accepted. */
    public void setItemInMainHandDropChance(float chance) {
    }

    /** Accepted. */
    public void setItemInOffHandDropChance(float chance) {
    }

    /** What is worn, head first, for the console. */
    public List<ItemStack> worn() {
        List<ItemStack> worn = new ArrayList<>();
        for (ItemStack s : new ItemStack[]{helmet, chestplate, leggings, boots}) {
            if (s != null) {
                worn.add(s);
            }
        }
        return worn;
    }
}
