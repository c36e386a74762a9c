package net.beltaza.combat;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Alle Sperren und Uebergaenge. Steuert nichts selbst, sondern meldet nur an Tracker und Anzeige.
 *
 * <p>Schadens-Events laufen auf {@link EventPriority#MONITOR} und ignorieren bereits abgebrochene Events.
 */
final class CombatListener implements Listener {

    private final CombatPlugin plugin;
    private final CombatTracker tracker;

    /**
     * Spieler, die ein Teammitglied per Befehl gleich teleportieren darf — Ablaufzeit als Wert.
     */
    private final Map<UUID, Long> staffMove = new ConcurrentHashMap<>();

    /**
     * Spieler, deren gerade laufender Teleport von einem Teammitglied freigegeben wurde —
     * gesetzt in {@link #onTeleport}, entfernt in {@link #onTeleportDone}.
     */
    static final Set<UUID> STAFF_TELEPORT = ConcurrentHashMap.newKeySet();

    /**
     * Spieler, die gerade wegen Ausloggens im Kampf getoetet werden ({@link LogoutCredit#kill});
     * ihr Tod zaehlt dann als Kampftod.
     */
    private final Set<UUID> ausgeloggtGetoetet = ConcurrentHashMap.newKeySet();

    /** Ein eben angeklicktes Bett oder Seelenanker — gueltig bis {@code bis}. */
    private record Zuendung(UUID welt, int x, int y, int z, long bis) { }

    /** Letzte Zuendung je Spieler, um Block-Explosionen einem Spieler zuzuordnen. */
    private final Map<UUID, Zuendung> zuendungen = new ConcurrentHashMap<>();

    CombatListener(CombatPlugin plugin, CombatTracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    /** Schaden von einem Wesen an diesem Spieler — Nahkampf, Pfeil, Haustier. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only players are tagged as victims; damage to any other entity is ignored.
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = attacker(event.getDamager());
        if (attacker == null) {
            // Kein direkter Angreifer: Verursacher aus der Schadensquelle nehmen.
            attacker = verursacher(event);
        }
        kampf(victim, attacker);
    }

    /**
     * Schaden durch eine Block-Explosion (Bett, Seelenanker) — taggt nur, wenn sich ein
     * Verursacher findet.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDamage(EntityDamageByBlockEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        // Other block damage, such as a cactus, never tags.
        if (event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) {
            Player attacker = verursacher(event);
            if (attacker == null) {
                // Sonst: wer den Block eben in der Naehe gezuendet hat.
                attacker = zuender(event.getDamager());
            }
            kampf(victim, attacker);
        }
    }

    private static Player verursacher(EntityDamageEvent event) {
        return event.getDamageSource().getCausingEntity() instanceof Player player ? player : null;
    }

    /**
     * Der Spieler, der binnen der letzten Sekunde ein Bett oder einen Seelenanker hoechstens
     * zwei Bloecke von {@code block} entfernt angeklickt hat; sonst {@code null}.
     */
    private Player zuender(Block block) {
        if (block == null || zuendungen.isEmpty()) {
            return null;
        }
        long jetzt = System.currentTimeMillis();
        // Expired clicks are dropped first so they cannot match, and the map does not grow without
        // limit.
        zuendungen.values().removeIf(z -> z.bis() < jetzt);
        UUID welt = block.getWorld().getUID();
        for (Map.Entry<UUID, Zuendung> eintrag : zuendungen.entrySet()) {
            Zuendung zuendung = eintrag.getValue();
            int dx = zuendung.x() - block.getX();
            int dy = zuendung.y() - block.getY();
            int dz = zuendung.z() - block.getZ();
            // A squared distance of at most 4 means within two blocks: (2,0,0) gives 4 and
            // matches, (2,1,0) gives 5 and does not. If several players match, the first one in
            // map order wins.
            if (zuendung.welt().equals(welt) && dx * dx + dy * dy + dz * dz <= 4) {
                // An offline clicker yields null, so nobody is tagged.
                return Bukkit.getPlayer(eintrag.getKey());
            }
        }
        return null;
    }

    /** Merkt sich, wer eben ein Bett oder einen Seelenanker benutzt hat. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onZuenden(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || block == null
                || event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        Material material = block.getType();
        if (material != Material.RESPAWN_ANCHOR && !Tag.BEDS.isTagged(material)) {
            return;
        }
        zuendungen.put(event.getPlayer().getUniqueId(), new Zuendung(
                block.getWorld().getUID(), block.getX(), block.getY(), block.getZ(),
                System.currentTimeMillis() + 1_000L));
    }

    private void kampf(Player victim, Player attacker) {
        if (attacker == null || attacker.equals(victim)) {
            // Kein fremder Spieler als Verursacher: kein Tag.
            return;
        }
        // A safe world on either side prevents tagging for both players.
        if (plugin.isSafeWorld(victim) || plugin.isSafeWorld(attacker)) {
            return;
        }
        // Getaggt wird nur, wenn BEIDE an einem Kampfort stehen.
        if (!hierWirdGekaempft(victim.getLocation()) || !hierWirdGekaempft(attacker.getLocation())) {
            return;
        }
        // Both sides are tagged, but bypass is checked per player, so only one of them may end up
        // tagged.
        tag(victim, attacker);
        tag(attacker, victim);
    }

    /**
     * Ist {@code location} ein Ort, an dem gekaempft werden darf? In einer No-Combat-Zone ⇒ nein.
     * Gibt es Combat-Only-Zonen, gelten nur diese als Kampfort.
     */
    private boolean hierWirdGekaempft(Location location) {
        if (plugin.noCombatZones().contains(location)) {
            return false;
        }
        return !plugin.combatOnlyZones().any() || plugin.combatOnlyZones().contains(location);
    }

    private void tag(Player player, Player opponent) {
        if (player.hasPermission("skcombat.bypass")) {
            return;
        }
        // Grounding and the Folia watch run on every hit; the message, sound and display only run
        // when tag reports a new tag.
        boolean neu = tracker.tag(player, opponent, plugin.durationMillis());
        if (plugin.foliaGuard() != null) {
            plugin.foliaGuard().beobachte(player);
        }
        plugin.flightBlock().ground(player);
        if (!neu) {
            return;
        }
        plugin.say(player, "entered",
                Map.of("player", opponent.getName(), "seconds", String.valueOf(plugin.durationMillis() / 1000L)));
        plugin.sounds().play(player, "entered");
        plugin.display().start(player);
    }

    /** Von wem ein Treffer kommt — auch hinter Geschossen und Haustieren. */
    private Player attacker(Entity damager) {
        if (damager instanceof Player direct) {
            return direct;
        }
        if (damager instanceof Projectile projectile) {
            // A shooter that is not a player, such as a dispenser or a mob, gives no attacker.
            return projectile.getShooter() instanceof Player shooter ? shooter : null;
        }
        if (plugin.tagThroughPets() && damager instanceof Tameable pet && pet.isTamed()) {
            // An owner who is offline is not a Player, so their pet tags nobody.
            return pet.getOwner() instanceof Player owner ? owner : null;
        }
        return null;
    }

    /** Sperrt Befehle im Kampf — ein Namensraum wie {@code minecraft:} wird dafuer abgeschnitten. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!tracker.inCombat(player) || player.hasPermission("skcombat.bypass-commands")) {
            return;
        }
        // "/MINECRAFT:TP a" becomes "minecraft:tp" here and "tp" after the namespace is cut off.
        String first = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        int colon = first.indexOf(':');
        if (colon >= 0) {
            first = first.substring(colon + 1);
        }
        if (!plugin.isBlockedCommand(first)) {
            return;
        }
        event.setCancelled(true);
        plugin.deny(player, "command-blocked",
                Map.of("command", first, "seconds", String.valueOf(tracker.remainingSeconds(player))));
    }

    /** Sperrt das Benutzen blockierter Items per Rechtsklick im Kampf. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onItem(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // Schon anderswo gesperrt: nichts zu tun.
        if (event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }
        Player player = event.getPlayer();
        if (!tracker.inCombat(player) || player.hasPermission("skcombat.bypass-commands")) {
            return;
        }
        if (!plugin.isBlockedItem(item.getType())) {
            return;
        }
        event.setCancelled(true);
        plugin.deny(player, "item-blocked", Map.of(
                "item", lesbar(item.getType()),
                "seconds", String.valueOf(tracker.remainingSeconds(player))));
    }

    /** Wort-Anfaenge gross — aus {@code ENDER_PEARL} wird „Ender Pearl“. */
    private String lesbar(Material material) {
        StringBuilder out = new StringBuilder(material.name().length());
        for (String wort : material.name().toLowerCase(Locale.ROOT).split("_")) {
            if (wort.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            // Empty pieces from a double underscore are skipped, so no double space appears.
            out.append(Character.toUpperCase(wort.charAt(0))).append(wort, 1, wort.length());
        }
        return out.toString();
    }

    /** Enderperle geworfen — frischt die Kampfzeit des Werfers auf. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPearl(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof EnderPearl) || !(event.getEntity().getShooter() instanceof Player player)) {
            return;
        }
        refresh(player, plugin.pearlRefreshMillis());
    }

    /** Chorusfrucht gegessen — frischt die Kampfzeit auf. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChorus(PlayerItemConsumeEvent event) {
        if (event.getItem().getType() != Material.CHORUS_FRUIT) {
            return;
        }
        refresh(event.getPlayer(), plugin.chorusRefreshMillis());
    }

    /** Frischt die Kampfzeit um {@code millis} auf und zeichnet die Anzeige neu. */
    private void refresh(Player player, long millis) {
        if (millis <= 0L || !tracker.refresh(player.getUniqueId(), millis)) {
            return; // 0 = deaktiviert; sonst nichts aufgefrischt.
        }
        plugin.display().zeichneJetzt(player);
    }

    /** Merkt sich Spieler im Kampf, die in einem Befehl eines Teammitglieds genannt werden. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStaffCommand(PlayerCommandPreprocessEvent event) {
        Player actor = event.getPlayer();
        if (!actor.hasPermission("skcombat.teleport-others")) {
            return;
        }
        // args[0] is the command itself; every later word is matched against exact online names,
        // so "/tp a b" marks both a and b if they are in combat.
        String[] args = event.getMessage().split(" ");
        // A named player may be teleported by staff within the next 2000 ms.
        long bis = System.currentTimeMillis() + 2000L;
        for (int i = 1; i < args.length; i++) {
            Player target = Bukkit.getPlayerExact(args[i]);
            if (target != null && !target.equals(actor) && tracker.inCombat(target)) {
                staffMove.put(target.getUniqueId(), bis);
            }
        }
    }

    /** Sperrt gesperrte Teleport-Arten im Kampf. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (!tracker.inCombat(player) || player.hasPermission("skcombat.bypass-commands")) {
            return;
        }
        if (!plugin.isBlockedTeleport(event.getCause())) {
            return;
        }
        // A staff entry is only consumed here, on a teleport that would otherwise be blocked.
        if (staffDarf(player.getUniqueId())) {
            // Von einem Teammitglied veranlasst: durchlassen und markieren.
            STAFF_TELEPORT.add(player.getUniqueId());
            return;
        }
        // The reset marker is consumed by this one teleport.
        if (SafeZoneGuard.RUECKSETZUNG.remove(player.getUniqueId())) {
            // Ruecksetzung durch die Zonenwache: nicht abbrechen.
            return;
        }
        event.setCancelled(true);
        plugin.deny(player, "teleport-blocked",
                Map.of("seconds", String.valueOf(tracker.remainingSeconds(player))));
    }

    /** Wurde der Spieler eben von einem Teammitglied fuer einen Teleport genannt? Verbraucht den Eintrag. */
    boolean staffDarf(UUID player) {
        Long bis = staffMove.remove(player);
        // Each entry allows at most one teleport; an expired entry is removed as well.
        return bis != null && bis >= System.currentTimeMillis();
    }

    /** Der Teleport ist entschieden — Marker weg und das Ziel an die Folia-Wache melden. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onTeleportDone(PlayerTeleportEvent event) {
        // MONITOR without ignoreCancelled runs after every handler, even on cancelled teleports,
        // so the marker never outlives the teleport.
        STAFF_TELEPORT.remove(event.getPlayer().getUniqueId());
        SafeZoneGuard.RUECKSETZUNG.remove(event.getPlayer().getUniqueId());
        if (plugin.foliaGuard() != null && !event.isCancelled()) {
            plugin.foliaGuard().erwarte(event.getPlayer(), event.getTo());
        }
    }

    /** Tod beendet den Kampf-Tag und zaehlt die Statistik. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // The second check is needed because onQuit has already cleared the tag before the logout
        // kill happens.
        boolean wasInCombat = tracker.inCombat(victim) || ausgeloggtGetoetet.contains(victim.getUniqueId()); // inkl. Tod durch Ausloggen
        Player killer = victim.getKiller();
        boolean hasKiller = killer != null && !killer.equals(victim);

        if (plugin.statisticsEnabled()) {
            // A kill by another player always counts for both sides; a death without a killer
            // counts only when the victim was in combat.
            if (hasKiller) {
                plugin.stats().countKill(killer.getUniqueId());
                plugin.stats().countDeath(victim.getUniqueId());
            } else if (wasInCombat) {
                plugin.stats().countDeath(victim.getUniqueId());
            }
        }

        // Released after counting, because the counting above reads inCombat.
        release(victim.getUniqueId());
    }

    /**
     * Befreit vom Kampf-Tag — mit {@code releaseOnKill} auch alle Gegner des Spielers.
     */
    void release(UUID victim) {
        tracker.clear(victim);
        plugin.display().end(victim);
        if (!plugin.releaseOnKill()) {
            return;
        }
        for (UUID other : tracker.clearOpponentsOf(victim)) {
            plugin.display().end(other);
        }
    }

    /**
     * Taggt einen Spieler erneut, ohne Meldung — gegen {@code opponent}, falls dieser online ist.
     */
    void zurueckImKampf(Player player, UUID opponent) {
        if (player.hasPermission("skcombat.bypass")) {
            return;
        }
        // An opponent who is null or offline leaves foe as null.
        Player foe = opponent == null ? null : Bukkit.getPlayer(opponent);
        boolean neu = tracker.tag(player, foe, plugin.durationMillis());
        if (plugin.foliaGuard() != null) {
            plugin.foliaGuard().beobachte(player);
        }
        plugin.flightBlock().ground(player);
        if (neu) {
            plugin.display().start(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        zuendungen.remove(id);
        // Not in combat, so the display and tracker data are dropped without a logout count.
        if (!tracker.inCombat(player)) {
            plugin.display().forget(id);
            tracker.forget(id);
            return;
        }

        // Read before the tag is cleared below.
        UUID opponent = tracker.opponentId(player);
        // During shutdown there is no logout count, no NPC and no kill.
        boolean serverStop = plugin.serverStopping();
        tracker.clear(id);
        plugin.display().forget(id);
        // The logout is counted even for players with bypass-logout.
        if (!serverStop && plugin.statisticsEnabled()) {
            plugin.stats().countLogout(id);
        }

        if (serverStop || player.hasPermission("skcombat.bypass-logout")) {
            tracker.forget(id);
            return;
        }

        // A logout NPC takes priority over kill-on-logout; the announcement is sent only once
        // either way.
        if (plugin.logoutNpc().hinterlasse(player, opponent)) {
            // Ein Logout-NPC bleibt an Stelle des Spielers zurueck.
            plugin.broadcast("logout-announce", Map.of("player", player.getName()));
            tracker.forget(id);
            return;
        }

        if (!plugin.killOnLogout()) {
            tracker.forget(id);
            return;
        }

        plugin.broadcast("logout-announce", Map.of("player", player.getName()));
        release(id);
        // Set after release has cleared the tag, so onDeath still counts the death as a combat
        // death; finally removes the entry even if the kill throws.
        ausgeloggtGetoetet.add(id); // damit onDeath den Tod als Kampftod zaehlt
        try {
            LogoutCredit.kill(player, opponent, plugin);
        } finally {
            ausgeloggtGetoetet.remove(id);
        }
        // The tracker data is dropped on every path that ends the quit handling.
        tracker.forget(id);
    }

}
