// Stand-in for the server API: Folia's global region scheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.Task;

/** Runs tasks on the global region's ticks. */
public final class GlobalRegionScheduler {
    /** Runs the task after the delay (at least one tick). */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) {
        return runAtFixedRate(plugin, task, delay, 0);
    }

    /** Runs the task after the delay, then every period ticks. */
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        if (delay < 1) {
            throw new IllegalArgumentException("Delay must be at least 1 tick");
        }
        return Bukkit.getServer().schedule(new Task(plugin, task, delay, period, null, null));
    }
}
