// Stand-in for WorldEdit: a location in WorldEdit's own type.
package com.sk89q.worldedit.util;

/** A world name and block coordinates. */
public final class Location {
    private final String world;
    private final int x;
    private final int y;
    private final int z;

    /** A point of the named world. */
    public Location(String world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String world() {
        return world;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }
}
