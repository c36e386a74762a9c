// Stand-in for the server API: the plugins, their listeners and the events fired at them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Loaded plugins and their event handlers. */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler how) {
    }

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Adds a loaded plugin (server side). */
    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    /** The plugin of that name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    /** Every loaded plugin, in load order. */
    public List<JavaPlugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    /** Registers each @EventHandler method of the listener. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler how = m.getAnnotation(EventHandler.class);
            if (how != null && m.getParameterCount() == 1) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, how));
            }
        }
    }

    /** Calls the handlers of the event's exact class, LOWEST to MONITOR; prints a cancelled event. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0] == event.getClass()) {
                matching.add(h);
            }
        }
        matching.sort(Comparator.comparing(h -> h.how().priority()));
        for (Handler h : matching) {
            if (h.how().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().print("[SEVERE] Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getName());
                Bukkit.getServer().printTrace(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // A click in the air counts as cancelled from the start (no block to use): only a denied item is news.
        if (event instanceof Cancellable c && c.isCancelled()
                && !(event instanceof PlayerInteractEvent click && click.useItemInHand() != Event.Result.DENY)) {
            Bukkit.getServer().print("(" + event.getEventName() + " cancelled)");
        }
    }

    /** Enables a plugin; a failure disables it again. */
    public void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            plugin.getLogger().severe("Error occurred while enabling " + plugin.getName());
            Bukkit.getServer().printTrace(t);
            disablePlugin(plugin);
        }
    }

    /** Disables a plugin: onDisable, then its listeners and tasks are dropped. */
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin p) || !p.isEnabled()) {
            return;
        }
        p.getLogger().info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        p.setEnabled(false);
        try {
            p.onDisable();
        } catch (Throwable t) {
            p.getLogger().severe("Error occurred while disabling " + p.getName());
            Bukkit.getServer().printTrace(t);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        Bukkit.getServer().cancelTasks(plugin);
    }

    /** The command of that name that an enabled plugin declares, or null. */
    public PluginCommand command(String name) {
        for (JavaPlugin p : plugins.values()) {
            PluginCommand cmd = p.isEnabled() ? p.getCommand(name) : null;
            if (cmd != null) {
                return cmd;
            }
        }
        return null;
    }

    /** What a player without an explicit setting has: plugin.yml's default for an op or not; else op's alone. */
    public boolean permissionDefault(String permission, boolean op) {
        for (JavaPlugin p : plugins.values()) {
            String def = p.getDescription().permissionDefault(permission);
            if (def != null) {
                return def.equals("true") || def.equals("op") && op || def.equals("not op") && !op;
            }
        }
        return op;
    }
}
