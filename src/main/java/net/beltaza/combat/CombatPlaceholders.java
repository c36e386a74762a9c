/*
 * Exposes combat state and statistics to PlaceholderAPI under the "skcombat" identifier. Each
 * request reads the tag state from the plugin's tracker and the counters from its stats store,
 * both keyed by the player's UUID. Registration goes only through the static register method,
 * since the constructor is private.
 */
package net.beltaza.combat;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI-Bruecke.
 *
 * <pre>
 * %skcombat_in_combat%       true/false
 * %skcombat_status%          Statuswort fuer im Kampf / nicht im Kampf
 * %skcombat_seconds%         verbleibende Sekunden
 * %skcombat_time_left%       wie seconds
 * %skcombat_opponent%        Name des Gegners
 * %skcombat_kills%           Kills
 * %skcombat_deaths%          Tode
 * %skcombat_kdr%             Kills/Tode-Verhaeltnis
 * %skcombat_streak%          aktuelle Killserie
 * %skcombat_best_streak%     groesste Serie
 * %skcombat_logouts%         Logouts im Kampf
 * </pre>
 */
final class CombatPlaceholders extends PlaceholderExpansion {

    private final CombatPlugin plugin;

    private CombatPlaceholders(CombatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Passes on the result of register(), so the caller can tell whether the expansion was
     * accepted.
     */
    static boolean register(CombatPlugin plugin) {
        return new CombatPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skcombat";
    }

    @Override
    public String getAuthor() {
        return "Example Dev";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Bleibt bei {@code /papi reload} registriert. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // A missing player yields an empty string, unlike an unknown key, which yields null.
        if (offline == null) {
            return "";
        }
        UUID id = offline.getUniqueId();
        // Computed once before the switch, even for statistic keys that never read it.
        boolean inCombat = plugin.tracker().inCombat(id);

        // Lowered with Locale.ROOT, so for example "KDR" matches "kdr" whatever the server locale
        // is.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "in_combat" -> String.valueOf(inCombat);
            case "status" -> plugin.statusWord(inCombat);
            case "seconds", "time_left" -> String.valueOf(plugin.tracker().remainingSeconds(id));
            case "opponent" -> plugin.tracker().opponentName(id);
            case "kills" -> String.valueOf(plugin.stats().get(id, CombatStore.KILLS));
            case "deaths" -> String.valueOf(plugin.stats().get(id, CombatStore.DEATHS));
            case "kdr" -> plugin.stats().ratio(id);
            case "streak" -> String.valueOf(plugin.stats().get(id, CombatStore.STREAK));
            case "best_streak" -> String.valueOf(plugin.stats().get(id, CombatStore.BEST_STREAK));
            case "logouts" -> String.valueOf(plugin.stats().get(id, CombatStore.LOGOUTS));
            // Null tells PlaceholderAPI that this expansion does not handle the key.
            default -> null;
        };
    }
}
