// Stand-in for the server API: shared state of cancellable events.
package org.bukkit.event;

/** An event with a cancelled flag. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
