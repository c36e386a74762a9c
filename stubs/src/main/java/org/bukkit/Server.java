// Stand-in for the server API: the server itself: worlds, players, entities, ticks and what it prints.
package org.bukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Task;

/** One server: everything runs on the thread that calls tick() and the console. */
public class Server {
    private final boolean folia;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int nextNumber = 1;
    private boolean stopping;

    /** A server with the three usual worlds, printing to out; it becomes Bukkit's server. */
    public Server(boolean folia, Consumer<String> out) {
        this.folia = folia;
        this.out = out;
        for (String name : new String[]{"world", "world_nether", "world_the_end"}) {
            world(name);
        }
        Bukkit.setServer(this);
    }

    /** Whether it runs as Folia. */
    public boolean isFolia() {
        return folia;
    }

    /** Prints one line of output. */
    public synchronized void print(String line) {
        out.accept(line);
    }

    /** Prints an error's trace. */
    public void printTrace(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        print(trace.toString().stripTrailing());
    }

    /** The text without colour codes. */
    public String plain(String text) {
        return ChatColor.stripColor(text);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Bukkit's scheduler; on Folia each of its methods throws. */
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Folia's global region scheduler. */
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    /** Whether the server is shutting down. */
    public boolean isStopping() {
        return stopping;
    }

    /** The worlds. */
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** The world of that name, made if it does not exist yet. */
    public World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** The players online now. */
    public List<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player p : players.values()) {
            if (p.isOnline()) {
                online.add(p);
            }
        }
        return online;
    }

    /** The online player with the id, or null. */
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The online player of the name, case ignored, or null. */
    public Player getPlayerExact(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.isOnline() ? p : null;
    }

    /** A player seen before, online or not, or null. */
    public Player known(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** Everyone seen, as offline players. */
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().stream().map(this::offline).toArray(OfflinePlayer[]::new);
    }

    /** The player as an offline player: no Player object. */
    public OfflinePlayer offline(Player player) {
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return player.getUniqueId();
            }

            @Override
            public String getName() {
                return player.getName();
            }

            @Override
            public boolean isOnline() {
                return player.isOnline();
            }
        };
    }

    /** The entity with the console number, or null. */
    public Entity entity(int number) {
        return entities.get(number);
    }

    /** The entities that are not players. */
    public List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    /** Puts an entity into its world; non-players get a number and are printed. */
    public void addEntity(Entity entity) {
        boolean player = entity instanceof Player;
        entity.setValid(true, player ? 0 : nextNumber++);
        entity.getWorld().addEntity(entity);
        if (!player) {
            entities.put(entity.getNumber(), entity);
            print(entity.describe() + " spawned");
        }
    }

    /** Takes an entity out of its world; its entity-scheduler tasks retire. */
    public void removeEntity(Entity entity, boolean announce) {
        entity.setValid(false, entity.getNumber());
        entity.getWorld().removeEntity(entity);
        entities.remove(entity.getNumber());
        if (announce) {
            print("#" + entity.getNumber() + " " + entity.getType() + " removed");
        }
        for (Task t : new ArrayList<>(tasks)) {
            if (t.owner() == entity && !t.isCancelled()) {
                t.cancel();
                if (t.retired() != null) {
                    t.retired().run();
                }
            }
        }
    }

    /** Schedules a task; its delay counts from now. */
    public Task schedule(Task task) {
        task.startAt(tick);
        tasks.add(task);
        return task;
    }

    /** Cancels every task of the plugin. */
    public void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> {
            if (t.plugin() == plugin) {
                t.cancel();
            }
        });
    }

    /** One tick: runs the tasks that are due, in order. */
    public void tick() {
        tick++;
        tasks.removeIf(Task::isCancelled);
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) {
            if (t.due() <= tick) {
                due.add(t);
            }
        }
        due.sort(Comparator.comparingLong(Task::due));
        for (Task t : due) {
            if (t.isCancelled()) {
                continue;
            }
            if (!t.repeat()) {
                t.cancel();
            }
            try {
                t.run();
            } catch (Throwable e) {
                print("[SEVERE] A task of " + t.plugin().getName() + " failed");
                printTrace(e);
            }
        }
    }

    /** The player of that name, known from now on (first seen at world 0 64 0). */
    public Player remember(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                n -> new Player(name, new Location(world("world"), 0.5, 64, 0.5)));
    }

    /** A player joins; PlayerJoinEvent fires. */
    public Player join(String name) {
        Player p = remember(name);
        if (!p.isOnline()) {
            p.setOnline(true);
            addEntity(p);
            print(p.getName() + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(p));
        }
        return p;
    }

    /** A player leaves: PlayerQuitEvent while still online, then gone; who hit them last is forgotten. */
    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setKiller(null);
        p.setOnline(false);
        removeEntity(p, false);
        print(p.getName() + " left the game");
    }

    /** Stops: every player quits, plugins are disabled in reverse order. */
    public void stop() {
        stopping = true;
        getOnlinePlayers().forEach(this::quit);
        List<JavaPlugin> loaded = pluginManager.plugins();
        for (int i = loaded.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(loaded.get(i));
        }
        print("Server stopped");
    }

    /** A living entity died: its death event, then what it dropped; players respawn where they fell. */
    public void die(LivingEntity dead) {
        boolean keep = dead.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY);
        Player killer = dead.getKiller();
        EntityDeathEvent event;
        if (dead instanceof Player p) {
            List<ItemStack> drops = keep ? new ArrayList<>() : p.getInventory().stacks();
            event = new PlayerDeathEvent(p, drops, keep ? 0 : Math.min(p.getLevel() * 7, 100),
                    p.getName() + (killer == null ? " died" : " was slain by " + killer.getName()));
        } else {
            List<ItemStack> drops = new ArrayList<>();
            if (dead.getType() == EntityType.ZOMBIE) {
                drops.add(new ItemStack(Material.ROTTEN_FLESH));
            }
            event = new EntityDeathEvent(dead, drops, 5);
        }
        pluginManager.callEvent(event);
        String who = dead instanceof Player ? dead.getName() : "#" + dead.getNumber() + " " + dead.getType();
        print(who + " died" + (killer == null ? "" : ", killed by " + killer.getName()));
        if (event instanceof PlayerDeathEvent pe && pe.getDeathMessage() != null) {
            print("[death message] " + pe.getDeathMessage());
        }
        print("drops: " + event.getDrops() + ", experience: " + event.getDroppedExp());
        if (dead instanceof Player p) {
            if (!keep) {
                p.getInventory().clear();
                p.setLevel(0);
            }
            p.revive();
        } else {
            removeEntity(dead, false);
        }
    }
}
