// Stand-in for the server API: one scheduled task of any of the server's schedulers.
package standin;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A task due at a tick, maybe repeating, maybe tied to an entity whose removal retires it. */
public final class Task implements BukkitTask, ScheduledTask {
    private final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    private final long delay;
    private final long period;
    private final Entity owner;
    private final Runnable retired;
    private long due;
    private boolean cancelled;

    /** A task first due delay ticks after it is scheduled, then every period ticks (0: once). */
    public Task(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, Entity owner,
            Runnable retired) {
        this.plugin = plugin;
        this.body = body;
        this.delay = delay;
        this.period = period;
        this.owner = owner;
        this.retired = retired;
    }

    /** Sets the first due tick. */
    public void startAt(long tick) {
        due = tick + delay;
    }

    /** Runs the body once and plans the next run. */
    public void run() {
        due += period;
        body.accept(this);
    }

    public long due() {
        return due;
    }

    public boolean repeat() {
        return period > 0;
    }

    public Plugin plugin() {
        return plugin;
    }

    public Entity owner() {
        return owner;
    }

    public Runnable retired() {
        return retired;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
