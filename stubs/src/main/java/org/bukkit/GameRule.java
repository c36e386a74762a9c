// Stand-in for the server API: a typed game rule.
package org.bukkit;

/** A game rule with its name and value type. */
public final class GameRule<T> {
    /** Whether players keep inventory and experience on death. */
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory");

    private final String name;

    private GameRule(String name) {
        this.name = name;
    }

    /** The rule's name as a command writes it. */
    public String getName() {
        return name;
    }
}
