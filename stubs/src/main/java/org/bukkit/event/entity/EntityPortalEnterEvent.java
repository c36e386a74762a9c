// Stand-in for the server API: an entity touches a portal block.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Contact with the portal block at the location. */
public class EntityPortalEnterEvent extends Event {
    private final Entity entity;
    private final Location location;

    /** The entity touches the portal at the location. */
    public EntityPortalEnterEvent(Entity entity, Location location) {
        this.entity = entity;
        this.location = location;
    }

    public Entity getEntity() {
        return entity;
    }

    public Location getLocation() {
        return location.clone();
    }
}
