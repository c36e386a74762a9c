package net.beltaza.combat;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Executes the combat-logout death and, if the opponent is online, gives the
 * kill credit to the opponent - via {@code setKiller} if the API has it
 * (looked up once via reflection), otherwise via damage dealt by the opponent.
 */
final class LogoutCredit {
    /**
     * null if the API has no {@code setKiller} - then the damage fallback is used.
     */
    private static final Method SET_KILLER = killerMethod();

    /**
     * Looked up once when the class loads.
     */
    private static Method killerMethod() {
        try {
            return LivingEntity.class.getMethod("setKiller", Player.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Attaches the kill credit to the opponent first, then kills the player.
     */
    static void kill(Player player, UUID opponent, Plugin plugin) {
        Player killer = opponent == null ? null : Bukkit.getPlayer(opponent);
        // No credit for an offline opponent or for the player as their own opponent.
        if (killer != null && killer.isOnline() && !killer.equals(player)) {
            if (SET_KILLER != null) {
                try {
                    SET_KILLER.invoke(player, killer);
                } catch (ReflectiveOperationException e) {
                    plugin.getLogger().warning("Could not restore combat-logout kill credit: " + e);
                }
            } else {
                // reset the damage cooldown so the damage is not ignored
                player.setNoDamageTicks(0);
                // At least the current health, and at least 1. Example: health 0.5 gives 1.0,
                // health 14 gives 14.
                player.damage(Math.max(1.0, player.getHealth()), killer);
            }
        }
        // Make sure the player dies in any case.
        if (!player.isDead() && player.getHealth() > 0) {
            player.setHealth(0);
        }
    }
}
