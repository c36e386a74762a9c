// Stand-in for the server API: events that can be called off.
package org.bukkit.event;

/** An event a listener can cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
