// Stand-in for the server API: events about the entities of a chunk.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** The entities of a chunk that loads or unloads. */
public abstract class EntitiesEvent extends Event {
    private final Chunk chunk;
    private final List<Entity> entities;

    /** The chunk's entities. */
    protected EntitiesEvent(Chunk chunk, List<Entity> entities) {
        this.chunk = chunk;
        this.entities = entities;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public World getWorld() {
        return chunk.getWorld();
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
