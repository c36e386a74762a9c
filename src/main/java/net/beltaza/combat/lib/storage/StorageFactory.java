package net.beltaza.combat.lib.storage;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Builds the {@link Storage} named by the config's {@code storage:} section.
 */
public final class StorageFactory {

    /** Only static helpers. */
    private StorageFactory() {
    }

    /**
     * The storage for {@code storage.type}; a missing section or key means {@code yaml}.
     *
     * @throws IllegalArgumentException for any other type
     */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml");
        if (!"yaml".equals(type.trim().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unknown storage.type '" + type + "' - only 'yaml' is supported");
        }
        return new Storage(plugin);
    }
}
