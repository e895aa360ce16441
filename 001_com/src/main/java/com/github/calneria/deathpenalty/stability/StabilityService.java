package com.github.calneria.deathpenalty.stability;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Public API for the Soul Instability system.
 */
public interface StabilityService {

    /** @return true if the Soul Instability system is enabled. */
    boolean isEnabled();

    /** @return the configured maximum instability points cap. */
    int getMaxInstability();

    // ------------------------------------------------------------------
    // Read
    // ------------------------------------------------------------------

    /** Returns the instability points for {@code uuid}. */
    int getInstability(UUID uuid);

    /** Returns the instability points for {@code player}. */
    int getInstability(Player player);

    /** Returns the matched {@link SoulTier} for {@code uuid}. */
    SoulTier getTier(UUID uuid);

    /** Returns the matched {@link SoulTier} for {@code player}. */
    SoulTier getTier(Player player);

    // ------------------------------------------------------------------
    // Write
    // ------------------------------------------------------------------

    /**
     * Applies the instability gained from a death of {@code player}.
     *
     * @return the resulting instability value.
     */
    int onPlayerDeath(Player player);

    /**
     * Adds {@code amount} points of instability to {@code uuid}.
     *
     * @param playerName the player name.
     * @return the new instability total.
     */
    int addInstability(UUID uuid, String playerName, int amount);

    /**
     * Reduces instability by {@code points}.
     *
     * @return the new instability total.
     */
    int reduceInstability(UUID uuid, int points);

    /**
     * Sets instability directly to {@code points}.
     */
    void setInstability(UUID uuid, String playerName, int points);

    /**
     * Resets instability back to 0.
     */
    void resetInstability(UUID uuid);

    // ------------------------------------------------------------------
    // Cleric / Vault cleanse
    // ------------------------------------------------------------------

    /**
     * Attempts to cleanse {@code player} of instability by charging a Vault fee.
     *
     * @return true if the cleanse was performed.
     */
    boolean cleanseWithVault(Player player, int pointsToCure);

    // ------------------------------------------------------------------
    // Multipliers (used by other systems)
    // ------------------------------------------------------------------

    double getMoneyMultiplier(Player player);
    /**
     * The matching SoulTier getters floor each of these factors at 1.0, so values taken from a
     * tier can only raise a penalty.
     */
    double getHealthMultiplier(Player player);
    double getFoodMultiplier(Player player);
    /**
     * Saturation has its own factor, separate from food, so the two can be scaled differently.
     */
    double getSaturationMultiplier(Player player);

    /**
     * Returns the Cleric cure-percentage bonus multiplier for {@code player}'s
     * current tier.
     */
    double getClericCleanseMultiplier(Player player);

    /**
     * Returns the Cleric cure-percentage bonus multiplier for a raw instability
     * value.
     */
    double getClericCleanseMultiplier(int instability);

    // ------------------------------------------------------------------
    // Items
    // ------------------------------------------------------------------

    /** Builds the "Soul Shard" item. */
    ItemStack createSoulShardItem(int amount);

    /** @return true if the supplied item is a Soul Shard. */
    boolean isSoulShardItem(ItemStack item);

    /** @return the point value of a Soul Shard. */
    int getSoulShardPoints(ItemStack item);

    // ------------------------------------------------------------------
    // Persistence control / lifecycle
    // ------------------------------------------------------------------

    /** Loads the given player's stability data into memory. */
    void loadPlayer(UUID uuid, String playerName);

    /** Removes the player's stability data from memory. */
    void unloadPlayer(UUID uuid);

    /** Saves every cached player. */
    void saveAll(boolean sync);
}
