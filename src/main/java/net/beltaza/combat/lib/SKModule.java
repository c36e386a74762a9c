package net.beltaza.combat.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base of the SK plugins: a plain {@link JavaPlugin} that can switch itself off.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the server's plugin manager, e.g. after a failed start. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
