// Stand-in for the server API: a task of Bukkit's scheduler.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    /** Stops it from running again. */
    void cancel();
}
