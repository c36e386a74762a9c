// Stand-in for the server API: entity attributes.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

/** An attribute of a living entity. */
public final class Attribute {
    /** Maximum health. */
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20.0);
    /** A zombie's chance to call reinforcements. */
    public static final Attribute SPAWN_REINFORCEMENTS = new Attribute("spawn_reinforcements", 0.0);

    private final NamespacedKey key;
    private final double defaultValue;

    private Attribute(String key, double defaultValue) {
        this.key = NamespacedKey.minecraft(key);
        this.defaultValue = defaultValue;
    }

    /** The registry key. */
    public NamespacedKey getKey() {
        return key;
    }

    /** The base value a new entity starts with. */
    public double getDefaultValue() {
        return defaultValue;
    }
}
