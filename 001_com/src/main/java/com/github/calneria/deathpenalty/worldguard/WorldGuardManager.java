/*
 * Registers a custom WorldGuard state flag and answers two location queries for a player against
 * WorldGuard regions. registerFlags stores either its newly registered flag or an existing
 * same-named StateFlag in WorldGuardFlags, and hasMainFlag tests whatever flag that static field
 * holds when it is called. Both queries catch every Throwable: the flag check then allows, and the
 * region lookup returns null.
 */
package com.github.calneria.deathpenalty.worldguard;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manager responsible for registering WorldGuard flags and
 * performing flag lookups/checks.
 */
public class WorldGuardManager {

    private static WorldGuardManager instance;

    /**
     * Creates the shared instance on first use. Being synchronized, concurrent first calls cannot
     * build two instances.
     */
    public static synchronized WorldGuardManager getInstance() {
        if (instance == null) {
            instance = new WorldGuardManager();
        }
        return instance;
    }

    /**
     * Register the custom WorldGuard flag
     */
    public void registerFlags() {
        try {
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
            // Without a registry nothing is registered, and the static field keeps its earlier
            // flag.
            if (registry == null) return;

            try {
                // The default of true means a location where no region sets the flag counts as
                // allowed.
                StateFlag flag = new StateFlag("death-penalty", true);
                registry.register(flag);
                WorldGuardFlags.FLAG_DEATH_PENALTY = flag;
                DeathPenaltyPlugin.debug("Registered WorldGuard custom flag 'death-penalty' successfully.");
            } catch (FlagConflictException e) {
                // Flag already exists. Let's make sure our lookup works.
                Flag<?> existing = registry.get("death-penalty");
                // A same-named flag is reused only if it is a StateFlag, because testState needs
                // one. Otherwise the static field keeps its earlier value.
                if (existing instanceof StateFlag) {
                    WorldGuardFlags.FLAG_DEATH_PENALTY = (StateFlag) existing;
                    DeathPenaltyPlugin.debug("Attached to existing WorldGuard flag 'death-penalty'.");
                } else {
                    Bukkit.getLogger().severe("[DeathPenalty] Flag conflict: 'death-penalty' already registered but is not a StateFlag!");
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also covers linkage errors when WorldGuard classes are absent.
            // Such failures are only logged at debug level.
            DeathPenaltyPlugin.debug("Could not register WorldGuard flag: " + e.getMessage());
        }
    }

    /**
     * Returns true if the custom flag is allowed at player's location (defaults true when WG missing)
     *
     * @param player Player to test
     * @return allowed
     */
    public boolean hasMainFlag(Player player) {
        if (player == null) return false;
        // Without WorldGuard or a flag, the check allows everywhere. Only a null player gives
        // false.
        if (!WorldGuardUtils.isWorldGuardLoaded()) return true;
        if (WorldGuardFlags.FLAG_DEATH_PENALTY == null) return true;

        try {
            Location loc = BukkitAdapter.adapt(player.getLocation());
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            if (container == null) {
                return true;
            }
            RegionQuery query = container.createQuery();
            // Passing the wrapped player lets WorldGuard apply the flag's region-group settings to
            // that player. Where no region sets the flag, its default of true decides.
            return query.testState(loc, WorldGuardPlugin.inst().wrapPlayer(player), WorldGuardFlags.FLAG_DEATH_PENALTY);
        } catch (Throwable t) {
            DeathPenaltyPlugin.debug("WorldGuard flag evaluation error: " + t.getMessage());
            return true; // Fail-safe allow
        }
    }

    /**
     * Retrieve the region's id at player's location (null if none or error)
     *
     * @param player Player to inspect
     * @return region id or null
     */
    public String getRegionName(Player player) {
        if (player == null) return null;
        if (!WorldGuardUtils.isWorldGuardLoaded()) return null;

        try {
            Location loc = BukkitAdapter.adapt(player.getLocation());
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            if (container == null) return null;
            RegionQuery query = container.createQuery();

            ApplicableRegionSet set = query.getApplicableRegions(loc);
            // When regions overlap, the set's iteration order picks which id is returned. An empty
            // set falls through to null.
            for (ProtectedRegion region : set) {
                // Return first region id we find.
                return region.getId();
            }
        } catch (Throwable t) {
            DeathPenaltyPlugin.debug("WorldGuard getRegionName error: " + t.getMessage());
        }
        return null;
    }
}
