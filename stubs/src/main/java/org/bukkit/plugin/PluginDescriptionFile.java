// Stand-in for the server API: what plugin.yml declares.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Name, version, main class, commands and permission defaults of a plugin. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    /** A plugin without commands or permissions. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads plugin.yml. */
    public PluginDescriptionFile(YamlConfiguration yml) {
        this(yml.getString("name"), yml.getString("version"), yml.getString("main"));
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        for (String cmd : cmds == null ? java.util.Set.<String>of() : cmds.getKeys(false)) {
            commands.put(cmd.toLowerCase(Locale.ROOT), new PluginCommand(cmd, cmds.getString(cmd + ".usage")));
        }
        ConfigurationSection perms = yml.getConfigurationSection("permissions");
        // Dotted permission names load as nested sections: each "<name>.default" path gives one.
        for (String path : perms == null ? java.util.Set.<String>of() : perms.getKeys(true)) {
            if (path.endsWith(".default")) {
                permissionDefaults.put(path.substring(0, path.length() - 8), perms.getString(path).toLowerCase(Locale.ROOT));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** The declared command of that name, or null. */
    public PluginCommand command(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** The declared default of a permission (true, false, op, not op), or null. */
    public String permissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }
}
