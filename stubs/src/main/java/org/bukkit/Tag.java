// Stand-in for the server API: material tags.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

/** A named group of materials. */
public final class Tag<T> {
    /** Every bed. */
    public static final Tag<Material> BEDS = new Tag<>(beds());

    private final Set<T> values;

    private Tag(Set<T> values) {
        this.values = values;
    }

    /** Whether the value belongs to the tag. */
    public boolean isTagged(T value) {
        return values.contains(value);
    }

    private static Set<Material> beds() {
        Set<Material> beds = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            if (m.name().endsWith("_BED")) {
                beds.add(m);
            }
        }
        return beds;
    }
}
