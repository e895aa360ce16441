// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * WorldGuard's plug-in (built into the stand-in server). Enabling installs a fresh platform (no
 * regions) and closes flag registration; disabling reopens it, so a new server in the same JVM
 * starts clean.
 */
public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin inst;

    public WorldGuardPlugin() {
        inst = this;
    }

    public static WorldGuardPlugin inst() {
        return inst;
    }

    @Override
    public void onEnable() {
        WorldGuard.getInstance().setPlatform(new BukkitWorldGuardPlatform());
        ((SimpleFlagRegistry) WorldGuard.getInstance().getFlagRegistry()).setInitialized(true);
    }

    @Override
    public void onDisable() {
        ((SimpleFlagRegistry) WorldGuard.getInstance().getFlagRegistry()).setInitialized(false);
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new BukkitPlayer(player);
    }
}
