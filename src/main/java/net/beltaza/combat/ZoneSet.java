/*
 * Holds the safe zones read from one config section: axis-aligned block boxes tied to a world by
 * name, plus a list of WorldGuard region ids. It answers whether a location lies in any of them.
 * load replaces both lists wholesale with immutable copies in volatile fields, so readers on other
 * threads see a whole list rather than one being built. contains tries the boxes first and only
 * then asks WorldGuard through reflection, comparing region ids in lower case. WorldGuard problems
 * are logged at most once per load through the worldGuardWarned flag.
 */
package net.beltaza.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A set of safe zones: box zones from settings.yml plus WorldGuard regions.
 * Only the first WorldGuard problem is logged until the next load:
 * <ul>
 *   <li>"No WorldGuard installed" - the regions are ignored</li>
 *   <li>"Could not ask WorldGuard" - installed, but the query failed</li>
 * </ul>
 */
final class ZoneSet {

    private final CombatPlugin plugin;
    /** Display name of the section in log messages. */
    private final String label;

    private volatile List<Zone> zones = List.of();
    private volatile List<String> worldGuardRegions = List.of();
    /**
     * Reset by every load and set by warnOnce, so each load allows one new warning.
     */
    private volatile boolean worldGuardWarned;

    ZoneSet(CombatPlugin plugin, String label) {
        this.plugin = plugin;
        this.label = label;
    }

    /** One box area from a config section. */
    private record Zone(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, String name) {

        boolean contains(Location l) {
            // Worlds match by name, ignoring case; a location without a world is never inside a
            // box.
            if (l.getWorld() == null || !l.getWorld().getName().equalsIgnoreCase(world)) {
                return false;
            }
            // Block coordinates are compared, so for a box from x 0 to 10 the position 10.9 (block
            // 10) is inside while -0.1 (block -1) is outside.
            return l.getBlockX() >= minX && l.getBlockX() <= maxX
                    && l.getBlockY() >= minY && l.getBlockY() <= maxY
                    && l.getBlockZ() >= minZ && l.getBlockZ() <= maxZ;
        }
    }

    void load(ConfigurationSection s) {
        worldGuardWarned = false;
        // A missing section clears both lists, so any() becomes false.
        if (s == null) {
            zones = List.of();
            worldGuardRegions = List.of();
            return;
        }
        if (s.isConfigurationSection("worldguard-regions")) {
            // A block of settings here is read as an empty region list and protects nothing.
            // Say so instead of failing in silence.
            plugin.getLogger().warning(label + ".worldguard-regions holds a block of settings, but it is a plain list of WorldGuard region names. A box with its own coordinates belongs under " + label + ".zones and needs a 'world:' line. Nothing was read from it.");
        }
        List<String> regionen = new ArrayList<>();
        for (String r : s.getStringList("worldguard-regions")) {
            if (r != null && !r.isBlank()) {
                // Stored lower-cased and trimmed to match the lower-cased ids read back from
                // WorldGuard; blank entries are dropped.
                regionen.add(r.toLowerCase(Locale.ROOT).trim());
            }
        }
        List<Zone> liste = new ArrayList<>();
        ConfigurationSection zonen = s.getConfigurationSection("zones");
        // A missing zones section yields an empty key list; getKeys(false) returns only the direct
        // children, one per box.
        for (String key : zonen == null ? List.<String>of() : zonen.getKeys(false)) {
            ConfigurationSection z = zonen.getConfigurationSection(key);
            // Entries that aren't sections are skipped without a warning.
            if (z == null) continue;
            String welt = z.getString("world", "");
            if (welt == null || welt.isEmpty()) {
                plugin.getLogger().warning(label + ": zone '" + key + "' names no world - skipped.");
                continue;
            }
            // Bukkit's getInt returns 0 for a missing key, so an absent corner coordinate becomes
            // 0.
            int ax = z.getInt("x1"), ay = z.getInt("y1"), az = z.getInt("z1");
            int bx = z.getInt("x2"), by = z.getInt("y2"), bz = z.getInt("z2");
            // Min/max lets the corners be given in any order: x1 = 20 and x2 = 5 give minX 5 and
            // maxX 20. The name defaults to the section key.
            liste.add(new Zone(welt,
                    Math.min(ax, bx), Math.min(ay, by), Math.min(az, bz),
                    Math.max(ax, bx), Math.max(ay, by), Math.max(az, bz),
                    z.getString("name", key)));
        }
        // The two fields are assigned one after the other, so a concurrent contains may briefly
        // pair the new boxes with the old regions.
        zones = List.copyOf(liste);
        worldGuardRegions = List.copyOf(regionen);
    }

    /** Short summary of the configured zones. */
    String describe() {
        // The plugin's presence only affects the text when regions are configured.
        boolean present = plugin.getServer().getPluginManager().getPlugin("WorldGuard") != null;
        return label + " - own boxes: " + zones.size()
                + ", worldguard regions: " + worldGuardRegions.size()
                + (worldGuardRegions.isEmpty() ? ""
                : present ? " (WorldGuard found)" : " (but WorldGuard is not installed)");
    }

    boolean any() {
        // True even when only regions are listed and WorldGuard is absent, so callers still run
        // their checks and contains then returns false.
        return !zones.isEmpty() || !worldGuardRegions.isEmpty();
    }

    boolean contains(Location l) {
        if (l == null) {
            return false;
        }
        for (Zone z : zones) {
            if (z.contains(l)) {
                return true;
            }
        }
        // WorldGuard is only asked when no box matched.
        return inWorldGuardRegion(l, worldGuardRegions);
    }

    /**
     * Checks the configured WorldGuard regions at this location via reflection
     * (WorldGuard is a soft-dependency - without WorldGuard this section is simply inactive).
     */
    private boolean inWorldGuardRegion(Location l, List<String> regionen) {
        // Skips all reflection when no regions are configured.
        if (regionen.isEmpty()) {
            return false;
        }
        try {
            // The whole reflective chain is resolved again on every call, which SafeZoneGuard
            // makes on each block change of a fighter.
            Object instanz = Class.forName("com.sk89q.worldguard.WorldGuard").getMethod("getInstance").invoke(null);
            Object platform = instanz.getClass().getMethod("getPlatform").invoke(instanz);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);
            Object wecLocation = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter")
                    .getMethod("adapt", Location.class).invoke(null, l);
            Class<?> weLocation = Class.forName("com.sk89q.worldedit.util.Location");
            Object regionSet = query.getClass().getMethod("getApplicableRegions", weLocation)
                    .invoke(query, wecLocation);
            // getApplicableRegions yields every region covering the point, overlapping ones
            // included; a single listed id is enough.
            for (Object region : (Iterable<?>) regionSet.getClass().getMethod("getRegions").invoke(regionSet)) {
                String id = String.valueOf(region.getClass().getMethod("getId").invoke(region))
                        .toLowerCase(Locale.ROOT);
                if (regionen.contains(id)) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            warnOnce("WorldGuard is not installed, so the regions under " + label
                    + ".worldguard-regions are ignored.");
            return false;
        } catch (Throwable t) {
            warnOnce("Could not ask WorldGuard about the regions under " + label
                    + " - they will be ignored. Cause: " + t);
            return false;
        }
    }

    /** Logs a WorldGuard problem only once - otherwise it would log on every move. */
    private void warnOnce(String meldung) {
        // The flag is cleared only by load, so later problems stay silent until the next reload.
        if (!worldGuardWarned) {
            worldGuardWarned = true;
            plugin.getLogger().warning(meldung);
        }
    }
}
