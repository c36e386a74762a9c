package net.beltaza.combat;

import java.util.Map;

import net.beltaza.combat.lib.platform.Scheduler;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleFlightEvent;

/**
 * Blocks flying while a player is combat-tagged: cancels starting to fly and
 * can take a flying player down on the player's own entity thread.
 */
final class FlightBlock implements Listener {
    private final CombatPlugin plugin;
    private final CombatTracker tracker;

    FlightBlock(CombatPlugin plugin, CombatTracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    /**
     * Stops the player from flying if the feature is on and the player is in
     * survival/adventure. Runs on the player's entity thread.
     */
    void ground(Player player) {
        // If the feature is off, no task is scheduled at all.
        if (!plugin.disableFlight()) {
            return;
        }
        // By the time this runs the player may have logged out, landed or changed game mode, so
        // everything is checked again here. Combat is not re-checked.
        Scheduler.atEntity(plugin, player, () -> {
            if (player.isOnline() && player.isFlying() && zaehlt(player)) {
                player.setFlying(false);
                plugin.deny(player, "flight-blocked",
                        Map.of("seconds", String.valueOf(tracker.remainingSeconds(player))));
            }
        });
    }

    /**
     * Skips events that another listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onToggle(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        // Only blocking *starts* of flight -- landing stays possible.
        if (!event.isFlying() || !plugin.disableFlight()) {
            return;
        }
        // Creative and spectator players keep their flight even while tagged.
        if (tracker.inCombat(player) && zaehlt(player)) {
            event.setCancelled(true);
            plugin.deny(player, "flight-blocked",
                    Map.of("seconds", String.valueOf(tracker.remainingSeconds(player))));
        }
    }

    /** Only survival and adventure players are affected; creative/spectator keep their flight. */
    private static boolean zaehlt(Player player) {
        GameMode gameMode = player.getGameMode();
        return gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE;
    }
}
