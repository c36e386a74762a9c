// Stand-in for WorldEdit: turns server locations into WorldEdit's.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

/** Converts server types to WorldEdit types. */
public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    /** The same point as a WorldEdit location. */
    public static Location adapt(org.bukkit.Location l) {
        return new Location(l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }
}
