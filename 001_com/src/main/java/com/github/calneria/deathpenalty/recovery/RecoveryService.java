package com.github.calneria.deathpenalty.recovery;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Death recovery: death records, the recovery teleport with its warm-up, and the death compass.
 * Loaded by RecoveryServiceLoader; implementations need a public (DeathPenaltyPlugin) constructor.
 */
public interface RecoveryService {

    /** Whether recovery features work in this edition. */
    boolean isAvailable();

    void recordDeath(Player player, Location loc, double cost);

    /** Teleport to the latest death location (/dp back). */
    void startRecoveryTeleport(Player player);

    /** Give a compass for the latest death location (/dp compass). */
    void giveCompass(Player player);

    void giveDeathCompass(Player player, Location deathLoc);

    /** Cancel a running warm-up; reasonKey names the language message shown. */
    void cancelWarmup(Player player, String reasonKey);

    boolean isWarmingUp(Player player);

    /** Where the running warm-up started, or null. */
    Location getWarmupStartLocation(Player player);

    boolean isDeathCompass(ItemStack item);

    void removeDeathCompass(Player player);

    void openDeathHistoryGUI(Player player);

    void startRecoveryTeleportTo(Player player, DeathRecord record);

    void startRecoveryTeleportFromCompass(Player player, ItemStack compass);

    /** Show the path to a death location. */
    void markDeathLocation(Player player, DeathRecord record);

    void markDeathLocationFromCompass(Player player, ItemStack compass);

    /** Newest first. */
    List<DeathRecord> getRecentDeaths(Player player);

    /** Drop every pending warm-up, marker and cached record (plugin disable). */
    void clearAll();
}
