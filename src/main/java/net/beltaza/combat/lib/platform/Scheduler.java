package net.beltaza.combat.lib.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plans work on the right thread: through the Bukkit scheduler, or on Folia through the global
 * region scheduler and the entity schedulers, which are reached by reflection.
 */
public final class Scheduler {

    /** Whether this server is Folia; looked up once when the class loads. */
    private static final boolean FOLIA = erkenneFolia();

    /** A planned task that can be called off. */
    public interface Task {

        /** Calls the task off; a run already under way finishes. */
        void cancel();
    }

    /** Only static helpers. */
    private Scheduler() {
    }

    /** Whether Folia's regionised server class is present. */
    private static boolean erkenneFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** True on a Folia server. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs {@code task} once after {@code delayTicks} ticks; on Folia on the global region thread. */
    public static Task later(Plugin plugin, Runnable task, long delayTicks) {
        if (!FOLIA) {
            BukkitTask planned = Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
            return planned::cancel;
        }
        Consumer<Object> lauf = ignoriert -> task.run();
        return foliaTask(rufe(globalScheduler(), "runDelayed",
                new Class<?>[]{Plugin.class, Consumer.class, long.class},
                plugin, lauf, Math.max(1L, delayTicks)));
    }

    /** Runs {@code task} after {@code delay} ticks and then every {@code period} ticks. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (!FOLIA) {
            BukkitTask planned = Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
            return planned::cancel;
        }
        Consumer<Object> lauf = ignoriert -> task.run();
        return foliaTask(rufe(globalScheduler(), "runAtFixedRate",
                new Class<?>[]{Plugin.class, Consumer.class, long.class, long.class},
                plugin, lauf, Math.max(1L, delay), Math.max(1L, period)));
    }

    /**
     * Runs {@code task} on a later tick on the thread that owns {@code entity}, never inline.
     * On Folia nothing runs if the entity is already gone.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        Consumer<Object> lauf = ignoriert -> task.run();
        Object planer = rufe(entity, "getScheduler", new Class<?>[0]);
        rufe(planer, "run", new Class<?>[]{Plugin.class, Consumer.class, Runnable.class}, plugin, lauf, null);
    }

    /** Folia's global region scheduler of this server. */
    private static Object globalScheduler() {
        return rufe(Bukkit.getServer(), "getGlobalRegionScheduler", new Class<?>[0]);
    }

    /** Wraps a Folia task object; cancelling calls its {@code cancel} by reflection. */
    private static Task foliaTask(Object task) {
        return () -> {
            if (task != null) {
                rufe(task, "cancel", new Class<?>[0]);
            }
        };
    }

    /**
     * Calls the public method {@code name} on the runtime class of {@code target}.
     *
     * @throws IllegalStateException if the method cannot be found or called
     */
    static Object rufe(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = target.getClass().getMethod(name, types);
            // The runtime class need not be public.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Folia: " + name + " not reachable on " + target.getClass().getName(), e);
        }
    }
}
