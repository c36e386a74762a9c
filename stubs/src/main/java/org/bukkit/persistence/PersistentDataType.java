// Stand-in for the server API: types of persistent data.
package org.bukkit.persistence;

/** How a value is stored. */
public final class PersistentDataType<P, C> {
    /** Text. */
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> type;

    private PersistentDataType(Class<C> type) {
        this.type = type;
    }

    /** The stored class. */
    public Class<C> getComplexType() {
        return type;
    }
}
