// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

public interface FlagRegistry {
    /**
     * @throws FlagConflictException if a flag of that name exists
     * @throws IllegalStateException once WorldGuard has enabled
     */
    void register(Flag<?> flag);

    /** The flag of that name (case-insensitive), or null. */
    Flag<?> get(String name);
}
