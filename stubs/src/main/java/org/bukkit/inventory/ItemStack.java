// Stand-in for the server API: a stack of items with enchantments and meta.
package org.bukkit.inventory;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Some items of one material. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Set<Enchantment> enchantments = EnumSet.noneOf(Enchantment.class);
    private ItemMeta meta;

    /** One item. */
    public ItemStack(Material type) {
        this(type, 1);
    }

    /** A stack of the amount. */
    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** Whether the stack carries the enchantment. */
    public boolean containsEnchantment(Enchantment enchantment) {
        return enchantments.contains(enchantment);
    }

    /** Adds an enchantment, any level. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.add(enchantment);
    }

    /** A copy of the meta: a SkullMeta for heads. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /** Replaces the meta. */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.enchantments = EnumSet.copyOf(enchantments.isEmpty() ? EnumSet.noneOf(Enchantment.class) : enchantments);
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return amount + "x " + type + (enchantments.isEmpty() ? "" : " " + enchantments)
                + (meta == null ? "" : meta.toString());
    }
}
