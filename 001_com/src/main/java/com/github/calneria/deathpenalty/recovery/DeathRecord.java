package com.github.calneria.deathpenalty.recovery;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * One stored death location (a DeathLocationDB row). The player's uuid and name are given by the row
 * but not kept: nothing reads them back from a record.
 */
public class DeathRecord {

    private final String worldName;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final double cost;
    /** Epoch milliseconds. */
    private final long deathTime;

    public DeathRecord(UUID uuid, String playerName, String worldName, double x, double y, double z,
                       float yaw, float pitch, double cost, long deathTime) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.cost = cost;
        this.deathTime = deathTime;
    }

    public String getWorldName() {
        return worldName;
    }

    public double getCost() {
        return cost;
    }

    public long getDeathTime() {
        return deathTime;
    }

    /** True once more than timeoutSeconds have passed since the death; a timeout of 0 or less never expires. */
    public boolean isExpired(int timeoutSeconds) {
        return timeoutSeconds > 0 && System.currentTimeMillis() - deathTime > timeoutSeconds * 1000L;
    }

    /** Null when the world is not loaded. */
    public Location toLocation() {
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }
}
