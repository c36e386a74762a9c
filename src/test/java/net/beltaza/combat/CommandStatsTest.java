/*
 * Runs the plugin on a server built in a temporary folder, feeding console lines through
 * ServerRun.run and matching what they print. The tests cover /skcombat permissions, reload of
 * settings edited on disk, tab completion and per-player stats, then statistics kept in
 * data/combat.yml. Ticks are advanced by hand, and the tests poll the file or the log because
 * saves finish on another thread. The last test forces failed saves by putting a directory where
 * the temporary file goes, and checks that a stop still leaves the newest numbers on disk.
 */
package net.beltaza.combat;

import static net.beltaza.combat.ServerRun.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /skcombat reload, list, stats and tab completion; statistics on disk; the placeholders. */
class CommandStatsTest {
    @TempDir
    File dir;

    /** Lets n ticks pass at once. */
    private static void tick(ServerRun s, int n) {
        for (int i = 0; i < n; i++) {
            s.console().server().tick();
        }
    }

    /** Waits up to 3 s for the writer thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 150 tries of 20 ms give the 3 s limit; the assert after the loop turns a timeout into a
        // failure.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The file's text, or "" while it is missing. */
    private static String read(File f) {
        // Any exception, a missing file included, reads as "", so a poll with contains just keeps
        // waiting.
        try {
            return Files.readString(f.toPath());
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void reloadListAndTab() throws Exception {
        ServerRun s = new ServerRun(dir, false);
        // The first expected string spans the echoed next command, so both denials must appear one
        // after the other.
        has(s.run("join alice", "join admin op", "chat alice /skcombat", "chat alice /skcombat list", "skcombat foo",
                "skcombat list", "join bob", "hit bob alice", "skcombat list"),
                "[alice] [Combat] You do not have permission.\n> chat alice /skcombat list\n[alice] [Combat] You do not",
                "[console] [Combat] Usage: /skcombat [reload", "Nobody is in combat.", "In combat (2): ", "alice (15s)");
        // Only rewrites the file on disk; the change takes effect at admin's /skcombat below,
        // which reloads and prints the new tag length.
        ServerRun.settings(dir, "duration-seconds: 2", "prefix: '<P> '", "data.save-interval-seconds: 30");
        has(s.run("chat admin /skcombat", "join carl", "join dan", "hit dan carl 20"),
                "[admin] <P> Reloaded. Tag length: 2s", "[admin sound] entity.player.levelup",
                "[carl] <P> You are in combat with dan! Do not log out for 2s.");
        // The autosave now runs every 30 s instead of 300 s.
        File data = new File(dir, "plugins/SKCombat/data/combat.yml");
        // At 20 ticks a second, 580 ticks are 29 s, short of the 30 s interval; 30 more pass 600,
        // so a save runs.
        tick(s, 580);
        assertFalse(data.exists());
        tick(s, 30);
        await(data::exists);
        // Names are matched by prefix with case ignored, so "A" offers both alice and admin.
        has(s.run("tab admin /skcombat ", "tab admin /skcombat L", "tab alice /skcombat ", "tab alice /skcombat stats ",
                "tab admin /skcombat stats A", "stop"), "[admin tab] reload, list, stats\n", "[admin tab] list\n",
                "[alice tab] stats\n", "[alice tab] \n", "[admin tab] alice, admin\n");
    }

    @Test
    void statsOfSelfAndOthers() throws Exception {
        ServerRun s = new ServerRun(dir, false);
        // Alice kills bob three times, bob kills her once, then bob quits while tagged; the quit
        // counts as a kill and a death, giving alice 4 kills with streak 1 (best 3) and bob 4
        // deaths and 1 logout.
        String out = s.run("join alice", "join bob", "join carl", "join dan", "perm carl skcombat.stats.others",
                "perm dan skcombat.stats false", "chat alice /skcombat stats", "hit alice bob 20", "hit alice bob 20",
                "hit alice bob 20", "hit bob alice 20", "hit alice bob 1", "quit bob", "chat carl /skcombat stats ALICE",
                "chat carl /skcombat stats BOB", "chat carl /skcombat stats nobody", "chat alice /skcombat stats carl",
                "chat dan /skcombat stats", "skcombat stats");
        has(out, "[alice] [Combat] alice: 0 kills, 0 deaths, K/D 0.00, streak 0 (best 0), combat logouts 0",
                "[carl] [Combat] alice: 4 kills, 1 deaths, K/D 4.00, streak 1 (best 3), combat logouts 0",
                "[carl] [Combat] bob: 1 kills, 4 deaths, K/D 0.25, streak 0 (best 1), combat logouts 1",
                "[carl] [Combat] No player named nobody.", "[alice] [Combat] You do not have permission.",
                "[dan] [Combat] You do not have permission.", "[console] [Combat] Only players can do that.");
        ServerRun.settings(dir, "statistics.enabled: false");
        has(s.run("skcombat reload", "chat alice /skcombat stats", "stop"), "[alice] [Combat] Statistics are switched off.");
    }

    @Test
    void statisticsPersistAndPlaceholders() throws Exception {
        File data = new File(dir, "plugins/SKCombat/data/combat.yml");
        data.getParentFile().mkdirs();
        // 40f5db53-... is alice's id on the stand-in server.
        Files.writeString(data.toPath(), "bad-id:\n  kills: 3\n40f5db53-a47a-33ee-b1f6-db0e20deded4:\n"
                + "  kills: 7\n  deaths: x\n  streak: 2\n");
        // The seeded file holds one readable player; the expected log reports two unreadable
        // entries skipped, and alice's placeholders show the seeded 7 kills and streak 2.
        ServerRun s = new ServerRun(dir, false, "data.save-interval-seconds: 5");
        has(s.run("join alice", "join bob", "papi alice %skcombat_kills% %skcombat_deaths% %skcombat_kdr% "
                + "%skcombat_streak% %skcombat_best_streak% %skcombat_logouts% %skcombat_status% %skcombat_in_combat%",
                "hit bob alice", "papi alice %skcombat_in_combat%|%skcombat_status%|%skcombat_seconds%|"
                + "%skcombat_time_left%|%skcombat_opponent%|%skcombat_foo%", "hit alice bob 20"),
                "Loaded combat statistics for 1 players (2 unreadable entries skipped).",
                "PlaceholderAPI hooked", "[papi] 7 0 7.00 2 0 0 &aSafe false",
                "[papi] true|&cIn combat|15|15|bob|%skcombat_foo%");
        // 5 s means the least, 30 s; the first save fails, so the next one writes though nothing changed since.
        tick(s, 570);
        // A directory at the temporary path makes the next write fail; the check shows alice's new
        // kill is not on disk yet.
        File tmp = new File(data.getParentFile(), "combat.yml.tmp");
        assertTrue(tmp.mkdir() && !read(data).contains("'8'"));
        tick(s, 40);
        await(() -> s.all().contains("Could not save combat statistics"));
        // The logged trace comes from an executor thread, so the failure happened off the server
        // thread.
        has(s.all(), "ThreadPoolExecutor");
        assertTrue(tmp.delete());
        tick(s, 600);
        // The count is stored as text, so the file holds a quoted '8'.
        await(() -> read(data).contains("kills: '8'"));
        // A slow save (held while it logs its failure) has a newer one queued behind it when the server
        // stops: the final save must land after both.
        CountDownLatch slow = new CountDownLatch(1);
        // Every SEVERE record now waits on slow, holding the thread that logs it until countDown.
        s.console().server().getPluginManager().getPlugin("SKCombat").getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                try {
                    if (r.getLevel() == Level.SEVERE) {
                        slow.await();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        assertTrue(tmp.mkdir());
        s.run("hit bob alice 20");
        tick(s, 600);
        await(() -> ServerRun.count(s.all(), "Could not save combat statistics") == 2);
        assertTrue(tmp.delete());
        s.run("hit alice bob 20");
        tick(s, 600);
        s.run("hit alice bob 20");
        // Stop runs on its own thread because it may wait behind a held save.
        Thread stop = new Thread(() -> {
            try {
                s.run("stop");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        stop.start();
        // Gives the final save up to 1 s to write alice's 10 kills before the held log call is
        // released.
        for (int i = 0; i < 50 && !read(data).contains("kills: '10'"); i++) {
            Thread.sleep(20);
        }
        slow.countDown();
        stop.join();
        // A fresh server reads only what is on disk: 7 seeded plus 3 kills makes 10, and streak 3
        // reset by bob's kill plus two more gives 2 (best 3).
        ServerRun again = new ServerRun(dir, false);
        has(again.run("join alice", "chat alice /skcombat stats", "stop"), "Loaded combat statistics for 2 players",
                "alice: 10 kills, 1 deaths, K/D 10.00, streak 2 (best 3), combat logouts 0");
    }
}
