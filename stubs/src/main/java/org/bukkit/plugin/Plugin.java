// Stand-in for the server API: a plugin as other code sees it.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plugin. */
public interface Plugin {
    /** The name from plugin.yml. */
    String getName();

    /** The plugin's logger, printed as [LEVEL] [name] message. */
    Logger getLogger();

    /** plugins/<name>/. */
    File getDataFolder();

    /** The server that loaded it. */
    Server getServer();

    /** What plugin.yml says. */
    PluginDescriptionFile getDescription();

    /** A file of the plugin's jar, or null. */
    InputStream getResource(String path);

    /** Whether it is enabled. */
    boolean isEnabled();
}
