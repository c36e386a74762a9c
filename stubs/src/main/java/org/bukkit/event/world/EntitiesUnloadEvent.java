// Stand-in for the server API: a chunk's entities unload.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

/** The entities of a chunk that unloads. */
public class EntitiesUnloadEvent extends EntitiesEvent {
    /** The chunk's entities. */
    public EntitiesUnloadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk, entities);
    }
}
