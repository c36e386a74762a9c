package net.beltaza.combat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.combat.lib.platform.Teleports;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/**
 * Folia teleport monitor: every combat-tagged player is watched on the
 * player's own entity thread, once per tick.
 *
 * <p><b>How a teleport is recognised.</b></p>
 * <ul>
 *   <li>If the server's teleport counter can be read (see {@link #zaehler(Player)}),
 *       a changed counter together with a change of world, a jump of more than
 *       {@value #MIN_SPRUNG} blocks or a landing near a seen ender pearl counts as
 *       a teleport.</li>
 *   <li>Without the counter, a change of world or a jump of more than
 *       {@value #OHNE_ZAEHLER} blocks in one tick counts as a teleport.</li>
 * </ul>
 *
 * <p>A detected teleport is classified by what is known about it (recent ender
 * pearl or portal) and then judged by the blocked teleport causes and the
 * safe-zone rules; forbidden teleports are undone.</p>
 */
final class FoliaTeleportGuard implements Listener {
    /**
     * Distance in one tick above which a changed counter means a teleport.
     */
    private static final double MIN_SPRUNG = 8.0;

    /**
     * Distance in one tick that counts as a teleport when the counter can't be read.
     */
    private static final double OHNE_ZAEHLER = 16.0;

    /**
     * Radius around the last seen pearl landing that counts as a pearl teleport.
     */
    private static final double PERLE_NAEHE = 8.0;

    /**
     * How long an expected or return teleport target stays valid.
     */
    private static final long ERWARTET_MS = 3000;

    /**
     * How long a seen pearl landing stays valid.
     */
    private static final long PERLE_MS = 5000;

    /**
     * How long a portal contact stays valid.
     */
    private static final long PORTAL_MS = 10000;

    private final CombatPlugin plugin;
    private final CombatTracker tracker;
    private final CombatListener listener;
    /**
     * One watcher per tagged player.
     */
    private final Map<UUID, Wache> waechter = new ConcurrentHashMap<>();

    /**
     * State of the reflective lookup of the server's teleport counter:
     * not tried yet, found, or not available.
     */
    private static final int OFFEN = 0, DA = 1, FEHLT = 2;
    /**
     * The three reflective handles are assigned before this becomes DA. A thread that reads DA
     * through this volatile therefore also sees them.
     */
    private volatile int zaehlerStand = OFFEN;
    private Method getHandle;
    private Field connection;
    private Field awaitingTeleport;

    FoliaTeleportGuard(CombatPlugin plugin, CombatTracker tracker, CombatListener listener) {
        this.plugin = plugin;
        this.tracker = tracker;
        this.listener = listener;
    }

    private static final class Wache {
        private final UUID id;
        /**
         * Written from the player's thread and from others, hence volatile.
         */
        private volatile Object aufgabe;

        /**
         * Last position and counter - only written on the player's thread.
         */
        private Location zuletzt;
        /**
         * -1 means no counter reading yet; runde then falls back to the distance-only test.
         */
        private int zaehler = -1;

        /**
         * Pending points with their expiry, set from several threads.
         */
        private volatile Location rueck, erwartet, perle;
        private volatile long rueckBis, erwartetBis, perleBis;
        private volatile Material portal;
        private volatile long portalBis;

        Wache(UUID id) {
            this.id = id;
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Starts watching the player, unless a watcher is already running.
     */
    void beobachte(Player player) {
        UUID id = player.getUniqueId();
        // Built before the putIfAbsent and simply discarded if a watcher already exists.
        Wache wache = new Wache(id);
        // Concurrent calls for one player therefore start only one watcher.
        if (waechter.putIfAbsent(id, wache) != null) {
            return;
        }
        try {
            // The removal callback takes out only this instance, so a newer watcher for the same
            // id stays registered.
            wache.aufgabe = jedenTick(player, () -> runde(wache, player),
                    () -> waechter.remove(id, wache));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Folia: could not watch " + player.getName() + " for teleports: " + e);
        }
        // Null when scheduling threw or returned no task; the entry is dropped so a later call can
        // try again.
        if (wache.aufgabe == null) {
            waechter.remove(id, wache);
        }
    }

    /**
     * Ends all watchers.
     */
    void stopAll() {
        for (Wache wache : waechter.values()) {
            stoppe(wache);
        }
        waechter.clear();
    }

    // ----------------------------------------------------------- Plugin-Hooks

    /**
     * The player is about to be teleported to {@code ziel} - record it as expected.
     */
    void erwarte(Player player, Location ziel) {
        Wache wache = waechter.get(player.getUniqueId());
        if (wache != null && ziel != null) {
            // Cloned so later changes to the caller's Location don't move the expected point.
            wache.erwartet = ziel.clone();
            wache.erwartetBis = System.currentTimeMillis() + ERWARTET_MS;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPearlHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof EnderPearl perle)
                || !(perle.getShooter() instanceof Player player)) {
            return;
        }
        Wache wache = waechter.get(player.getUniqueId());
        if (wache == null) {
            return;
        }
        // Only the latest landing per player is kept, valid for PERLE_MS.
        wache.perle = perle.getLocation();
        wache.perleBis = System.currentTimeMillis() + PERLE_MS;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPortal(EntityPortalEnterEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Wache wache = waechter.get(player.getUniqueId());
        if (wache == null) {
            return;
        }
        // The block type is matched against the portal materials in grund.
        wache.portal = event.getLocation().getBlock().getType();
        wache.portalBis = System.currentTimeMillis() + PORTAL_MS;
    }

    // ------------------------------------------------------------------ check

    private void runde(Wache wache, Player player) {
        // The watcher was replaced or removed, so this task ends itself.
        if (waechter.get(wache.id) != wache) {
            stoppe(wache);
            return;
        }
        if (!tracker.inCombat(player)) {
            // Combat over; if a new tag came in meanwhile, start a fresh watch
            stoppe(wache);
            waechter.remove(wache.id, wache);
            // Checked again after removal. A tag that arrived between the first check and the
            // removal would otherwise go unwatched, because beobachte would have found this
            // instance and returned.
            if (tracker.inCombat(player)) {
                beobachte(player);
            }
            return;
        }

        Location jetzt = player.getLocation();
        int zaehler = zaehler(player);
        Location zuletzt = wache.zuletzt;
        int vorherZaehler = wache.zaehler;
        // Updated before any decision, so the next tick compares against this position even if the
        // teleport gets undone.
        wache.zuletzt = jetzt;
        wache.zaehler = zaehler;
        // The first tick only records a baseline.
        if (zuletzt == null) {
            return;
        }

        boolean fremdeWelt = zuletzt.getWorld() != jetzt.getWorld();
        // Squared distance, compared with squared thresholds. MAX_VALUE makes a change of world
        // pass every distance test.
        double distanz = fremdeWelt ? Double.MAX_VALUE : zuletzt.distanceSquared(jetzt);

        boolean teleport;
        // Both readings must be valid. Example: counter 4 -> 5 with a 9-block jump (81 > 64) is a
        // teleport; the same jump with an unchanged counter is not.
        if (zaehler >= 0 && vorherZaehler >= 0) {
            teleport = zaehler != vorherZaehler
                    && (fremdeWelt || distanz > MIN_SPRUNG * MIN_SPRUNG || perleNahe(wache, jetzt));
        } else {
            // Counter not readable: only a change of world or a large jump counts
            if (fremdeWelt || distanz > OHNE_ZAEHLER * OHNE_ZAEHLER) {
                teleport = true;
            } else {
                return;
            }
        }
        if (teleport) {
            entscheide(wache, player, zuletzt, jetzt);
        }
    }

    private void entscheide(Wache wache, Player player, Location von, Location nach) {
        long jetzt = System.currentTimeMillis();

        // We moved the player back there ourselves.
        if (trifft(wache.rueck, wache.rueckBis, nach, jetzt)) {
            wache.rueck = null;
            return;
        }

        // A teleport announced via erwarte; the expected point is used up.
        if (trifft(wache.erwartet, wache.erwartetBis, nach, jetzt)) {
            wache.erwartet = null;
            return;
        }

        // Null when neither a pearl nor a portal explains the move.
        PlayerTeleportEvent.TeleportCause grund = grund(wache, von, nach, jetzt);
        boolean durchAmt = false;

        if (!player.hasPermission("skcombat.bypass-commands")
                && gesperrt(grund)) {
            // If staffDarf allows it, the teleport stands but is still checked against the safe
            // zones below.
            if (!listener.staffDarf(wache.id)) {
                zurueck(wache, player, von, "teleport-blocked");
                return;
            }
            durchAmt = true;
        }

        if (plugin.safeZones().any()
                && !player.hasPermission(plugin.zoneBypassPermission())
                && plugin.safeZones().contains(nach)) {
            if (durchAmt) {
                // Teleport allowed by staff: let the zone guard know.
                plugin.zoneGuard().geholt(wache.id);
                return;
            }
            // Ender pearls into a safe zone are undone always, other teleports only when coming from outside.
            if (grund == PlayerTeleportEvent.TeleportCause.ENDER_PEARL || !plugin.safeZones().contains(von)) {
                zurueck(wache, player, von, "safe-zone-blocked");
            }
        }
    }

    private PlayerTeleportEvent.TeleportCause grund(Wache wache, Location von, Location nach, long jetzt) {
        // Checked first, so a pearl landing near the target wins over a portal contact.
        if (perleNahe(wache, nach)) {
            // The pearl is used up, so it can't explain a later teleport.
            wache.perle = null;
            return PlayerTeleportEvent.TeleportCause.ENDER_PEARL;
        }
        Material portal = wache.portal;
        // Nether and end portals count only with a change of world; an end gateway also counts
        // within one world.
        if (portal != null && jetzt <= wache.portalBis) {
            boolean andereWelt = von.getWorld() != nach.getWorld();
            PlayerTeleportEvent.TeleportCause grund = null;
            if (portal == Material.NETHER_PORTAL && andereWelt) {
                grund = PlayerTeleportEvent.TeleportCause.NETHER_PORTAL;
            } else if (portal == Material.END_PORTAL && andereWelt) {
                grund = PlayerTeleportEvent.TeleportCause.END_PORTAL;
            } else if (portal == Material.END_GATEWAY) {
                grund = PlayerTeleportEvent.TeleportCause.END_GATEWAY;
            }
            // The portal contact is used up only when it actually explained the teleport.
            if (grund != null) {
                wache.portal = null;
            }
            return grund;
        }
        return null;
    }

    private boolean perleNahe(Wache wache, Location nach) {
        Location perle = wache.perle;
        // Within PERLE_NAEHE (8 blocks, 64 squared) of the landing, in the same world, before
        // PERLE_MS runs out.
        return perle != null && System.currentTimeMillis() <= wache.perleBis
                && perle.getWorld() == nach.getWorld()
                && perle.distanceSquared(nach) <= PERLE_NAEHE * PERLE_NAEHE;
    }

    private boolean gesperrt(PlayerTeleportEvent.TeleportCause grund) {
        if (grund != null) {
            return plugin.isBlockedTeleport(grund);
        }
        // Unclassified teleports are blocked if plugin, command or unknown teleports are.
        return plugin.isBlockedTeleport(PlayerTeleportEvent.TeleportCause.PLUGIN)
                || plugin.isBlockedTeleport(PlayerTeleportEvent.TeleportCause.COMMAND)
                || plugin.isBlockedTeleport(PlayerTeleportEvent.TeleportCause.UNKNOWN);
    }

    /**
     * Undoes a teleport: moves the player back to {@code von}, or to a return
     * point still pending within {@link #ERWARTET_MS}, and sends the message.
     */
    private void zurueck(Wache wache, Player player, Location von, String nachricht) {
        long jetzt = System.currentTimeMillis();
        // A still-pending return point is reused. Repeated undos in quick succession therefore
        // lead back to the first origin, not to an intermediate spot.
        Location ziel = wache.rueck != null && jetzt <= wache.rueckBis ? wache.rueck : von;
        // Recorded before moving so entscheide recognises the resulting jump as our own and
        // doesn't judge it again.
        wache.rueck = ziel;
        wache.rueckBis = jetzt + ERWARTET_MS;

        Teleports.nach(plugin, player, ziel.clone(), ok -> {
            if (!ok) {
                plugin.getLogger().warning("Folia: could not move " + player.getName() + " back after a blocked teleport.");
            }
        });

        // Only the teleport-blocked message carries the remaining seconds.
        if (nachricht.equals("teleport-blocked")) {
            plugin.deny(player, nachricht,
                    Map.of("seconds", String.valueOf(tracker.remainingSeconds(player))));
        } else {
            plugin.deny(player, nachricht, Map.of());
        }
    }

    private static boolean trifft(Location soll, long bis, Location nach, long jetzt) {
        // Within one block (1.0 squared), in the same world, before the expiry.
        return soll != null && jetzt <= bis
                && soll.getWorld() == nach.getWorld()
                && soll.distanceSquared(nach) <= 1.0;
    }

    // -------------------------------------------------- scheduler (reflection)

    /**
     * Runs {@code tick} every tick on the player's entity scheduler, reached
     * via reflection; {@code abbruch} runs if the player is removed.
     */
    private Object jedenTick(Player player, Runnable tick, Runnable abbruch) {
        try {
            Object scheduler = player.getClass().getMethod("getScheduler").invoke(player);
            Method planen = scheduler.getClass().getMethod("runAtFixedRate",
                    Plugin.class, Consumer.class, Runnable.class, long.class, long.class);
            // The method is looked up on the runtime class, which need not be public.
            planen.setAccessible(true);
            Consumer<Object> aufgabe = task -> tick.run();
            // First run after 1 tick, then every tick.
            return planen.invoke(scheduler, plugin, aufgabe, abbruch, 1L, 1L);
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked; beobachte catches it and logs.
            throw new IllegalStateException("Folia entity scheduler not reachable", e);
        }
    }

    private void stoppe(Wache wache) {
        Object aufgabe = wache.aufgabe;
        // Cleared first, so a second stoppe on the same watcher does nothing.
        wache.aufgabe = null;
        if (aufgabe == null) {
            return;
        }
        try {
            Method stoppen = aufgabe.getClass().getMethod("cancel");
            stoppen.setAccessible(true);
            stoppen.invoke(aufgabe);
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().warning("Folia: teleport watch could not be stopped: " + e);
        }
    }

    // ------------------------------------------------- teleport counter (reflection)

    /**
     * Reads the server's teleport counter ({@code awaitingTeleport} of the
     * player's connection) via reflection.
     *
     * @return the counter, or -1 if it can't be read
     */
    private int zaehler(Player player) {
        // The lookup runs on first use, with a player at hand.
        if (zaehlerStand == OFFEN) {
            sucheZaehler(player);
        }
        if (zaehlerStand != DA) {
            return -1;
        }
        try {
            Object handle = getHandle.invoke(player);
            Object conn = connection.get(handle);
            if (conn == null) {
                return -1;
            }
            return awaitingTeleport.getInt(conn);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * Synchronized with a re-check, so the lookup runs at most once.
     */
    private synchronized void sucheZaehler(Player player) {
        if (zaehlerStand != OFFEN) {
            return;
        }
        try {
            Method getHandle = player.getClass().getMethod("getHandle");
            Object handle = getHandle.invoke(player);
            Field connection = feld(handle.getClass(), "connection");
            Object conn = connection.get(handle);
            Field awaiting = feld(conn.getClass(), "awaitingTeleport");
            // getInt below needs a field of type int.
            if (awaiting.getType() != int.class) {
                throw new NoSuchFieldException("awaitingTeleport is " + awaiting.getType());
            }
            this.getHandle = getHandle;
            this.connection = connection;
            this.awaitingTeleport = awaiting;
            zaehlerStand = DA;
            plugin.getLogger().info("Folia: no teleport events here - tagged players are checked every tick.");
        } catch (ReflectiveOperationException | RuntimeException e) {
            zaehlerStand = FEHLT;
            plugin.getLogger().warning("Folia: teleport counter not readable (" + e
                    + ") - teleports of tagged players are recognised by distance only (over "
                    + (int) OHNE_ZAEHLER + " blocks).");
        }
    }

    private static Field feld(Class<?> klasse, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the class itself, so the superclasses are searched too.
        for (Class<?> k = klasse; k != null; k = k.getSuperclass()) {
            try {
                Field field = k.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // try the superclass next
            }
        }
        throw new NoSuchFieldException(name);
    }
}
