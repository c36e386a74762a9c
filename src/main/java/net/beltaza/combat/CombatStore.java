package net.beltaza.combat;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.combat.lib.platform.Scheduler;
import net.beltaza.combat.lib.storage.Storage;

/**
 * Persistent combat statistics: kills, deaths, logouts and kill streaks.
 *
 * <p>One row per player in a {@link Storage}. The rows are read into memory at
 * start, every query answers from memory, and changed rows are written back by
 * a single writer thread.</p>
 */
final class CombatStore {

    private static final String NS = "combat";

    static final String KILLS = "kills";
    static final String DEATHS = "deaths";
    static final String LOGOUTS = "logouts";
    /** Reset when the player dies. */
    static final String STREAK = "streak";
    /** The best streak ever reached - never reset. */
    static final String BEST_STREAK = "best-streak";

    /**
     * Only these fields are read and written; any other field stored for a player is ignored on
     * load.
     */
    private static final String[] FIELDS = {KILLS, DEATHS, LOGOUTS, STREAK, BEST_STREAK};

    private final CombatPlugin plugin;
    private final Storage storage;

    private final Map<UUID, Map<String, Integer>> byPlayer = new ConcurrentHashMap<>();
    /** Players whose statistics changed since the last save. */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    /** Lone writer thread: saves are serialized and never touch the server thread. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(run ->
            new Thread(run, "SKCombat-Save"));

    /** Last save could not be written: mended by rewriting everything. */
    private volatile boolean writeFailed;

    private Scheduler.Task saveTask;

    CombatStore(CombatPlugin plugin, Storage storage) {
        this.storage = storage;
        this.plugin = plugin;
    }

    int get(UUID uuid, String field) {
        Map<String, Integer> row = byPlayer.get(uuid);
        return row == null ? 0 : row.getOrDefault(field, 0);
    }

    /** Kills per death - with no deaths yet, simply the kills. */
    String ratio(UUID uuid) {
        int kills = get(uuid, KILLS);
        int deaths = get(uuid, DEATHS);
        // 10 kills and 4 deaths give "2.50"; 3 kills and no deaths give "3.00". Locale.ROOT keeps
        // the decimal point a dot.
        double value = deaths == 0 ? kills : (double) kills / deaths;
        return String.format(Locale.ROOT, "%.2f", value);
    }

    int size() {
        return byPlayer.size();
    }

    private void add(UUID uuid, String field, int delta) {
        byPlayer.computeIfAbsent(uuid, id -> new ConcurrentHashMap<>()).merge(field, delta, Integer::sum);
        dirty.add(uuid);
    }

    private void set(UUID uuid, String field, int value) {
        byPlayer.computeIfAbsent(uuid, id -> new ConcurrentHashMap<>()).put(field, value);
        dirty.add(uuid);
    }

    /** A player beat another player. */
    void countKill(UUID uuid) {
        add(uuid, KILLS, 1);
        // Streak and best move together, so streak 4 with best 4 becomes 5 and 5; best never
        // drops.
        int streak = get(uuid, STREAK) + 1;
        set(uuid, STREAK, streak);
        if (streak > get(uuid, BEST_STREAK)) {
            set(uuid, BEST_STREAK, streak);
        }
    }

    /** A player died - their streak resets. */
    void countDeath(UUID uuid) {
        add(uuid, DEATHS, 1);
        set(uuid, STREAK, 0);
    }

    /** Counts one combat logout for the player. */
    void countLogout(UUID uuid) {
        add(uuid, LOGOUTS, 1);
    }

    /**
     * Replaces memory with the stored rows. Bad UUID keys and non-numeric values count as
     * unreadable and are skipped. A row with no readable field is left out, and get reads missing
     * fields as 0.
     */
    void load() {
        byPlayer.clear();
        dirty.clear();
        int broken = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException badId) {
                broken++;
                continue;
            }
            Map<String, Integer> row = new ConcurrentHashMap<>();
            for (String field : FIELDS) {
                String value = entry.getValue().get(field);
                if (value == null) {
                    continue; // a field that was never set
                }
                try {
                    row.put(field, Integer.parseInt(value.trim()));
                } catch (NumberFormatException badNumber) {
                    broken++;
                }
            }
            if (!row.isEmpty()) {
                byPlayer.put(uuid, row);
            }
        }
        plugin.getLogger().info("Loaded combat statistics for " + byPlayer.size() + " players"
                + (broken > 0 ? " (" + broken + " unreadable entries skipped)" : "") + ".");
    }

    void startAutoSave(int seconds) {
        // Cancel first so calling this again on reload never leaves two timers running.
        stopAutoSave();
        // 20 ticks per second, at least 30 seconds: 300 gives 6000 ticks, and 10 gives 600.
        long ticks = Math.max(30, seconds) * 20L;
        saveTask = Scheduler.timer(plugin, () -> save(false, false), ticks, ticks);
    }

    void stopAutoSave() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /** Write the changed rows, or all rows with {@code rewriteAll}; {@code wait} writes on the calling thread. */
    void save(boolean rewriteAll, boolean wait) {
        if (writeFailed) {
            // Something failed last time: mend it by writing everything, not a delta.
            rewriteAll = true;
        }
        if (!rewriteAll && dirty.isEmpty()) {
            return;
        }

        // Detach the rows now so later changes are picked up in the next cycle
        // instead of racing the write.
        Map<String, Map<String, String>> snapshot = new LinkedHashMap<>();
        for (Map.Entry<UUID, Map<String, Integer>> entry : byPlayer.entrySet()) {
            UUID uuid = entry.getKey();
            // remove both tests and clears the mark, so a change after this point marks the player
            // again for the next cycle.
            if (!rewriteAll && !dirty.remove(uuid)) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (String field : FIELDS) {
                Integer value = entry.getValue().get(field);
                if (value != null) {
                    row.put(field, String.valueOf(value));
                }
            }
            if (!row.isEmpty()) {
                snapshot.put(uuid.toString(), row);
            }
        }
        if (rewriteAll) {
            dirty.clear();
        }
        // With nothing to write, writeFailed stays as it was.
        if (snapshot.isEmpty()) {
            return;
        }

        Runnable write = () -> schreibe(snapshot);
        if (wait) {
            write.run();
        } else {
            writer.execute(write);
        }
    }

    private void schreibe(Map<String, Map<String, String>> rows) {
        try {
            rows.forEach((id, row) -> storage.write(NS, id, row));
            storage.flush();
            // Cleared only after flush succeeds; a failure makes the next save rewrite every row.
            // Queued writes run one at a time, in submission order.
            writeFailed = false;
        } catch (RuntimeException failure) {
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save combat statistics - will retry on the next save", failure);
        }
    }

    /**
     * Stop the timer, let queued writes finish for up to 10 seconds, then write every row on
     * this thread, so no older queued snapshot lands after it, and close the storage.
     */
    void shutdown() {
        stopAutoSave();
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Combat statistics save did not finish within 10s.");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        save(true, true);
        storage.close();
    }
}
