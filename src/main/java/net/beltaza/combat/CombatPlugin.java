package net.beltaza.combat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.beltaza.combat.lib.platform.Players;
import net.beltaza.combat.lib.platform.Scheduler;
import net.beltaza.combat.lib.storage.StorageFactory;
import net.beltaza.combat.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Serves as both executor and tab completer for /skcombat; every setting lives in a field that
 * applySettings replaces as a whole on each load.
 */
public final class CombatPlugin extends CombatBase implements TabCompleter {

    private final CombatTracker tracker = new CombatTracker();
    private final CombatSounds sounds = new CombatSounds();
    private final LogoutNpc logoutNpc = new LogoutNpc(this, tracker);

    /**
     * At least 1000, because applySettings raises any duration below one second to one second.
     */
    private long durationMillis;
    private boolean killOnLogout;
    private boolean releaseOnKill;
    private boolean tagThroughPets;
    private boolean disableFlight;
    private final FlightBlock flightBlock = new FlightBlock(this, tracker);
    private boolean statisticsEnabled;
    /**
     * Zero means the ender pearl does not refresh the tag; otherwise the configured seconds or, if
     * those are not positive, the full tag duration.
     */
    private long pearlRefreshMillis;
    private long chorusRefreshMillis;
    /**
     * Stored lower-case, without slashes and without a plugin namespace; a "*" entry is removed
     * and turned into blockAllCommands.
     */
    private Set<String> blockedCommands = Set.of();
    /** {@code blocked-commands} contains {@code *} - every command counts as combat. */
    private boolean blockAllCommands;
    /**
     * Checked before the block list and the wildcard, so an allowed command is never blocked.
     */
    private Set<String> allowedCommands = Set.of();
    private Set<Material> blockedItems = Set.of();
    /** Lower-case names of the safe worlds. */
    private Set<String> safeWorlds = Set.of();
    private Set<PlayerTeleportEvent.TeleportCause> blockedCauses = Set.of();

    private final ZoneSet safeZones = new ZoneSet(this, "safe-zones");
    private final ZoneSet noCombatZones = new ZoneSet(this, "no-combat-zones");
    private final ZoneSet combatOnlyZones = new ZoneSet(this, "combat-only-zones");
    /**
     * These stay null until start creates them, which is why stop null-checks them.
     */
    private SafeZoneGuard zoneGuard;

    /**
     * Only created when the server runs Folia.
     */
    private FoliaTeleportGuard foliaGuard;

    private boolean zoneBarrier;
    private int zoneBarrierRadius;
    private String zoneBypassPermission;
    private CombatDisplay display;
    private CombatStore stats;

    @Override
    protected void start() {
        // Settings come first: the tag duration feeds the refresh times and the startup log line,
        // and the zone sets are filled before the zone guard is built.
        applySettings();

        stats = new CombatStore(this, StorageFactory
                .baue(this, config().yaml().getConfigurationSection("storage")));
        stats.load();
        // The store raises intervals below 30 seconds to 30 and converts to ticks, so the default
        // 300 becomes a 6000-tick timer.
        stats.startAutoSave(config().yaml().getInt("data.save-interval-seconds", 300));

        zoneGuard = new SafeZoneGuard(this, tracker);

        display = new CombatDisplay(this, tracker);

        CombatListener listener = new CombatListener(this, tracker);

        if (Scheduler.folia()) {
            foliaGuard = new FoliaTeleportGuard(this, tracker, listener);
            getServer().getPluginManager().registerEvents(foliaGuard, this);
        }

        getServer().getPluginManager().registerEvents(listener, this);
        getServer().getPluginManager().registerEvents(flightBlock, this);
        getServer().getPluginManager().registerEvents(zoneGuard, this);

        logoutNpc.start(listener, new File(getDataFolder(), "data" + File.separator + "logout-npc.yml"));
        getServer().getPluginManager().registerEvents(logoutNpc, this);

        // getCommand returns null when plugin.yml does not declare the command, so the plugin
        // still starts but has no command.
        PluginCommand command = getCommand("skcombat");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        } else {
            getLogger().warning("Command /skcombat is not declared in plugin.yml.");
        }

        // PlaceholderAPI is optional; the expansion is only registered when that plugin is loaded.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (CombatPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skcombat_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // With duration-seconds 15, two blocked commands, no wildcard and three blocked items,
        // this logs "15s tag, 2 blocked commands, 3 blocked items, ...".
        getLogger().info("Combat ready - " + (durationMillis / 1000) + "s tag, "
                + (blockAllCommands
                        ? "every command blocked (" + allowedCommands.size() + " allowed)"
                        : blockedCommands.size() + " blocked commands") + ", " + blockedItems.size()
                + " blocked items, " + safeWorlds.size() + " safe world(s)"
                + (logoutNpc.an() ? ", logout stand-in for " + logoutNpc.dauerSekunden() + "s." : "."));
        // Only zone sets that contain at least one zone are described in the log.
        for (ZoneSet set : new ZoneSet[]{safeZones, noCombatZones, combatOnlyZones}) {
            if (set.any()) {
                getLogger().info("  " + set.describe());
            }
        }
    }

    @Override
    protected void stop() {
        // stats.shutdown waits up to 10 seconds for queued writes, then rewrites every row on this
        // thread before closing storage; the tracker is cleared afterwards.
        logoutNpc.stop();
        if (foliaGuard != null) {
            foliaGuard.stopAll();
        }
        if (display != null) {
            display.stopAll();
        }
        if (stats != null) {
            stats.shutdown();
        }
        tracker.clearAll();
        if (zoneGuard != null) {
            zoneGuard.vergissAlle();
        }
    }

    /** Reads every setting from the config into fields. */
    private void applySettings() {
        reloadPrefix();
        // The long multiplier keeps the product out of int overflow; 15 gives 15000 ms, and 0 or
        // negative values give 1000 ms.
        durationMillis = Math.max(1, config().yaml().getInt("duration-seconds", 15)) * 1000L;
        killOnLogout = config().yaml().getBoolean("kill-on-logout", true);
        releaseOnKill = config().yaml().getBoolean("release-on-kill", true);
        tagThroughPets = config().yaml().getBoolean("tag-through-pets", true);
        disableFlight = config().yaml().getBoolean("disable-flight", true);
        statisticsEnabled = config().yaml().getBoolean("statistics.enabled", true);
        pearlRefreshMillis = refreshMillis("ender-pearl");
        chorusRefreshMillis = refreshMillis("chorus-fruit");
        logoutNpc.einstellen(config().yaml().getConfigurationSection("logout-npc"));
        sounds.reload(config().yaml().getConfigurationSection("sounds"));

        // The safe-zones section also carries the barrier settings read below.
        ConfigurationSection zonen = config().yaml().getConfigurationSection("safe-zones");
        safeZones.load(zonen);
        noCombatZones.load(config().yaml().getConfigurationSection("no-combat-zones"));
        combatOnlyZones.load(config().yaml().getConfigurationSection("combat-only-zones"));
        // Without a safe-zones section the barrier is on, the radius is 6 and the default bypass
        // permission applies; the radius is clamped to 1..10, so 25 becomes 10 and 0 becomes 1.
        zoneBarrier = zonen == null || zonen.getBoolean("barrier", true);
        zoneBarrierRadius = Math.max(1, Math.min(10, zonen == null ? 6 : zonen.getInt("barrier-radius", 6)));
        zoneBypassPermission = zonen == null ? "skcombat.zones.bypass" : zonen.getString("bypass-permission", "skcombat.zones.bypass");

        Set<String> blockedCommandNames = commandList("blocked-commands");
        // remove returns whether "*" was present, so the wildcard becomes a flag and is not kept
        // as a literal command name.
        blockAllCommands = blockedCommandNames.remove("*");
        blockedCommands = Set.copyOf(blockedCommandNames);
        allowedCommands = Set.copyOf(commandList("allowed-commands"));

        Set<Material> items = new HashSet<>();
        for (String name : config().yaml().getStringList("blocked-items")) {
            if (name == null || name.isBlank()) {
                continue;
            }
            // Unknown names are logged and skipped instead of failing the whole load.
            Material material = Material.matchMaterial(name.trim());
            if (material == null) {
                getLogger().warning("Unknown item '" + name + "' in blocked-items - ignored.");
                continue;
            }
            items.add(material);
        }
        blockedItems = Set.copyOf(items);

        Set<String> worlds = new HashSet<>();
        for (String name : config().yaml().getStringList("safe-worlds")) {
            if (name != null && !name.isBlank()) {
                // Lower-cased so isSafeWorld can compare world names without regard to case.
                worlds.add(name.toLowerCase(Locale.ROOT));
            }
        }
        safeWorlds = Set.copyOf(worlds);

        Set<PlayerTeleportEvent.TeleportCause> causes = new HashSet<>();
        for (String name : config().yaml().getStringList("blocked-teleport-causes")) {
            // Upper-cased and trimmed because valueOf needs the exact constant name.
            String causeName = name.toUpperCase(Locale.ROOT).trim();
            // Naming either chorus fruit cause blocks all of them that this server knows.
            if (CHORUS_CAUSES.contains(causeName)) {
                for (String chorus : CHORUS_CAUSES) {
                    PlayerTeleportEvent.TeleportCause cause = cause(chorus);
                    // cause returns null for a chorus cause this server lacks, so only the known
                    // ones are added.
                    if (cause != null) { causes.add(cause); }
                }
                continue;
            }
            PlayerTeleportEvent.TeleportCause cause = cause(causeName);
            if (cause == null) {
                getLogger().warning("Unknown teleport cause '" + name + "' in blocked-teleport-causes - ignored.");
                continue;
            }
            causes.add(cause);
        }
        blockedCauses = Set.copyOf(causes);
    }

    /** The teleport causes of the chorus fruit. */
    private static final Set<String> CHORUS_CAUSES = Set.of("CHORUS_FRUIT", "CONSUMABLE_EFFECT");

    /**
     * Maps a name to its teleport cause, turning the exception valueOf throws for an unknown name
     * into null.
     */
    private static PlayerTeleportEvent.TeleportCause cause(String name) {
        try {
            return PlayerTeleportEvent.TeleportCause.valueOf(name);
        } catch (IllegalArgumentException gibtEsNicht) {
            return null;
        }
    }

    /**
     * A missing section or refresh-tag false gives 0; refresh-tag true with seconds 5 gives 5000;
     * refresh-tag true with seconds 0 falls back to the tag duration.
     */
    private long refreshMillis(String pfad) {
        ConfigurationSection section = config().yaml().getConfigurationSection(pfad);
        if (section == null || !section.getBoolean("refresh-tag", false)) {
            return 0;
        }
        int seconds = section.getInt("seconds", 0);
        return seconds > 0 ? seconds * 1000L : durationMillis;
    }

    long durationMillis() { return durationMillis; }

    boolean killOnLogout() { return killOnLogout; }

    boolean releaseOnKill() { return releaseOnKill; }

    boolean tagThroughPets() { return tagThroughPets; }

    boolean disableFlight() { return disableFlight; }

    FlightBlock flightBlock() { return flightBlock; }

    boolean statisticsEnabled() { return statisticsEnabled; }

    long pearlRefreshMillis() { return pearlRefreshMillis; }

    long chorusRefreshMillis() { return chorusRefreshMillis; }

    /**
     * Normalizes each entry: "/Essentials:TPA " becomes "essentials:tpa" and then "tpa"; an entry
     * ending in a colon, such as "foo:", keeps its colon because nothing follows it.
     */
    private Set<String> commandList(String pfad) {
        Set<String> names = new HashSet<>();
        for (String command : config().yaml().getStringList(pfad)) {
            if (command == null || command.isBlank()) {
                continue;
            }
            String name = command.toLowerCase(Locale.ROOT).replace("/", "").trim();
            // Strip a plugin namespace ("essentials:tpa" -> "tpa").
            int colon = name.indexOf(':');
            if (colon >= 0 && colon < name.length() - 1) {
                name = name.substring(colon + 1);
            }
            names.add(name);
        }
        return names;
    }

    /**
     * Lookups are exact, so the label must be in the stored form. With blocked-commands [*] and
     * allowed-commands [msg], "msg" is not blocked but "spawn" is; an empty label is never
     * blocked.
     */
    boolean isBlockedCommand(String label) {
        if (label.isEmpty() || allowedCommands.contains(label)) {
            return false;
        }
        return blockAllCommands || blockedCommands.contains(label);
    }

    boolean isBlockedItem(Material material) {
        return blockedItems.contains(material);
    }

    boolean isBlockedTeleport(PlayerTeleportEvent.TeleportCause cause) {
        return blockedCauses.contains(cause);
    }

    /**
     * The world name is lower-cased to match the form the safe-world names were stored in.
     */
    boolean isSafeWorld(Player player) {
        return safeWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT));
    }

    CombatTracker tracker() {
        return tracker;
    }

    LogoutNpc logoutNpc() {
        return logoutNpc;
    }

    CombatDisplay display() {
        return display;
    }

    CombatStore stats() {
        return stats;
    }

    CombatSounds sounds() {
        return sounds;
    }

    SafeZoneGuard zoneGuard() {
        return zoneGuard;
    }

    FoliaTeleportGuard foliaGuard() {
        return foliaGuard;
    }

    ZoneSet safeZones() { return safeZones; }

    ZoneSet noCombatZones() { return noCombatZones; }

    ZoneSet combatOnlyZones() { return combatOnlyZones; }

    boolean zoneBarrier() {
        return zoneBarrier;
    }

    int zoneBarrierRadius() {
        return zoneBarrierRadius;
    }

    String zoneBypassPermission() {
        return zoneBypassPermission;
    }

    /**
     * Returns the configured text for the current state, or an empty string when that key is
     * missing.
     */
    String statusWord(boolean inKampf) {
        return config().yaml().getString(inKampf ? "placeholders.in-combat" : "placeholders.not-in-combat", "");
    }

    /** Sends a configured message to the sender. */
    void say(CommandSender sender, String key, Map<String, String> placeholders) {
        message(sender, key, placeholders);
    }

    /** Tell a player a blocked action was denied, and play the matching cue. */
    void deny(Player player, String key, Map<String, String> placeholders) {
        message(player, key, placeholders);
        sounds.play(player, "denied");
    }

    /** Sends a configured message, with the prefix, to every online player. */
    void broadcast(String key, Map<String, String> placeholders) {
        // A missing or empty message sends nothing at all, not even the prefix.
        String format = config().yaml().getString("messages." + key, "");
        if (format == null || format.isEmpty()) {
            return;
        }
        // The prefix is joined before the placeholders are applied, so placeholders inside the
        // prefix are filled too.
        String line = Text.chat(Text.apply(prefix() + format, placeholders));
        // Iterates a copy of the online players, and each send is scheduled on that player's own
        // thread.
        for (Player online : List.copyOf(Bukkit.getOnlinePlayers())) {
            // On Folia a player belongs to their own region: send on their thread.
            Scheduler.atEntity(this, online, () -> online.sendMessage(line));
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        // A bare /skcombat counts as reload, so it is subject to the admin check.
        String sub = arguments.length == 0 ? "reload" : arguments[0].toLowerCase(Locale.ROOT);

        // Statistics are shown to players themselves and need no admin rights.
        if (sub.equals("stats")) {
            return stats(sender, arguments);
        }
        if (!sender.hasPermission("skcombat.admin")) {
            message(sender, "no-permission");
            return true;
        }
        if (sub.equals("list")) {
            return list(sender);
        }
        if (!sub.equals("reload")) {
            message(sender, "usage", Map.of("label", label));
            return true;
        }

        // Reload order: re-read the file, reparse all settings, then restart the autosave timer
        // because the interval may have changed.
        config().load(true);
        applySettings();
        stats.startAutoSave(config().yaml().getInt("data.save-interval-seconds", 300));
        if (sender instanceof Player player) {
            sounds.play(player, "reloaded");
        }
        // Reports the duration as just reloaded, in whole seconds.
        message(sender, "reloaded", Map.of("seconds", String.valueOf(durationMillis / 1000)));
        return true;
    }

    /** Admin overview of everyone currently tagged. */
    private boolean list(CommandSender sender) {
        StringBuilder names = new StringBuilder();
        int shown = 0;
        // Tagged players who are not online are skipped, so the count covers only online players.
        for (UUID uuid : tracker.tagged()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                continue; // not online
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(player.getName()).append(" (").append(tracker.remainingSeconds(uuid)).append("s)");
            shown++;
        }
        // Reached both when nobody is tagged and when every tagged player is offline.
        if (shown == 0) {
            message(sender, "list-empty");
            return true;
        }
        message(sender, "list", Map.of("count", String.valueOf(shown), "players", names.toString()));
        return true;
    }

    /**
     * {@code /skcombat stats [player]}.
     */
    private boolean stats(CommandSender sender, String[] args) {
        // skcombat.stats allows viewing one's own numbers; viewing another player also needs
        // skcombat.stats.others.
        if (!sender.hasPermission("skcombat.stats")) {
            message(sender, "no-permission");
            return true;
        }
        if (!statisticsEnabled) {
            message(sender, "stats-off");
            return true;
        }
        UUID uuid;
        String name;
        if (args.length > 1) {
            if (!sender.hasPermission("skcombat.stats.others")) {
                message(sender, "no-permission");
                return true;
            }
            // An exact online name is tried first; otherwise the known offline players are scanned
            // for the first case-insensitive name match.
            Player online = Bukkit.getPlayerExact(args[1]);
            if (online == null) {
                OfflinePlayer offline = null;
                for (OfflinePlayer candidate : Bukkit.getOfflinePlayers()) {
                    if (args[1].equalsIgnoreCase(candidate.getName())) {
                        offline = candidate;
                        break;
                    }
                }
                if (offline == null) {
                    message(sender, "player-not-found", Map.of("player", args[1]));
                    return true;
                }
                uuid = offline.getUniqueId();
                // An offline player's name can be null, in which case the typed name is shown.
                name = offline.getName() == null ? args[1] : offline.getName();
            } else {
                uuid = online.getUniqueId();
                name = online.getName();
            }
        } else {
            // With no name argument the sender must be a player, since console has no statistics
            // of its own.
            if (!(sender instanceof Player player)) {
                message(sender, "players-only");
                return true;
            }
            uuid = player.getUniqueId();
            name = player.getName();
        }
        // Unknown players read as 0 in every field; the ratio has two decimals and equals the
        // kills when there are no deaths, so 7 kills and 2 deaths show "3.50".
        message(sender, "stats", Map.of(
                "player", name,
                "kills", String.valueOf(stats.get(uuid, CombatStore.KILLS)),
                "deaths", String.valueOf(stats.get(uuid, CombatStore.DEATHS)),
                "kdr", stats.ratio(uuid),
                "streak", String.valueOf(stats.get(uuid, CombatStore.STREAK)),
                "best-streak", String.valueOf(stats.get(uuid, CombatStore.BEST_STREAK)),
                "logouts", String.valueOf(stats.get(uuid, CombatStore.LOGOUTS))));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] arguments) {
        List<String> result = new ArrayList<>();
        // First-argument suggestions depend on permissions and are filtered by the typed prefix,
        // lower-cased.
        if (arguments.length == 1) {
            if (sender.hasPermission("skcombat.admin")) {
                result.add("reload");
                result.add("list");
            }
            if (sender.hasPermission("skcombat.stats")) {
                result.add("stats");
            }
            result.removeIf(name -> !name.startsWith(arguments[0].toLowerCase(Locale.ROOT)));
            return result;
        }
        // Player names are suggested only for the stats subcommand and only to senders allowed to
        // view others.
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("stats")
                && sender.hasPermission("skcombat.stats.others")) {
            result.addAll(Players.visibleNames(sender, arguments[1]));
        }
        return result;
    }
}
