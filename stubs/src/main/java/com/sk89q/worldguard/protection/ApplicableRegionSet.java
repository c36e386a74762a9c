// Stand-in for WorldGuard: the regions covering a point.
package com.sk89q.worldguard.protection;

import java.util.Set;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/** The regions that apply at one point. */
public final class ApplicableRegionSet {
    private final Set<ProtectedRegion> regions;

    /** The given regions. */
    public ApplicableRegionSet(Set<ProtectedRegion> regions) {
        this.regions = regions;
    }

    public Set<ProtectedRegion> getRegions() {
        return regions;
    }
}
