// Stand-in for the server API: a chunk's coordinates.
package org.bukkit;

/** A 16x16 column of a world. */
public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    /** The chunk at these chunk coordinates. */
    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
