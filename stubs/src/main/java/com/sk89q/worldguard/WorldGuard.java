// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;

import java.util.Objects;

/** WorldGuard's singleton: the flag registry (usable before the plug-in enables) and the platform. */
public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();

    private final SimpleFlagRegistry flagRegistry = new SimpleFlagRegistry();
    private volatile WorldGuardPlatform platform;

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }

    /** @throws NullPointerException while the WorldGuard plug-in has not enabled */
    public WorldGuardPlatform getPlatform() {
        return Objects.requireNonNull(platform, "WorldGuard is not enabled, unable to access the platform.");
    }

    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = Objects.requireNonNull(platform);
    }
}
