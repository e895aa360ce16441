// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.RegionResultSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.ArrayList;
import java.util.List;

/** Answers what regions and flag values apply at a location. */
public class RegionQuery {
    private final RegionContainer container;

    public RegionQuery(RegionContainer container) {
        this.container = container;
    }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        if (location.getExtent() == null) {
            return new RegionResultSet(List.of());
        }
        return container.get(location.getExtent()).getApplicableRegions(location.toBlockPoint());
    }

    /** True when the flags combine to ALLOW at the location (any DENY wins). */
    public boolean testState(Location location, LocalPlayer player, StateFlag... flags) {
        return StateFlag.test(queryState(location, player, flags));
    }

    public StateFlag.State queryState(Location location, LocalPlayer player, StateFlag... flags) {
        StateFlag.State[] states = new StateFlag.State[flags.length];
        for (int i = 0; i < flags.length; i++) {
            states[i] = queryValue(location, player, flags[i]);
        }
        return StateFlag.combine(states);
    }

    /**
     * The value set by the regions at the location (several resolved by the flag), else the global
     * region's value, else the flag's default.
     */
    public <V> V queryValue(Location location, LocalPlayer player, Flag<V> flag) {
        List<V> values = new ArrayList<>();
        for (ProtectedRegion region : getApplicableRegions(location)) {
            V value = region.getFlag(flag);
            if (value != null) {
                values.add(value);
            }
        }
        if (!values.isEmpty()) {
            return flag.chooseValue(values);
        }
        if (location.getExtent() != null) {
            RegionManager manager = container.get(location.getExtent());
            ProtectedRegion global = manager.getRegion(ProtectedRegion.GLOBAL_REGION);
            V value = global == null ? null : global.getFlag(flag);
            if (value != null) {
                return value;
            }
        }
        return flag.getDefault();
    }
}
