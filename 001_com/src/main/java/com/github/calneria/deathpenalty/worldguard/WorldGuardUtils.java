package com.github.calneria.deathpenalty.worldguard;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Touches no WorldGuard class, so it is safe to call when WorldGuard is not installed.
 */
public final class WorldGuardUtils {

    private WorldGuardUtils() {
    }

    public static boolean isWorldGuardLoaded() {
        Plugin worldGuard = Bukkit.getPluginManager().getPlugin("WorldGuard");
        return worldGuard != null && worldGuard.isEnabled();
    }
}
