// Stand-in for the server API: registries looked up by key.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.attribute.Attribute;

/** Values registered under namespaced keys. */
public final class Registry<T> {
    /** The attributes. */
    public static final Registry<Attribute> ATTRIBUTE = attributes();

    private final Map<NamespacedKey, T> values = new HashMap<>();

    /** The value under the key, or null. */
    public T get(NamespacedKey key) {
        return values.get(key);
    }

    private static Registry<Attribute> attributes() {
        Registry<Attribute> registry = new Registry<>();
        for (Attribute a : new Attribute[]{Attribute.MAX_HEALTH, Attribute.SPAWN_REINFORCEMENTS}) {
            registry.values.put(a.getKey(), a);
        }
        return registry;
    }
}
