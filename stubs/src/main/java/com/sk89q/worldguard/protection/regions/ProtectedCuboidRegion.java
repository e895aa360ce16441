// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

/** A box between two corner blocks, both included. */
public class ProtectedCuboidRegion extends ProtectedRegion {
    private final BlockVector3 min;
    private final BlockVector3 max;

    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id);
        this.min = pt1.getMinimum(pt2);
        this.max = pt1.getMaximum(pt2);
    }

    @Override
    public boolean contains(BlockVector3 position) {
        return position.containedWithin(min, max);
    }
}
