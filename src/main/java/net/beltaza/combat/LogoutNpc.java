package net.beltaza.combat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.combat.lib.platform.Scheduler;
import net.beltaza.combat.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The logout stand-in: a mob that takes a combat-tagged player's place when
 * they log out.
 *
 * <p>Three outcomes:</p>
 * <ul>
 *   <li><b>Killed</b> - the captured inventory and experience drop (unless the
 *       world keeps inventory) and the player dies on their next join. Each
 *       pending death is written to a file, so the penalty survives restarts;
 *       the entry is removed when the player joins.</li>
 *   <li><b>Survived the timer</b> - the stand-in disappears and the player keeps
 *       everything.</li>
 *   <li><b>Came back before the timer ran out</b> - the stand-in is removed, the
 *       player takes over its health and is put back into combat with the
 *       attacker.</li>
 * </ul>
 */
final class LogoutNpc implements Listener {

    // Bounds for the configured countdown, in seconds.
    private static final int MIN_SEKUNDEN = 3;
    private static final int MAX_SEKUNDEN = 3600;

    private enum Zustand {
        /** Standing in the world, countdown running. */
        AKTIV,
        /** Killed. The owner dies on the next join. */
        GETOETET,
        /** Countdown ran out or the plugin shut down. Nothing happens to the player. */
        UEBERLEBT,
        /** The player is back; the stand-in is removed and its health handed over. */
        ZURUECK,
        /** Gone without a verdict - chunk unload or removal by something else. */
        WEG
    }

    /**
     * Everything a stand-in needs besides the mob, captured at logout.
     */
    private static final class Ersatz {
        /** The logged-out player. */
        final UUID besitzer;
        /** Their name at logout. */
        final String name;
        /** The attacker, handed back to the combat listener when the player returns. */
        final UUID gegner;
        /** Inventory contents, captured at logout. */
        final ItemStack[] beute;
        /** Experience to drop, derived from the level at logout. */
        final int erfahrung;
        /** {@code System.currentTimeMillis() + dauerMs}. */
        final long bis;

        /**
         * Written once on the spawning thread and read from timer, event and region threads, hence
         * volatile.
         */
        volatile LivingEntity mob;
        volatile UUID mobId;
        volatile String letzterName = "";
        volatile Scheduler.Task uhr;
        volatile Object foliaUhr;
        /**
         * Not volatile; read and written only while holding this object's monitor.
         */
        Zustand zustand = Zustand.AKTIV;

        Ersatz(UUID besitzer, String name, UUID gegner, ItemStack[] beute, int erfahrung, long bis) {
            this.besitzer = besitzer;
            this.name = name;
            this.gegner = gegner;
            this.beute = beute;
            this.erfahrung = erfahrung;
            this.bis = bis;
        }
    }

    /** A pending logout-death, persisted so a restart does not cancel the penalty. */
    private record OffenerTod(String name, String toeter, boolean behalten, long wann) {
    }

    private final CombatPlugin plugin;
    private final CombatTracker tracker;

    /**
     * Set in {@link #start}; releases the owner's combat tag on a kill and puts a
     * returning player back into combat.
     */
    private CombatListener listener;

    /** Marks our stand-ins in their persistent data. */
    private NamespacedKey marke;
    private File datei;

    // Read from several threads, written by einstellen.
    private volatile boolean an;
    private volatile long dauerMs = 30_000L;
    private volatile EntityType art = EntityType.ZOMBIE;
    private volatile String nameVorlage = "&#FF2121%player% &7(logged out) &f%seconds%s";

    private final Map<UUID, Ersatz> aktiv = new ConcurrentHashMap<>();
    /** Mob id -> stand-in, for death, unload and target checks. */
    private final Map<UUID, Ersatz> nachMob = new ConcurrentHashMap<>();
    /** Players whose stand-in died: player id -> penalty. Mirrors the file. */
    private final Map<UUID, OffenerTod> offen = new ConcurrentHashMap<>();
    /** Players whose death is being caused by this class; their death message is suppressed. */
    private final Set<UUID> loginTod = ConcurrentHashMap.newKeySet();

    /**
     * Serialises file writes, which come from death events, joins and shutdown.
     */
    private final Object dateiSperre = new Object();

    LogoutNpc(CombatPlugin plugin, CombatTracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    /**
     * Reads the config section.
     *
     * @param section {@code logout-npc}, or null for "off"
     */
    void einstellen(ConfigurationSection section) {
        // A null section turns the feature off but still resets duration, mob type and name to
        // their defaults.
        an = section != null && section.getBoolean("enabled", false);
        int sekunden = section == null ? 30 : section.getInt("seconds", 30);
        // Clamped before the millisecond conversion: 1 gives 3000 ms, 45 gives 45000 ms, 7200
        // gives 3600000 ms.
        dauerMs = Math.max(MIN_SEKUNDEN, Math.min(MAX_SEKUNDEN, sekunden)) * 1000L;
        art = mobArt(section == null ? "ZOMBIE" : section.getString("entity", "ZOMBIE"));
        String vorlage = section == null ? null : section.getString("name", "&#FF2121%player% &7(logged out) &f%seconds%s");
        nameVorlage = vorlage == null ? "&#FF2121%player% &7(logged out) &f%seconds%s" : vorlage;
    }

    boolean an() {
        return an;
    }

    long dauerSekunden() {
        // Exact, since dauerMs is always a whole number of seconds.
        return dauerMs / 1000L;
    }

    /**
     * Stores the listener and the file, loads the pending deaths from the
     * previous run and, outside Folia, removes stand-ins left over in the
     * loaded worlds.
     */
    void start(CombatListener listener, File datei) {
        this.listener = listener;
        this.marke = new NamespacedKey(plugin, "logout-npc");
        this.datei = datei;
        // Pending deaths are loaded before anything can spawn or die, so a new kill cannot be
        // overwritten by the old file.
        lade();

        // Stand-ins left over from a previous run; skipped on Folia.
        if (Scheduler.folia()) {
            return;
        }
        int entfernt = 0;
        for (World welt : Bukkit.getWorlds()) {
            for (LivingEntity mob : welt.getLivingEntities()) {
                if (markiert(mob)) {
                    mob.remove();
                    entfernt++;
                }
            }
        }
        if (entfernt > 0) {
            plugin.getLogger().info("Removed " + entfernt + " logout stand-in(s) left over from an earlier run.");
        }
    }

    /**
     * Ends every running countdown; the players of running stand-ins keep
     * everything.
     */
    void stop() {
        int beendet = 0;
        // Iterates a snapshot; both maps are cleared in one go afterwards.
        for (Ersatz e : List.copyOf(aktiv.values())) {
            synchronized (e) {
                // A stand-in that was already killed keeps its verdict.
                if (e.zustand == Zustand.AKTIV) {
                    e.zustand = Zustand.UEBERLEBT;
                    beendet++;
                }
            }
            stoppeUhr(e);
            LivingEntity mob = e.mob;
            // Entities are not removed directly on Folia.
            if (mob != null && !Scheduler.folia()) {
                try {
                    mob.remove();
                } catch (RuntimeException ignored) {
                }
            }
        }
        aktiv.clear();
        nachMob.clear();
        if (beendet > 0) {
            plugin.getLogger().info(beendet + " logout stand-in(s) ended by the shutdown - their players keep everything.");
        }
        if (datei != null) {
            speichere();
        }
    }

    // --- Entstehen --------------------------------------------------------

    /**
     * Places a stand-in for a player who logs out while in combat.
     *
     * @param angreifer the attacker
     * @return whether a stand-in now stands in for the player
     */
    boolean hinterlasse(Player player, UUID angreifer) {
        if (!an || marke == null || player.isDead() || player.getHealth() <= 0) {
            return false;
        }
        Location ort = player.getLocation();
        World welt = ort.getWorld();
        if (welt == null) {
            return false;
        }
        EntityType typ = art;
        // Hostile mobs do not stay on peaceful difficulty; a villager stands in.
        if (welt.getDifficulty() == Difficulty.PEACEFUL && Enemy.class.isAssignableFrom(typ.getEntityClass())) {
            typ = EntityType.VILLAGER;
        }

        // Current health, capped at the maximum.
        double maxLeben = maxLeben(player);
        double leben = Math.min(player.getHealth(), maxLeben);

        // Experience to drop: seven per level, at most 100.
        int erfahrung = Math.min(player.getLevel() * 7, 100);

        Ersatz ersatz = new Ersatz(player.getUniqueId(), player.getName(), angreifer,
                beute(player), erfahrung, System.currentTimeMillis() + dauerMs);
        // The first name shows the full duration, 30000 ms giving "30".
        String anzeigeName = name(ersatz, dauerMs);
        // Head and armour copies are made here because the callback runs during the spawn call.
        ItemStack kopfStueck = kopf(player);
        // Copies of the worn armour, for display only.
        ItemStack brustStueck = kopie(player.getInventory().getChestplate());
        ItemStack beinStueck = kopie(player.getInventory().getLeggings());
        ItemStack stiefelStueck = kopie(player.getInventory().getBoots());

        LivingEntity mob;
        try {
            // Configured inside the spawn callback, before the mob enters the world.
            mob = (LivingEntity) spawne(welt, ort, typ.getEntityClass(), entity
                    -> richteEin((LivingEntity) entity, ersatz, anzeigeName, maxLeben, leben,
                            kopfStueck, brustStueck, beinStueck, stiefelStueck));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not place a logout stand-in for " + player.getName() + ": " + e);
            return false;
        }
        // Null or an invalid entity both count as a failed spawn; the caller falls back to
        // kill-on-logout.
        if (mob == null || !mob.isValid()) {
            // The spawn was cancelled or the mob is already gone.
            plugin.getLogger().warning("Another plugin cancelled the logout stand-in for " + player.getName()
                    + " - kill-on-logout decides instead.");
            if (mob != null) {
                mob.remove();
            }
            return false;
        }
        ersatz.mob = mob;
        ersatz.mobId = mob.getUniqueId();
        ersatz.letzterName = anzeigeName;
        // Registered before the timer starts.
        nachMob.put(ersatz.mobId, ersatz);
        aktiv.put(ersatz.besitzer, ersatz);

        try {
            // On Folia this can throw when the mob is already retired; both maps are rolled back
            // below.
            starteUhr(ersatz, mob);
        } catch (RuntimeException e) {
            // Without a countdown the stand-in would never end; undo the spawn.
            aufraeumen(ersatz);
            mob.remove();
            plugin.getLogger().warning("Logout stand-in for " + player.getName() + " could not be timed ("
                    + e + ") - kill-on-logout decides instead.");
            return false;
        }

        plugin.getLogger().info("Logout stand-in for " + player.getName() + " (" + typ.name() + ", "
                + String.format(Locale.ROOT, "%.1f", leben) + " HP, " + ersatz.beute.length + " stacks) at "
                + welt.getName() + " " + ort.getBlockX() + "," + ort.getBlockY() + "," + ort.getBlockZ()
                + " for " + (dauerMs / 1000) + "s.");
        return true;
    }

    /**
     * The stand-in's fixed configuration, applied inside the spawn callback.
     */
    private void richteEin(LivingEntity mob, Ersatz ersatz, String anzeigeName, double maxLeben,
            double leben, ItemStack kopfStueck, ItemStack brustStueck, ItemStack beinStueck,
            ItemStack stiefelStueck) {
        // Not saved with the chunk; recognised by its tag.
        mob.setPersistent(false);
        // The owner id is stored, but markiert only checks that the key is present.
        mob.getPersistentDataContainer().set(marke, PersistentDataType.STRING, ersatz.besitzer.toString());
        mob.setCustomName(anzeigeName);
        mob.setCustomNameVisible(true);
        mob.setAI(false);
        mob.setCollidable(false);
        mob.setSilent(true);
        mob.setCanPickupItems(false);
        // Keeps natural despawning from ending the countdown early.
        mob.setRemoveWhenFarAway(false);
        if (mob instanceof Ageable ageable) {
            ageable.setAdult();
        }

        // The player's maximum and current health; no zombie reinforcements.
        setzeBasis(mob, MAX_LEBEN, maxLeben);
        setzeBasis(mob, VERSTAERKUNG, 0.0);
        AttributeInstance mobLeben = MAX_LEBEN == null ? null : mob.getAttribute(MAX_LEBEN);
        // At least 0.5 so the mob never spawns dead; 25 health against a maximum of 20 gives 20.
        mob.setHealth(Math.max(0.5, Math.min(leben, mobLeben == null ? 20.0 : mobLeben.getValue())));

        EntityEquipment eq = mob.getEquipment();
        if (eq != null) {
            eq.clear();
            // The player's own head, so the stand-in reads as them.
            eq.setHelmet(kopfStueck);
            eq.setChestplate(brustStueck);
            eq.setLeggings(beinStueck);
            eq.setBoots(stiefelStueck);

            // Worn gear never drops; the captured inventory does.
            eq.setHelmetDropChance(0f);
            eq.setChestplateDropChance(0f);
            eq.setLeggingsDropChance(0f);
            eq.setBootsDropChance(0f);
            eq.setItemInMainHandDropChance(0f);
            eq.setItemInOffHandDropChance(0f);
        }
    }

    private static <T extends Entity> T spawne(World welt, Location ort, Class<T> klasse, Consumer<Entity> konfigurieren) {
        // randomizeData false leaves the mob unrandomised; the callback runs before the mob is
        // added to the world, so no event sees it unconfigured.
        return welt.spawn(ort, klasse, false, konfigurieren::accept);
    }

    // --- Countdown --------------------------------------------------------

    /**
     * Runs {@link #runde} every 10 ticks: through the plugin scheduler, or on
     * Folia on the mob's own scheduler, whose retired callback reports the mob
     * as gone.
     */
    private void starteUhr(Ersatz ersatz, LivingEntity mob) {
        if (!Scheduler.folia()) {
            // Every 10 ticks, twice a second at 20 ticks per second, after a first wait of 10
            // ticks.
            ersatz.uhr = Scheduler.timer(plugin, () -> runde(ersatz), 10L, 10L);
            return;
        }
        // The entity scheduler is reached by reflection.
        try {
            Object planer = mob.getClass().getMethod("getScheduler").invoke(mob);
            Method ausfuehren = planer.getClass().getMethod("runAtFixedRate",
                    Plugin.class, Consumer.class, Runnable.class, long.class, long.class);
            // The scheduler's runtime class need not be public; without this the reflective call
            // can fail even though the method is public.
            ausfuehren.setAccessible(true);
            // The scheduled-task argument passed to each run is not needed.
            Consumer<Object> runde = ignoriert -> runde(ersatz);
            Runnable weg = () -> verschwunden(ersatz, "removed from the world");
            ersatz.foliaUhr = ausfuehren.invoke(planer, plugin, runde, weg, 10L, 10L);
        } catch (ReflectiveOperationException e) {
            // The caller undoes the spawn and falls back to kill-on-logout.
            throw new IllegalStateException("Folia entity scheduler not reachable", e);
        }
        // runAtFixedRate returns null when the entity is already retired, in which case no
        // countdown would ever run.
        if (ersatz.foliaUhr == null) {
            throw new IllegalStateException("entity already gone");
        }
    }

    private void stoppeUhr(Ersatz ersatz) {
        Scheduler.Task uhr = ersatz.uhr;
        // The field is cleared before cancelling, so later calls from runde, aufraeumen or stop
        // find nothing left to cancel.
        ersatz.uhr = null;
        if (uhr != null) {
            uhr.cancel();
        }
        Object foliaUhr = ersatz.foliaUhr;
        ersatz.foliaUhr = null;
        if (foliaUhr != null) {
            try {
                Method absagen = foliaUhr.getClass().getMethod("cancel");
                absagen.setAccessible(true);
                absagen.invoke(foliaUhr);
            } catch (ReflectiveOperationException e) {
                plugin.getLogger().warning("Logout stand-in timer could not be stopped: " + e);
            }
        }
    }

    /**
     * Runs on the timer's thread; it reads the state under the lock and leaves every state change
     * to the transition methods.
     */
    private void runde(Ersatz ersatz) {
        Zustand zustand;
        synchronized (ersatz) {
            zustand = ersatz.zustand;
        }
        if (zustand != Zustand.AKTIV) {
            // The verdict was already reached elsewhere; stop the timer.
            stoppeUhr(ersatz);
            return;
        }
        LivingEntity mob = ersatz.mob;
        if (mob == null || !mob.isValid()) {
            verschwunden(ersatz, "its chunk was unloaded or another plugin removed it");
            return;
        }
        long verbleibend = ersatz.bis - System.currentTimeMillis();
        if (verbleibend <= 0) {
            ueberlebt(ersatz);
            return;
        }
        String anzeige = name(ersatz, verbleibend);
        // Only touch the name when the shown text changes.
        if (!anzeige.equals(ersatz.letzterName)) {
            mob.setCustomName(anzeige);
            ersatz.letzterName = anzeige;
        }
    }

    /** The stand-in survived the timer. Nothing happens to the player. */
    private void ueberlebt(Ersatz ersatz) {
        // The check and the change happen under one lock, so exactly one verdict is reached.
        synchronized (ersatz) {
            if (ersatz.zustand != Zustand.AKTIV) {
                // The verdict just went another way.
                return;
            }
            ersatz.zustand = Zustand.UEBERLEBT;
        }
        LivingEntity mob = ersatz.mob;
        if (mob != null) {
            mob.remove();
        }
        aufraeumen(ersatz);
        plugin.getLogger().info("Logout stand-in for " + ersatz.name
                + " survived - " + ersatz.name + " keeps everything.");
    }

    /** The stand-in is gone without a kill and without the player being back. */
    private void verschwunden(Ersatz ersatz, String grund) {
        boolean zaehlt;
        synchronized (ersatz) {
            zaehlt = ersatz.zustand == Zustand.AKTIV;
            if (zaehlt) {
                ersatz.zustand = Zustand.WEG;
            }
        }
        // Cleans up even when another verdict came first; the log line is written only for the
        // transition made here.
        aufraeumen(ersatz);
        if (zaehlt) {
            plugin.getLogger().info("Logout stand-in for " + ersatz.name + " is gone (" + grund + ") - "
                    + ersatz.name + " keeps everything.");
        }
    }

    private void aufraeumen(Ersatz ersatz) {
        stoppeUhr(ersatz);
        // remove(key, value): a newer stand-in for the same player stays registered.
        aktiv.remove(ersatz.besitzer, ersatz);
        UUID mobId = ersatz.mobId;
        if (mobId != null) {
            nachMob.remove(mobId, ersatz);
        }
    }

    // --- Tod des Standins ------------------------------------------------

    /**
     * A stand-in died: records the pending death, drops the captured inventory
     * and experience unless the world keeps inventory, and counts kill and death.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMobDeath(EntityDeathEvent event) {
        LivingEntity mob = event.getEntity();
        if (!markiert(mob)) {
            return;
        }
        // Worn gear and the mob's own loot never drop.
        event.getDrops().clear();
        event.setDroppedExp(0);

        Ersatz ersatz = nachMob.get(mob.getUniqueId());
        if (ersatz == null) {
            // Not tracked by this run: nothing to pay out.
            return;
        }
        Player killer = mob.getKiller();
        // keepInventory is read at death time and stored with the penalty, so a later rule change
        // does not alter it.
        boolean behaeltInventar = behaeltInventar(mob.getWorld());

        synchronized (ersatz) {
            if (ersatz.zustand != Zustand.AKTIV) {
                // Exactly one verdict.
                return;
            }
            ersatz.zustand = Zustand.GETOETET;
            // Put inside the same lock that sets GETOETET: a join that finds the state already
            // changed finds this entry in offen too.
            offen.put(ersatz.besitzer, new OffenerTod(ersatz.name,
                    killer == null ? "" : killer.getName(), behaeltInventar, System.currentTimeMillis()));
        }
        // Written before the drops are added, so the penalty is on disk as soon as the verdict
        // stands.
        speichere();

        if (!behaeltInventar) {
            for (ItemStack stueck : ersatz.beute) {
                // Cloned per drop; the captured array itself is never handed out.
                event.getDrops().add(stueck.clone());
            }
            event.setDroppedExp(ersatz.erfahrung);
        }
        // With keepInventory nothing drops and the player keeps their items.

        aufraeumen(ersatz);
        plugin.getLogger().info("Logout stand-in for " + ersatz.name + " was killed"
                + (killer == null ? "" : " by " + killer.getName()) + " - " + ersatz.beute.length
                + " stacks dropped, " + ersatz.name + " dies on the next join.");

        if (killer != null) {
            plugin.broadcast("npc-killed", Map.of("player", ersatz.name, "killer", killer.getName()));
        } else {
            plugin.broadcast("npc-died", Map.of("player", ersatz.name));
        }
        if (plugin.statisticsEnabled()) {
            if (killer != null) {
                plugin.stats().countKill(killer.getUniqueId());
            }
            // The death belongs to the stand-in's owner.
            plugin.stats().countDeath(ersatz.besitzer);
        }

        // Ends the owner's combat tag.
        if (listener != null) {
            listener.release(ersatz.besitzer);
        }
    }

    // --- Tod bei Rückkehr -------------------------------------------------

    /**
     * Settles a pending logout-death or a return at the earliest join priority.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        Ersatz ersatz = aktiv.get(id);
        // The player is back while their stand-in still stands.
        boolean rueckkehr = false;
        if (ersatz != null) {
            synchronized (ersatz) {
                if (ersatz.zustand == Zustand.AKTIV) {
                    ersatz.zustand = Zustand.ZURUECK;
                    rueckkehr = true;
                }
            }
        }

        OffenerTod tod = offen.remove(id);
        if (tod != null) {
            // The entry leaves the file before the penalty runs, so it is paid at most once, even
            // across a restart.
            speichere();
            if (rueckkehr) {
                // The old stand-in goes away.
                entferne(ersatz);
            }
            bestrafe(player, tod);
            return;
        }
        if (rueckkehr) {
            abloesen(player, ersatz);
        }
    }

    /** Clears inventory and experience unless keepInventory applied, then kills the player. */
    private void bestrafe(Player player, OffenerTod tod) {
        if (!tod.behalten()) {
            player.getInventory().clear();
            // The cursor slot is not part of the inventory contents and is cleared separately.
            player.setItemOnCursor(null);
            player.setLevel(0);
            player.setExp(0f);
            player.setTotalExperience(0);
        }
        plugin.getLogger().info(player.getName() + " joined after their logout stand-in was killed"
                + (tod.toeter().isEmpty() ? "" : " by " + tod.toeter())
                + (tod.behalten() ? " (keepInventory: items kept)" : " - inventory and experience cleared") + ".");
        plugin.say(player, "npc-dead-on-join", Map.of(
                "player", player.getName(),
                "killer", tod.toeter().isEmpty() ? "?" : tod.toeter()));

        UUID id = player.getUniqueId();
        // Runs on the player's own thread; the player may have left or died by then.
        Scheduler.atEntity(plugin, player, () -> {
            if (!player.isOnline() || player.isDead()) {
                return;
            }
            // The death message is suppressed in onLoginDeath.
            loginTod.add(id);
            try {
                player.setHealth(0);
            } finally {
                loginTod.remove(id);
            }
        });
    }

    /** Hands the player back their fight and the stand-in's health. */
    private void abloesen(Player player, Ersatz ersatz) {
        // The maps are cleared first, so the mob removed below never counts as gone or killed.
        aufraeumen(ersatz);

        if (listener != null) {
            // Puts the player back into combat with the opponent recorded at logout.
            listener.zurueckImKampf(player, ersatz.gegner);
        }
        plugin.say(player, "npc-back", Map.of("player", player.getName()));
        plugin.getLogger().info(player.getName() + " is back and takes over from their logout stand-in.");

        LivingEntity mob = ersatz.mob;
        if (mob == null) {
            return;
        }
        // Removes the mob on its own thread, then sets the player's health on theirs.
        Runnable zurueckholen = () -> {
            if (!mob.isValid() || mob.isDead()) {
                return;
            }
            // Health is read before removal; the player receives it afterwards on their own
            // thread.
            double leben = mob.getHealth();
            mob.remove();
            Runnable platzieren = () -> {
                if (!player.isOnline() || player.isDead()) {
                    return;
                }
                // At least 0.5 so the hand-over never kills the player, and at most the player's
                // own maximum.
                player.setHealth(Math.max(0.5, Math.min(leben, maxLeben(player))));
            };
            if (hier(player)) {
                platzieren.run();
            } else {
                Scheduler.atEntity(plugin, player, platzieren);
            }
        };
        if (hier(mob)) {
            zurueckholen.run();
        } else {
            Scheduler.atEntity(plugin, mob, zurueckholen);
        }
    }

    /** Removes the stand-in on its own thread. */
    private void entferne(Ersatz ersatz) {
        aufraeumen(ersatz);
        LivingEntity mob = ersatz.mob;
        if (mob == null) {
            return;
        }
        if (hier(mob)) {
            mob.remove();
        } else {
            Scheduler.atEntity(plugin, mob, mob::remove);
        }
    }

    /** No death message for a death caused by {@link #bestrafe}. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLoginDeath(PlayerDeathEvent event) {
        // Only deaths started by bestrafe are in the set.
        if (loginTod.contains(event.getEntity().getUniqueId())) {
            event.setDeathMessage(null);
        }
    }

    // --- Schutz des Standins ----------------------------------------------

    /**
     * Mobs never target a stand-in.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTarget(EntityTargetEvent e) {
        Entity ziel = e.getTarget();
        if (ziel != null && !nachMob.isEmpty() && nachMob.containsKey(ziel.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    // Right-clicks on a stand-in do nothing.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent e) {
        if (!nachMob.isEmpty() && nachMob.containsKey(e.getRightClicked().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    /**
     * Armour-stand style clicks arrive as this event and are cancelled as well.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractAt(PlayerInteractAtEntityEvent e) {
        if (!nachMob.isEmpty() && nachMob.containsKey(e.getRightClicked().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    // --- Weltereignisse ---------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLoad(EntitiesLoadEvent event) {
        if (marke == null) {
            return;
        }
        int entfernt = 0;
        for (Entity e : event.getEntities()) {
            // Stand-ins not tracked by this run are removed as they load.
            if (e instanceof Mob && markiert(e) && !nachMob.containsKey(e.getUniqueId())) {
                e.remove();
                entfernt++;
            }
        }
        if (entfernt > 0) {
            plugin.getLogger().info("Removed " + entfernt + " leftover logout stand-in(s) in "
                    + event.getWorld().getName() + " chunk " + event.getChunk().getX()
                    + "," + event.getChunk().getZ() + ".");
        }
    }

    /**
     * A stand-in whose chunk unloads ends without a verdict; the player keeps
     * everything.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUnload(EntitiesUnloadEvent event) {
        if (nachMob.isEmpty()) {
            return;
        }
        for (Entity e : event.getEntities()) {
            Ersatz ersatz = nachMob.get(e.getUniqueId());
            if (ersatz != null) {
                // The mob is not removed here; it is unloading and, being non-persistent, is not
                // saved with the chunk.
                verschwunden(ersatz, "its chunk was unloaded");
            }
        }
    }

    // --- Datei ------------------------------------------------------------

    private void lade() {
        // Cleared first, so a missing or broken file leaves nothing pending.
        offen.clear();
        if (datei == null || !datei.isFile()) {
            return;
        }
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(datei);
        } catch (IOException | InvalidConfigurationException e) {
            // Move the broken file out of the way so the next save does not
            // overwrite it.
            File kopie = new File(datei.getParentFile(), datei.getName() + ".broken-" + System.currentTimeMillis());
            // If the rename fails the broken file stays in place and the next save replaces it.
            boolean umbenannt = datei.renameTo(kopie);
            plugin.getLogger().severe("Could not read " + datei.getName() + " (" + e.getMessage() + ")"
                    + (umbenannt ? " - moved to " + kopie.getName() + "." : ".")
                    + " Players listed in it will NOT lose their items on the next join.");
            return;
        }
        for (String key : cfg.getKeys(false)) {
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                // Keys that are not player ids are skipped without a message.
                continue;
            }
            ConfigurationSection sektion = cfg.getConfigurationSection(key);
            if (sektion == null) {
                continue;
            }
            offen.put(id, new OffenerTod(
                    sektion.getString("name", "?"),
                    sektion.getString("killer", ""),
                    sektion.getBoolean("keep-inventory", false),
                    sektion.getLong("killed-at", 0L)));
        }
        if (!offen.isEmpty()) {
            plugin.getLogger().info(offen.size() + " player(s) whose logout stand-in was killed will die on their next join.");
        }
    }

    /**
     * Writes the pending-death file, or deletes it when nothing is pending.
     */
    private void speichere() {
        if (datei == null) {
            return;
        }
        synchronized (dateiSperre) {
            try {
                if (offen.isEmpty()) {
                    // No file means nothing pending, which lade reads the same way.
                    Files.deleteIfExists(datei.toPath());
                    return;
                }
                YamlConfiguration cfg = new YamlConfiguration();
                // Sorted by player id, from a snapshot of the map.
                for (Map.Entry<UUID, OffenerTod> alt : new TreeMap<>(offen).entrySet()) {
                    String pfad = alt.getKey().toString();
                    OffenerTod tod = alt.getValue();
                    cfg.set(pfad + ".name", tod.name());
                    cfg.set(pfad + ".killer", tod.toeter());
                    cfg.set(pfad + ".keep-inventory", tod.behalten());
                    cfg.set(pfad + ".killed-at", tod.wann());
                }
                String inhalt = "# SKCombat - players whose logout stand-in was killed.\n"
                        + "# Each one dies and loses inventory and experience on their next join;\n"
                        + "# their items already dropped where the stand-in fell. Removing an entry\n"
                        + "# hands that player a second copy of everything.\n"
                        + cfg.saveToString();

                // Temp file plus move, atomic where supported.
                File dir = datei.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                // The temporary file sits in the same directory, so the move stays on one file
                // system and can be atomic.
                File tmp = new File(dir, datei.getName() + ".tmp");
                Files.writeString(tmp.toPath(), inhalt, StandardCharsets.UTF_8);
                try {
                    Files.move(tmp.toPath(), datei.toPath(),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tmp.toPath(), datei.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().severe("Could not save " + datei.getName() + ": " + e
                        + " - players whose stand-in was killed still lose their items while the server runs, but not after a restart.");
            }
        }
    }

    // --- Helfer -----------------------------------------------------------

    /** Does this entity carry our PDC tag? */
    private boolean markiert(Entity entity) {
        return marke != null && entity.getPersistentDataContainer().has(marke, PersistentDataType.STRING);
    }

    private String name(Ersatz ersatz, long restMs) {
        return Text.chat(Text.apply(nameVorlage,
                Map.of("player", ersatz.name, "seconds", String.valueOf((restMs + 999) / 1000))));
    }

    /** Config name -> spawnable mob, with a safe fallback instead of a broken feature. */
    private EntityType mobArt(String wert) {
        EntityType typ = null;
        if (wert != null) {
            try {
                // Case and surrounding spaces are ignored: " zombie " gives ZOMBIE.
                typ = EntityType.valueOf(wert.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Anything unknown, not spawnable, without an entity class or not a Mob falls back to
        // ZOMBIE with a warning.
        if (typ == null || !typ.isSpawnable() || typ.getEntityClass() == null
                || !Mob.class.isAssignableFrom(typ.getEntityClass())) {
            plugin.getLogger().warning("logout-npc.entity '" + wert
                    + "' is not a mob that can be spawned - using ZOMBIE.");
            return EntityType.ZOMBIE;
        }
        return typ;
    }

    /**
     * Copies of everything in the player's inventory, except items with Curse
     * of Vanishing.
     */
    private static ItemStack[] beute(Player player) {
        List<ItemStack> liste = new ArrayList<>();
        for (ItemStack stueck : player.getInventory().getContents()) {
            // Empty slots, air and stacks of zero items are not captured.
            if (stueck == null || stueck.getType().isAir() || stueck.getAmount() <= 0) {
                continue;
            }
            // These items would vanish on a normal death too, so they do not drop.
            if (stueck.containsEnchantment(Enchantment.VANISHING_CURSE)) {
                continue;
            }
            liste.add(stueck.clone());
        }
        return liste.toArray(new ItemStack[0]);
    }

    /**
     * A player head owned by the player.
     */
    private static ItemStack kopf(Player player) {
        ItemStack kopf = new ItemStack(Material.PLAYER_HEAD);
        try {
            if (kopf.getItemMeta() instanceof SkullMeta meta) {
                meta.setOwningPlayer(player);
                kopf.setItemMeta(meta);
            }
        } catch (RuntimeException ignored) {
            // A skull without owner is only cosmetic.
        }
        return kopf;
    }

    /**
     * A copy of a worn piece, or null for an empty slot.
     */
    private static ItemStack kopie(ItemStack stueck) {
        return stueck == null || stueck.getType().isAir() ? null : stueck.clone();
    }

    /**
     * Whether the world's keepInventory rule is on, falling back to the rule's
     * names as strings when the typed lookup fails.
     */
    private static boolean behaeltInventar(World welt) {
        try {
            return Boolean.TRUE.equals(welt.getGameRuleValue(GameRule.KEEP_INVENTORY));
        } catch (LinkageError | RuntimeException e) {
            // Both spellings of the rule name are tried; any failure counts as off.
            for (String regel : new String[] {"keepInventory", "keep_inventory"}) {
                try {
                    if ("true".equalsIgnoreCase(welt.getGameRuleValue(regel))) {
                        return true;
                    }
                } catch (LinkageError | RuntimeException ignored) {
                }
            }
            return false;
        }
    }

    // Attributes are looked up in the registry by key, trying each name in turn;
    // null when none is found.
    private static final Attribute MAX_LEBEN = attribut("max_health", "generic.max_health");
    private static final Attribute VERSTAERKUNG = attribut("spawn_reinforcements", "zombie.spawn_reinforcements");

    private static Attribute attribut(String... namen) {
        for (String name : namen) {
            try {
                Attribute attribut = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(name));
                if (attribut != null) {
                    return attribut;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    private static void setzeBasis(LivingEntity mob, Attribute attribut, double wert) {
        if (attribut == null) {
            return;
        }
        AttributeInstance instanz = mob.getAttribute(attribut);
        if (instanz != null) {
            instanz.setBaseValue(wert);
        }
    }

    private static double maxLeben(Player player) {
        AttributeInstance leben = MAX_LEBEN == null ? null : player.getAttribute(MAX_LEBEN);
        return leben == null ? 20.0 : leben.getValue();
    }

    /**
     * {@code Bukkit.isOwnedByCurrentRegion}, or null where the server does not
     * have it.
     */
    private static final Method EIGENE_REGION = sucheRegion();

    private static Method sucheRegion() {
        try {
            return Bukkit.class.getMethod("isOwnedByCurrentRegion", Entity.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Whether acting on this entity directly is fine right now: always outside
     * Folia, on Folia only inside the owning region's thread.
     */
    private static boolean hier(Entity entity) {
        if (!Scheduler.folia()) {
            return true;
        }
        // Without the check every action goes through the entity scheduler.
        if (EIGENE_REGION == null) {
            // Without the check, treat the entity as foreign.
            return false;
        }
        try {
            // A static method, hence the null receiver.
            return Boolean.TRUE.equals(EIGENE_REGION.invoke(null, entity));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
