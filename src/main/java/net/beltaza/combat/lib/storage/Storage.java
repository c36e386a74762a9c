package net.beltaza.combat.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Rows of text fields, one YAML file per namespace under {@code <dataFolder>/data/}. Writes go
 * to memory; {@link #flush} puts every changed namespace on disk. All methods are synchronized,
 * so the writer thread and a final save on the server thread never interleave.
 */
public final class Storage {

    /** Owner; gives the logger. */
    private final Plugin plugin;
    /** {@code <dataFolder>/data}. */
    private final File ordner;
    /** Namespace -> id -> field -> value, as far as read or written. */
    private final Map<String, Map<String, Map<String, String>>> daten = new HashMap<>();
    /** Namespaces changed since the last flush. */
    private final Set<String> geaendert = new LinkedHashSet<>();

    /** Built by {@link StorageFactory}. */
    Storage(Plugin plugin) {
        this.plugin = plugin;
        this.ordner = new File(plugin.getDataFolder(), "data");
    }

    /**
     * Every row of the namespace: id -> field -> value. No file gives an empty map; a file that
     * cannot be read is logged, moved aside so no save overwrites it, and gives an empty map.
     */
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        File datei = datei(namespace);
        if (datei.isFile()) {
            YamlConfiguration cfg = new YamlConfiguration();
            try {
                cfg.load(datei);
                for (String id : cfg.getKeys(false)) {
                    ConfigurationSection zeile = cfg.getConfigurationSection(id);
                    if (zeile == null) {
                        continue;
                    }
                    Map<String, String> row = new LinkedHashMap<>();
                    for (String feld : zeile.getKeys(false)) {
                        String wert = zeile.getString(feld);
                        if (wert != null) {
                            row.put(feld, wert);
                        }
                    }
                    rows.put(id, row);
                }
            } catch (IOException | InvalidConfigurationException e) {
                File kopie = new File(ordner, datei.getName() + ".broken-" + System.currentTimeMillis());
                boolean umbenannt = datei.renameTo(kopie);
                plugin.getLogger().warning("Could not read " + datei.getName()
                        + " (" + String.valueOf(e.getMessage()).replaceAll("\\s+", " ") + ")"
                        + (umbenannt ? " - moved to " + kopie.getName() + "." : ".") + " Starting with no data.");
            }
        }
        Map<String, Map<String, String>> speicher = new LinkedHashMap<>();
        rows.forEach((id, row) -> speicher.put(id, new LinkedHashMap<>(row)));
        daten.put(namespace, speicher);
        return rows;
    }

    /** Replaces the row {@code id} of the namespace in memory; {@link #flush} writes it. */
    public synchronized void write(String namespace, String id, Map<String, String> row) {
        if (!daten.containsKey(namespace)) {
            // Read first, so the flush does not drop the rows already on disk.
            readAll(namespace);
        }
        daten.get(namespace).put(id, new LinkedHashMap<>(row));
        geaendert.add(namespace);
    }

    /**
     * Writes each changed namespace through a temporary file and a move, atomic where supported.
     *
     * @throws UncheckedIOException if a file cannot be written; the namespace stays marked
     */
    public synchronized void flush() {
        for (String namespace : Set.copyOf(geaendert)) {
            YamlConfiguration cfg = new YamlConfiguration();
            daten.get(namespace).forEach(cfg::set);
            File datei = datei(namespace);
            try {
                if (!ordner.isDirectory() && !ordner.mkdirs()) {
                    throw new IOException("cannot create " + ordner);
                }
                File tmp = new File(ordner, datei.getName() + ".tmp");
                Files.writeString(tmp.toPath(), cfg.saveToString(), StandardCharsets.UTF_8);
                try {
                    Files.move(tmp.toPath(), datei.toPath(),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tmp.toPath(), datei.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write " + datei, e);
            }
            geaendert.remove(namespace);
        }
    }

    /** Writes what is still pending (failures are logged) and drops the rows from memory. */
    public synchronized void close() {
        try {
            flush();
        } catch (UncheckedIOException e) {
            plugin.getLogger().severe(e.getMessage() + ": " + e.getCause());
        }
        daten.clear();
        geaendert.clear();
    }

    /** The file of a namespace. */
    private File datei(String namespace) {
        return new File(ordner, namespace + ".yml");
    }
}
