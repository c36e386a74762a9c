/*
 * Keeps players who are in combat and lack the bypass permission out of the plugin's safe zones.
 * onMove stores each fighter's latest position outside a zone in draussen. When a step crosses
 * into a zone, it rewrites the move target to a point 0.6 blocks back from that position and
 * clears velocity and gliding. It registers that set-back with the FoliaTeleportGuard or in RUECKSETZUNG
 * before the event target changes. onTeleport cancels teleports that land in a zone, and zeichne,
 * called repeatedly, compares the fake glass blocks last sent (gezeigt) with a freshly computed
 * set and restores the real blocks that dropped out.
 */
package net.beltaza.combat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/**
 * Safe-zone guard: keeps fighters out of safe zones (worldguard-regions and zones).
 * Steps into a zone are pushed back, teleports into a zone are cancelled, and a
 * client-side barrier of red stained glass is shown around the safe zone for the fighter.
 */
final class SafeZoneGuard implements Listener {

    private final CombatPlugin plugin;
    private final CombatTracker tracker;
    /** Client-side barrier blocks, shown to player so they know where the safe zone begins. */
    private final Map<UUID, Set<Location>> gezeigt = new ConcurrentHashMap<>();

    /**
     * The last position of each fighter just OUTSIDE a safe zone - absent while they are
     * not in combat, or have not been outside one during this fight. A step into a zone is
     * set back towards this position.
     */
    private final Map<UUID, Location> draussen = new ConcurrentHashMap<>();

    /**
     * Players whose position the guard has just set back while no {@link FoliaTeleportGuard} is
     * active.
     */
    static final Set<UUID> RUECKSETZUNG = ConcurrentHashMap.newKeySet();

    SafeZoneGuard(CombatPlugin plugin, CombatTracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    /**
     * ignoreCancelled skips moves that earlier listeners have already cancelled; NORMAL priority
     * lets HIGH and later listeners still change the target afterwards.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        // With no zones configured at all, nothing is checked or recorded, and draussen is left
        // untouched.
        if (to == null || !plugin.safeZones().any()) {
            return;
        }
        Location from = event.getFrom();
        // Head turns (same block position) are irrelevant - don't re-run the check there
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        Player player = event.getPlayer();
        // This runs on every block change of a non-fighter or bypass holder, so a record never
        // outlives the fight into the next one.
        if (!tracker.inCombat(player) || player.hasPermission(plugin.zoneBypassPermission())) {
            // Out of combat the player may enter - and any remembered position goes stale
            draussen.remove(player.getUniqueId());
            return;
        }
        UUID uuid = player.getUniqueId();
        // Every outside block change overwrites the record, so it always holds the latest outside
        // target; a copy is stored because Location is mutable.
        if (!plugin.safeZones().contains(to)) {
            // Still outside: this is where the safe zone is approached from
            draussen.put(uuid, to.clone());
            return;
        }
        Location last = draussen.get(uuid);
        // A point in another world (for example after a portal) can't serve as a set-back target,
        // so it is treated as having no record.
        if (last != null && last.getWorld() != to.getWorld()) {
            last = null;
        }
        if (last == null) {
            // No record: a player already standing in the zone is left alone, otherwise
            // the step is set back to where it started
            if (plugin.safeZones().contains(from)) {
                return;
            }
            last = from.clone();
        }
        Location back = last.clone();
        // Push the player back a little, away from the zone
        Vector step = to.toVector().subtract(last.toVector()).setY(0);
        if (step.lengthSquared() > 1.0e-6) {
            back.add(step.normalize().multiply(-0.6));
        }
        // Keeps the player's current look direction so the set-back doesn't snap their camera.
        back.setYaw(to.getYaw());
        back.setPitch(to.getPitch());
        if (player.isGliding()) {
            player.setGliding(false);
        }
        // Announce the coordinate write before it goes out
        if (plugin.foliaGuard() != null) {
            plugin.foliaGuard().erwarte(player, back);
        } else {
            RUECKSETZUNG.add(uuid);
        }
        event.setTo(back);
        // Clearing momentum stops the next tick from carrying the player straight back into the
        // zone.
        player.setVelocity(new Vector(0, 0, 0));
        plugin.deny(player, "safe-zone-blocked", Map.of());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the record on quit, so a rejoining player starts without a set-back point.
        draussen.remove(event.getPlayer().getUniqueId());
    }

    /** Forgets the player's last position outside a safe zone. */
    void geholt(UUID uuid) {
        // After this, the next step into a zone is set back to that step's own starting position
        // instead of a stored one.
        draussen.remove(uuid);
    }

    /**
     * Blocks teleports of fighters into a safe zone. Ender pearls and chorus fruit are
     * blocked even when they start inside the zone; other teleports starting inside pass.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        if (to == null || !plugin.safeZones().any()) {
            return;
        }
        Player player = event.getPlayer();
        if (!tracker.inCombat(player) || player.hasPermission(plugin.zoneBypassPermission())) {
            return;
        }
        if (!plugin.safeZones().contains(to)) {
            // Target outside the zone: nothing to guard
            return;
        }
        // A teleport issued by staff tooling must reach the player
        if (CombatListener.STAFF_TELEPORT.contains(player.getUniqueId())) {
            // Dropping the record means later moves inside the zone, now with no record and
            // starting inside, are left alone instead of being pushed toward the pre-teleport
            // point.
            draussen.remove(player.getUniqueId());
            return;
        }
        boolean ausnahme = event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                || event.getCause() == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT;
        // For example, an ender pearl thrown from inside and landing inside is still cancelled,
        // while a command teleport from inside to inside passes.
        if (!ausnahme && plugin.safeZones().contains(event.getFrom())) {
            // Other teleports that start inside the zone are not an entry
            return;
        }
        // Cancelling keeps the player at the teleport's origin; draussen is not changed here.
        event.setCancelled(true);
        plugin.deny(player, "safe-zone-blocked", Map.of());
    }

    // ---------- Client-side barrier around the safe zone ----------

    /** Shows the barrier around the player if they are in combat outside of a safe zone, or removes it again. */
    void zeichne(Player player) {
        if (!plugin.zoneBarrier() || !plugin.safeZones().any()) return;
        UUID uuid = player.getUniqueId();
        Set<Location> alt = gezeigt.getOrDefault(uuid, Set.of());
        Set<Location> neu = new HashSet<>();
        // Only a fighter standing outside every zone gets a barrier; otherwise neu stays empty and
        // every block shown earlier is restored below.
        if (tracker.inCombat(player) && !player.hasPermission(plugin.zoneBypassPermission())
                && !plugin.safeZones().contains(player.getLocation())) {
            // Scans a cube of (2r+1)^3 positions; r = 3 means 343 positions, each costing up to
            // five zone lookups in istWand.
            int r = plugin.zoneBarrierRadius();
            Location mitte = player.getLocation();
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        Location stelle = mitte.clone().add(dx, dy, dz);
                        if (istWand(stelle)) {
                            // Stored block-aligned: mitte has fractional coordinates, and aligning
                            // them makes the same block compare equal across calls and in alt.
                            neu.add(stelle.getBlock().getLocation());
                        }
                    }
                }
            }
        }
        for (Location l : neu) {
            // Glass is re-sent on every call, even for blocks already shown.
            player.sendBlockChange(l, Material.RED_STAINED_GLASS.createBlockData());
        }
        for (Location l : alt) {
            // Only blocks that left the set are restored, and only in loaded chunks, so getBlock
            // never forces a chunk load.
            if (!neu.contains(l) && geladen(l)) {
                // Restore the real block
                player.sendBlockChange(l, l.getBlock().getBlockData());
            }
        }
        // The map keeps entries only for players who currently see glass.
        if (neu.isEmpty()) {
            gezeigt.remove(uuid);
        } else {
            gezeigt.put(uuid, neu);
        }
    }

    /** Safe-zone block that borders a non-safe-zone block (= the real borderline/wall). */
    private boolean istWand(Location l) {
        // Example: for a box spanning x 0..10, a passable block at x = 10 is a wall because x = 11
        // is outside; only horizontal neighbours are checked, so the box's floor and ceiling never
        // count.
        if (!plugin.safeZones().contains(l)) {
            return false;
        }
        if (!l.getBlock().isPassable()) {
            // Only passable blocks get the barrier
            return false;
        }
        return !plugin.safeZones().contains(l.clone().add(1, 0, 0))
                || !plugin.safeZones().contains(l.clone().add(-1, 0, 0))
                || !plugin.safeZones().contains(l.clone().add(0, 0, 1))
                || !plugin.safeZones().contains(l.clone().add(0, 0, -1));
    }

    /** Clears the barrier from the player's client - always restored to the real block. */
    void raeumeAuf(Player player) {
        // Removing the entry first makes a second call a no-op; an offline player's entry is
        // dropped without sending anything.
        Set<Location> alt = gezeigt.remove(player.getUniqueId());
        if (alt == null || !player.isOnline()) return;
        for (Location l : alt) {
            if (geladen(l)) {
                player.sendBlockChange(l, l.getBlock().getBlockData());
            }
        }
    }

    /** Only talks to the client about blocks in chunks the server has loaded. */
    private boolean geladen(Location l) {
        // Shifting right by 4 turns a block coordinate into a chunk coordinate; for example x = -1
        // gives chunk -1, since an arithmetic shift rounds down.
        return l.getWorld() != null
                && l.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4);
    }

    /**
     * Unlike raeumeAuf, this forgets the shown blocks without sending any restore to the client.
     */
    void vergiss(UUID uuid) {
        gezeigt.remove(uuid);
    }

    /**
     * Forgets every player's barrier at once, again without restoring blocks on any client.
     */
    void vergissAlle() {
        gezeigt.clear();
    }
}
