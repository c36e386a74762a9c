// Stand-in for the server API: a tree of configuration values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of configuration: named values, some of which are child sections. */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Creates an empty section. */
    public ConfigurationSection() {
    }

    /** Returns the direct child keys in insertion order, or with deep set the full paths of everything below. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    /** Returns whether a value is set at the path. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Returns the value at the path, or null if there is none. */
    public Object get(String path) {
        return get(path, null);
    }

    /** Returns the value at the path, or def if there is none. */
    public Object get(String path, Object def) {
        String[] parts = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof ConfigurationSection next)) {
                return def;
            }
            section = next;
        }
        Object value = section.values.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    /** Sets the value at the path, creating sections on the way; null removes it and a map becomes a section. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.values.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                next = new ConfigurationSection();
                section.values.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(key);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                child.set(String.valueOf(e.getKey()), e.getValue());
            }
            section.values.put(key, child);
        } else {
            section.values.put(key, value);
        }
    }

    /** Returns the value at the path as a string, or null if it is missing or not a scalar. */
    public String getString(String path) {
        return getString(path, null);
    }

    /** Returns the value at the path as a string, or def if it is missing or not a scalar. */
    public String getString(String path, String def) {
        Object value = get(path);
        return isScalar(value) ? String.valueOf(value) : def;
    }

    /** Returns the value at the path as an int, or 0 if it is missing or not a number. */
    public int getInt(String path) {
        return getInt(path, 0);
    }

    /** Returns the value at the path as an int, or def if it is missing or not a number. */
    public int getInt(String path, int def) {
        Number n = toNumber(get(path));
        return n == null ? def : n.intValue();
    }

    /** Returns the value at the path as a long, or def if it is missing or not a number. */
    public long getLong(String path, long def) {
        Number n = toNumber(get(path));
        return n == null ? def : n.longValue();
    }

    /** Returns the value at the path as a double, or def if it is missing or not a number. */
    public double getDouble(String path, double def) {
        Number n = toNumber(get(path));
        return n == null ? def : n.doubleValue();
    }

    /** Returns the value at the path as a boolean (true/false strings count), or def otherwise. */
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        return def;
    }

    /** Returns the scalar elements of the list at the path as strings; empty if it is missing or not a list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (isScalar(element)) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    /** Returns the section at the path, or null if it is missing or not a section. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** Returns whether the value at the path is a section. */
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** Creates an empty section at the path, replacing any value there, and returns it. */
    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    private static boolean isScalar(Object value) {
        return value != null && !(value instanceof ConfigurationSection)
                && !(value instanceof List) && !(value instanceof Map);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number n) {
            return n;
        }
        if (value instanceof String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                try {
                    return Double.parseDouble(s.trim());
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }
}
