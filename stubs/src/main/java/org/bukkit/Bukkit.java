// Stand-in for the server API: static access to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server, reached statically. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Sets the running server (server side; a new one replaces the old). */
    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** The online player with the id, or null. */
    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    /** The online player of the name (case ignored), or null. */
    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    /** Every player the server has seen. */
    public static OfflinePlayer[] getOfflinePlayers() {
        return server.getOfflinePlayers();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    /** A new boss bar that nobody sees yet. */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    /** Whether the current thread owns the entity's region: always, as everything runs on one thread. */
    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return true;
    }
}
