// Stand-in of the WorldEdit API (not the real plug-in): only what DeathPenalty and the WorldGuard stand-in need.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

/** A Bukkit world seen through WorldEdit; equal to any WorldEdit world of the same name. */
public class BukkitWorld implements World {
    private final org.bukkit.World world;

    public BukkitWorld(org.bukkit.World world) {
        this.world = world;
    }

    public org.bukkit.World getWorld() {
        return world;
    }

    @Override
    public String getName() {
        return world.getName();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof World that && that.getName().equals(getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
