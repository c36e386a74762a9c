// Stand-in for WorldGuard: its instance, which here is also its platform, region container and query.
package com.sk89q.worldguard;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/** WorldGuard with the regions the console defined. */
public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private final List<ProtectedRegion> regions = new ArrayList<>();

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    /** The platform: this object. */
    public WorldGuard getPlatform() {
        return this;
    }

    /** The region container: this object. */
    public WorldGuard getRegionContainer() {
        return this;
    }

    /** A region query: this object. */
    public WorldGuard createQuery() {
        return this;
    }

    /** The regions covering the point. */
    public ApplicableRegionSet getApplicableRegions(Location location) {
        Set<ProtectedRegion> found = new LinkedHashSet<>();
        for (ProtectedRegion r : regions) {
            if (r.contains(location)) {
                found.add(r);
            }
        }
        return new ApplicableRegionSet(found);
    }

    /** Defines a region (console), or forgets all with null (a new server starts). */
    public void define(ProtectedRegion region) {
        if (region == null) {
            regions.clear();
        } else {
            regions.add(region);
        }
    }
}
