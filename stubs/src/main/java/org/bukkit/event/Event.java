// Stand-in for the server API: the base of all events.
package org.bukkit.event;

/** Something that happened; listeners of its exact class are called. */
public abstract class Event {
    /** A listener's verdict on part of an event. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    /** The event's class name. */
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
