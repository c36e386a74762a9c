// Stand-in for the server API: marks an event handler method.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An event handler with its priority. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    /** When the handler runs. */
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether an event already cancelled skips this handler. */
    boolean ignoreCancelled() default false;
}
