// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    /** Block at chunk-relative x (0-15), world y, chunk-relative z (0-15). */
    Block getBlock(int x, int y, int z);

    Entity[] getEntities();
}
