// Stand-in for the server API: one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block of a world; its type is read from the world each time. */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    /** The block at these coordinates. */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** The block's corner as a location. */
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** The material placed here; AIR unless set. */
    public Material getType() {
        return world.getType(x, y, z);
    }

    /** Whether entities walk through it. */
    public boolean isPassable() {
        return getType().isPassable();
    }

    /** The block's current data. */
    public BlockData getBlockData() {
        return getType().createBlockData();
    }
}
