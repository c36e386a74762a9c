package net.beltaza.combat.lib.platform;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Teleports that work on every server: asynchronous on Folia, direct elsewhere.
 */
public final class Teleports {

    /** Only static helpers. */
    private Teleports() {
    }

    /**
     * Moves the player to {@code ziel} and hands on whether it worked. On Folia the answer comes
     * later, from the player's thread; a failed call answers {@code false}.
     */
    public static void nach(Plugin plugin, Player player, Location ziel, Consumer<Boolean> fertig) {
        if (!Scheduler.folia()) {
            fertig.accept(player.teleport(ziel));
            return;
        }
        Object antwort;
        try {
            antwort = Scheduler.rufe(player, "teleportAsync", new Class<?>[]{Location.class}, ziel);
        } catch (IllegalStateException e) {
            plugin.getLogger().warning("Folia: teleportAsync failed for " + player.getName() + ": " + e.getCause());
            fertig.accept(false);
            return;
        }
        if (!(antwort instanceof CompletableFuture<?> zukunft)) {
            fertig.accept(false);
            return;
        }
        zukunft.whenComplete((ergebnis, fehler) -> fertig.accept(fehler == null && Boolean.TRUE.equals(ergebnis)));
    }
}
