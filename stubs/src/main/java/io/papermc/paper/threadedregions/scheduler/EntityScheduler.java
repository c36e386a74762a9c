// Stand-in for the server API: Folia's scheduler that follows one entity.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

import standin.Task;

/** Runs tasks on the entity's ticks; when the entity is removed, each task's retired callback runs. */
public final class EntityScheduler {
    private final Entity entity;

    /** The scheduler of the entity. */
    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    /** Runs the task on the next tick; null once the entity is gone. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runAtFixedRate(plugin, task, retired, 1, 0);
    }

    /** Runs the task after the delay; null once the entity is gone. */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
        return runAtFixedRate(plugin, task, retired, delay, 0);
    }

    /** Runs the task after the delay, then every period ticks; null once the entity is gone. */
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
            long delay, long period) {
        if (delay < 1) {
            throw new IllegalArgumentException("Delay must be at least 1 tick");
        }
        if (!entity.isValid()) {
            return null;
        }
        return Bukkit.getServer().schedule(new Task(plugin, task, delay, period, entity, retired));
    }
}
