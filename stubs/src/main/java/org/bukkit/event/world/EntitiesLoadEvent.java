// Stand-in for the server API: a chunk's entities load.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

/** The entities of a chunk that loads. */
public class EntitiesLoadEvent extends EntitiesEvent {
    /** The chunk's entities. */
    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk, entities);
    }
}
