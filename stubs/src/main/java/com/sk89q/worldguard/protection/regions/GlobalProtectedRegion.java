// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

/**
 * The whole-world region (id {@code __global__}): it contains no position itself, but its flags
 * apply where no other region sets them.
 */
public class GlobalProtectedRegion extends ProtectedRegion {
    public GlobalProtectedRegion(String id) {
        super(id);
    }

    @Override
    public boolean contains(BlockVector3 position) {
        return false;
    }
}
