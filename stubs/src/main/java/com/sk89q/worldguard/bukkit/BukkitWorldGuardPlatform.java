// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The platform WorldGuard runs on here: regions kept in memory. */
public class BukkitWorldGuardPlatform implements WorldGuardPlatform {
    private final RegionContainer regionContainer = new RegionContainer() {
    };

    @Override
    public RegionContainer getRegionContainer() {
        return regionContainer;
    }
}
