// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Sorted only by region id, because this stub's regions carry no priority; WorldGuard orders
 * applicable regions by priority first.
 */
public class RegionResultSet implements ApplicableRegionSet {
    private final List<ProtectedRegion> applicable;

    public RegionResultSet(Collection<ProtectedRegion> applicable) {
        this.applicable = new ArrayList<>(applicable);
        Collections.sort(this.applicable);
    }

    @Override
    public int size() {
        return applicable.size();
    }

    @Override
    public Iterator<ProtectedRegion> iterator() {
        return Collections.unmodifiableList(applicable).iterator();
    }
}
