package net.beltaza.combat.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The one log line of a plugin that started.
 */
public final class Startup {

    /** Only static helpers. */
    private Startup() {
    }

    /** Logs that the plugin is enabled, with its version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled.");
    }
}
