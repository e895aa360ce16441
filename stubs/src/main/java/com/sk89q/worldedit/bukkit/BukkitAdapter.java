// Stand-in of the WorldEdit API (not the real plug-in): only what DeathPenalty and the WorldGuard stand-in need.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

/** Converts Bukkit objects to their WorldEdit forms. */
public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        if (world == null) {
            throw new NullPointerException("world");
        }
        return new BukkitWorld(world);
    }

    public static Location adapt(org.bukkit.Location location) {
        return new Location(adapt(location.getWorld()), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }
}
