// Stand-in for WorldGuard: a box region with an id.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;

/** A named box of one world. */
public final class ProtectedRegion {
    private final String id;
    private final String world;
    private final int[] min;
    private final int[] max;

    /** A region between two corners, given in any order. */
    public ProtectedRegion(String id, String world, int[] a, int[] b) {
        this.id = id;
        this.world = world;
        this.min = new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2])};
        this.max = new int[]{Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])};
    }

    public String getId() {
        return id;
    }

    /** Whether the point lies inside. */
    public boolean contains(Location l) {
        return l.world().equals(world) && l.x() >= min[0] && l.x() <= max[0] && l.y() >= min[1]
                && l.y() <= max[1] && l.z() >= min[2] && l.z() <= max[2];
    }
}
