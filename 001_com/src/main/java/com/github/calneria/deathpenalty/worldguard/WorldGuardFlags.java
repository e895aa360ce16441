package com.github.calneria.deathpenalty.worldguard;

import com.sk89q.worldguard.protection.flags.StateFlag;

/**
 * Central place to hold the WorldGuard flag definitions.
 * Only safe to use if the plugin is loaded.
 */
public class WorldGuardFlags {

    /**
     * registerFlags replaces this with the registered or already existing instance.
     */
    public static StateFlag FLAG_DEATH_PENALTY = new StateFlag("death-penalty", true);
}
