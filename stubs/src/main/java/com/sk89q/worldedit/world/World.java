// Stand-in of the WorldEdit API (not the real plug-in): only what DeathPenalty and the WorldGuard stand-in need.
package com.sk89q.worldedit.world;

/** A world as WorldEdit/WorldGuard see it. */
public interface World {
    String getName();
}
