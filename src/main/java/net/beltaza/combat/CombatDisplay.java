package net.beltaza.combat;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.combat.lib.platform.Scheduler;
import net.beltaza.combat.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Anzeige fuer den Kampf-Tag: Actionbar, Bossbar und Zonenanzeige.
 *
 * <p>Rechnet nichts selbst — fragt immer {@link CombatTracker}.
 *
 * <p>Eigener Takt alle {@code PERIOD_TICKS} Ticks.
 */
final class CombatDisplay {

    /** Takt der Anzeige in Ticks. */
    private static final long PERIOD_TICKS = 10L;

    private final CombatPlugin plugin;
    private final CombatTracker tracker;

    /** Je Spieler eine eigene Laufschleife. */
    private final Map<UUID, Ticker> tickers = new ConcurrentHashMap<>();

    CombatDisplay(CombatPlugin plugin, CombatTracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    /** Laufschleife eines Spielers. */
    private static final class Ticker {
        private final UUID id;
        /** Verhindert, dass {@link CombatDisplay#start} eine zweite Schleife anlegt. */
        private boolean started;
        /** Der geplante naechste Tick. */
        private Scheduler.Task pending;
        private BossBar bar;

        Ticker(UUID id) {
            this.id = id;
        }
    }

    /** Startet die Schleife — nur beim ersten Tag, danach zeichnet sie selbst weiter. */
    void start(Player player) {
        // computeIfAbsent keeps exactly one Ticker per UUID; the lock below makes two concurrent
        // calls plan only one loop.
        Ticker ticker = tickers.computeIfAbsent(player.getUniqueId(), Ticker::new);
        synchronized (ticker) {
            // Schleife laeuft schon.
            if (ticker.started) {
                return;
            }
            ticker.started = true;
        }
        // Planned outside the lock; the first round runs one tick later.
        plane(ticker, 1L);
    }

    /** Der Kampf-Tag ist zu Ende — Anzeige abraeumen und das Ende melden. */
    void end(UUID uuid) {
        // Removing the entry first makes the identity check in runde fail, so a round that is
        // already scheduled stops without replanning.
        Ticker ticker = tickers.remove(uuid);
        if (ticker == null) {
            return;
        }
        stoppe(ticker);
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            // Nicht online: nur still aufraeumen.
            loescheLeiste(ticker);
            // An offline player only gets a silent cleanup, with no action bar and no sound.
            plugin.zoneGuard().vergiss(uuid);
            return;
        }
        // Auf dem Thread des Spielers ausfuehren.
        Scheduler.atEntity(plugin, player, () -> {
            loescheLeiste(ticker);
            plugin.zoneGuard().raeumeAuf(player);
            String actionBar = plugin.config().yaml().getString("action-bar-ended", "");
            if (actionBar != null && !actionBar.isEmpty()) {
                Text.actionBar(player, Text.apply(actionBar, Map.of("player", tracker.opponentName(uuid))));
            }
            plugin.sounds().play(player, "left");
        });
    }

    /** Stoppt die Schleife und raeumt die Anzeige still ab — die Tracker-Daten bleiben unberuehrt. */
    void forget(UUID uuid) {
        Ticker ticker = tickers.remove(uuid);
        if (ticker == null) {
            return;
        }
        stoppe(ticker);
        loescheLeiste(ticker);
        plugin.zoneGuard().vergiss(uuid);
    }

    /** Zeichnet die Anzeige sofort neu, falls der Spieler im Kampf ist. */
    void zeichneJetzt(Player player) {
        Ticker ticker = tickers.get(player.getUniqueId());
        if (ticker != null && tracker.inCombat(player)) {
            zeichne(ticker, player);
        }
    }

    /** Stoppt alle Schleifen. */
    void stopAll() {
        // ConcurrentHashMap iteration tolerates forget removing entries during the loop.
        for (UUID uuid : tickers.keySet()) {
            forget(uuid);
        }
        // This also drops entries that were added while the loop was running.
        tickers.clear();
    }

    /**
     * Plant den naechsten Tick.
     *
     * <p>Unter Folia laeuft die Runde auf dem Thread des Spielers.
     */
    private void plane(Ticker ticker, long delay) {
        ticker.pending = Scheduler.later(plugin, () -> {
            Player player = Bukkit.getPlayer(ticker.id);
            if (player == null || !player.isOnline()) {
                // Spieler weg: nicht weiter planen.
                forget(ticker.id);
                return;
            }
            if (Scheduler.folia()) {
                Scheduler.atEntity(plugin, player, () -> runde(ticker, player));
            } else {
                runde(ticker, player);
            }
        }, delay);
    }

    /** Ein Takt der Schleife. */
    private void runde(Ticker ticker, Player player) {
        // If the Ticker was removed or replaced since this round was planned, this round ends
        // without replanning, so an old chain can never run alongside a new one.
        if (tickers.get(ticker.id) != ticker) {
            return;
        }
        if (!tracker.inCombat(player)) {
            // Die Zeit ist um oder der Tag wurde geloescht: alles abraeumen.
            end(ticker.id);
            return;
        }
        zeichne(ticker, player);
        // The next round is planned only after drawing, so a round that is not replanned ends the
        // chain.
        plane(ticker, PERIOD_TICKS);
    }

    /** Fuellt Actionbar, Bossbar und Zonenanzeige neu. */
    private void zeichne(Ticker ticker, Player player) {
        Map<String, String> vars = Map.of(
                "seconds", String.valueOf(tracker.remainingSeconds(player)),
                "player", tracker.opponentName(player));

        String actionBar = plugin.config().yaml().getString("action-bar", "");
        if (actionBar != null && !actionBar.isEmpty()) {
            Text.actionBar(player, Text.apply(actionBar, vars));
        }

        bossLeiste(ticker, player, vars);
        plugin.zoneGuard().zeichne(player);
    }

    private void bossLeiste(Ticker ticker, Player player, Map<String, String> vars) {
        ConfigurationSection section = plugin.config().yaml().getConfigurationSection("boss-bar");
        // A missing section or enabled=false removes an existing bar, so switching it off hides
        // the bar on the next round.
        if (section == null || !section.getBoolean("enabled", false)) {
            loescheLeiste(ticker);
            return;
        }
        String title = Text.chat(Text.apply(section.getString("title", ""), vars));
        // Colour and style are read only when the bar is created; later changes apply only after
        // the bar has been removed and recreated.
        if (ticker.bar == null) {
            ticker.bar = Bukkit.createBossBar(
                    title, farbe(section.getString("color", "RED")), stil(section.getString("style", "SOLID")));
            ticker.bar.addPlayer(player);
        } else {
            ticker.bar.setTitle(title);
        }
        // BossBar.setProgress accepts only 0.0 to 1.0, so remainingFraction must stay within that
        // range.
        ticker.bar.setProgress(tracker.remainingFraction(ticker.id));
    }

    private BarColor farbe(String name) {
        try {
            // Case and surrounding spaces are ignored, so " red" becomes RED; unknown names fall
            // back to RED.
            return BarColor.valueOf(name.toUpperCase(Locale.ROOT).trim());
        } catch (RuntimeException ex) {
            return BarColor.RED;
        }
    }

    private BarStyle stil(String name) {
        try {
            // Same rule as farbe: an unknown style falls back to SOLID.
            return BarStyle.valueOf(name.toUpperCase(Locale.ROOT).trim());
        } catch (RuntimeException ex) {
            return BarStyle.SOLID;
        }
    }

    private void stoppe(Ticker ticker) {
        if (ticker.pending != null) {
            ticker.pending.cancel();
            // Cleared so that a second stoppe call does nothing.
            ticker.pending = null;
        }
    }

    private void loescheLeiste(Ticker ticker) {
        if (ticker.bar != null) {
            ticker.bar.removeAll();
            ticker.bar = null;
        }
    }

}
