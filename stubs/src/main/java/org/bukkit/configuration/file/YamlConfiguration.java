// Stand-in for the server API: configuration sections read and written through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration loaded from and saved to YAML text. */
public class YamlConfiguration extends ConfigurationSection {

    /** Creates an empty configuration. */
    public YamlConfiguration() {
    }

    /** Replaces the contents with the parsed YAML text; an empty document gives an empty configuration. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        for (String key : getKeys(false)) {
            set(key, null);
        }
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root == null) {
            return;
        }
        if (!(root instanceof Map<?, ?> map)) {
            throw new InvalidConfigurationException("Top level is not a map: " + root.getClass().getSimpleName());
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            set(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /** Replaces the contents with the YAML read from the file as UTF-8. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Loads the file; a missing file or a read or parse error gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException e) {
            return new YamlConfiguration();
        } catch (InvalidConfigurationException e) {
            System.err.println("Cannot load " + file + ": " + String.valueOf(e.getMessage()).replaceAll("\\s+", " "));
            return new YamlConfiguration();
        }
        return config;
    }

    /** Returns the contents as block-style YAML, or "" when empty. */
    public String saveToString() {
        if (getKeys(false).isEmpty()) {
            return "";
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(plain(this));
    }

    /** Writes saveToString() to the file as UTF-8, creating parent directories. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, plain(section.get(key)));
            }
            return map;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object element : list) {
                copy.add(plain(element));
            }
            return copy;
        }
        return value;
    }
}
