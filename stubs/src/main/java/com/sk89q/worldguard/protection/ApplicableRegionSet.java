// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/** The regions that contain a position, highest priority first. */
public interface ApplicableRegionSet extends Iterable<ProtectedRegion> {
    int size();
}
