package net.beltaza.combat.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file of the plugin under {@code <dataFolder>/lang/en/<name>}, seeded from the jar
 * resource of the same path and read again on every {@link #load}.
 */
public final class ConfigFile {

    /** Owner of the file; gives the data folder, the jar resource and the logger. */
    private final Plugin plugin;
    /** File name, also the resource name below {@code lang/en/}. */
    private final String name;
    /** The file on disk. */
    private final File file;
    /** Contents of the last load; replaced as a whole so other threads see old or new, never half. */
    private volatile YamlConfiguration yaml = new YamlConfiguration();

    /**
     * @param plugin owner of the file
     * @param name   file name, e.g. {@code settings.yml}
     */
    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
        this.file = new File(plugin.getDataFolder(), "lang" + File.separator + "en" + File.separator + name);
    }

    /**
     * Reads the file again. With {@code copyDefaults}, a missing file is first written byte for
     * byte from the jar. A file that cannot be parsed loads as an empty configuration, so every
     * setting falls back to the code's default.
     *
     * @return this file
     */
    public ConfigFile load(boolean copyDefaults) {
        if (copyDefaults && !file.exists()) {
            kopiereVorlage();
        }
        yaml = YamlConfiguration.loadConfiguration(file);
        return this;
    }

    /** The configuration of the last {@link #load}; empty before the first one. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** Writes the jar's {@code lang/en/<name>} to the file; failures are logged, never thrown. */
    private void kopiereVorlage() {
        try (InputStream in = plugin.getResource("lang/en/" + name)) {
            if (in == null) {
                plugin.getLogger().warning("No default lang/en/" + name + " in the jar - using built-in defaults.");
                return;
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write " + file + ": " + e);
        }
    }
}
