// Stand-in for the server API: Bukkit's scheduler on the main thread; Folia has none.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.Task;

/** Runs tasks on later ticks of the main thread. */
public final class BukkitScheduler {
    /** Runs the task on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    /** Runs the task after the delay in ticks (at least one). */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** Runs the task after the delay, then every period ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (Bukkit.getServer().isFolia()) {
            throw new UnsupportedOperationException("Folia has no Bukkit scheduler");
        }
        return Bukkit.getServer().schedule(new Task(plugin, t -> task.run(), Math.max(1, delay), period, null, null));
    }
}
