// Stand-in for the server API: a task of Folia's schedulers.
package io.papermc.paper.threadedregions.scheduler;

/** A scheduled task. */
public interface ScheduledTask {
    /** Stops it from running again. */
    void cancel();
}
