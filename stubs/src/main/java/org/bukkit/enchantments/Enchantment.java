// Stand-in for the server API: enchantments.
package org.bukkit.enchantments;

/** An enchantment an item can carry. */
public enum Enchantment {
    VANISHING_CURSE, SHARPNESS, PROTECTION
}
