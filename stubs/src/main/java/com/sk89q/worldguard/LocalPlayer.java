// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard;

import java.util.UUID;

/** A player as WorldGuard sees it. */
public interface LocalPlayer {
    String getName();

    UUID getUniqueId();
}
