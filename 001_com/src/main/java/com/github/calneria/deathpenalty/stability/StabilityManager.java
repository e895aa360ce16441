/*
 * Tracks soul instability points per player, maps them to configured tiers whose multipliers scale
 * death penalties, and lowers them through paid cleansing, soul shard items and reduce calls.
 * loadConfig reads every setting into fields, and each setter writes its value back to the
 * stability config file. Player entries live in an in-memory cache, filled from ProcessDB on
 * demand or by loadPlayer, and each change is written back by an async save. unloadPlayer parks
 * dirty entries in a second map until their save finishes, so a lookup in between sees the newest
 * values and not the older database row. The constructor registers this object with the curse
 * manager, so curse durations and amplifiers follow the player's tier.
 */
package com.github.calneria.deathpenalty.stability;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.curse.CurseMultiplierProvider;
import com.github.calneria.deathpenalty.curse.DeathCurse;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Serves both as the stability service and as the multiplier source for curses, so one tier lookup
 * drives penalties and curse strength.
 */
public class StabilityManager implements StabilityService, CurseMultiplierProvider {

    private final DeathPenaltyPlugin plugin;
    private final ProcessDB processDB;
    /**
     * Keyed by player UUID; a concurrent map because the async task started by loadPlayer inserts
     * into it off the calling thread.
     */
    private final Map<UUID, PlayerStability> cache = new ConcurrentHashMap<>();
    /**
     * Entries removed by unloadPlayer whose save has not finished yet. Until it has, the database
     * row is older than these, so a load for the same player takes the entry from here.
     */
    private final Map<UUID, PlayerStability> unloading = new ConcurrentHashMap<>();
    /**
     * Kept sorted by MinPoints after loadTiers, and getTierByPoints returns the first match in
     * that order, so where ranges overlap the tier with the lower MinPoints wins.
     */
    private final List<SoulTier> tiers = new CopyOnWriteArrayList<>();
    /**
     * Its presence marks an item as a soul shard, and its integer value is the number of points
     * that shard restores.
     */
    private final NamespacedKey soulShardKey;

    /**
     * These defaults apply only until loadConfig succeeds; it keeps maxInstability at 1 or more
     * and pointsPerDeath at 0 or more.
     */
    private boolean enabled = true;
    private int maxInstability = 100;
    private int pointsPerDeath = 25;

    // Recovery methods
    private boolean survivalTickerEnabled = true;
    /**
     * Never below 5 after loadConfig or the setter clamps it.
     */
    private int survivalTickerIntervalSeconds = 60;
    private int survivalTickerPoints = 1;

    private boolean bedSleepEnabled = true;
    private int bedSleepPoints = 10;

    private boolean vaultCleanseEnabled = true;
    /**
     * Total cleanse cost is points times this, e.g. 30 points at 50.0 cost 1500.0.
     */
    private double vaultCleanseCostPerPoint = 50.0;

    private boolean itemRecoveryEnabled = true;
    private Material itemMaterial = Material.AMETHYST_SHARD;
          /**
           * Set on created shards only when greater than 0.
           */
          private int itemCustomModelData = 0;
          private String itemDisplayName = "<aqua><bold>Soul Shard</bold></aqua>";
          /**
           * Each line has %points% replaced with itemPointsRecovered when a shard is created.
           */
          private List<String> itemLore = new ArrayList<>();
          private int itemPointsRecovered = 20;

        // Messages
          private String msgTierIncreased = "<red>Your soul instability has worsened to <yellow>%tier%<red>! Death penalties are multiplied.";
          private String msgTierDecreased = "<green>Your soul has stabilized to <yellow>%tier%<green>.";
          private String msgRecoveredPassive = "<aqua>Staying alive has restored <yellow>%points%<aqua> stability point(s). Current: <yellow>%current%/%max%<aqua>.";
          private String msgRecoveredBed = "<blue>Restful sleep calmed your spirit, restoring <yellow>%points%<blue> stability points.";
          private String msgItemConsumed = "<light_purple>The Soul Shard dissolves, restoring <yellow>%points%<light_purple> stability points.";
        private String msgCleanseSuccess = "<green>Successfully cleansed <yellow>%points%<green> instability points for <gold>%cost%<green>!";
        private String msgCleanseAlreadyStable = "<green>Your soul is already perfectly stable (<yellow>0<green> instability).";
        /**
         * Uses %cost% and %points%, with cost shown to two decimals.
         */
        private String msgCleanseInsufficientFunds = "<red>You need <gold>%cost%<red> to cleanse <yellow>%points%<red> instability points.";

    /**
     * loadConfig runs before registration, so tiers and multipliers are ready when the curse
     * manager first asks. If the curse manager does not exist yet, no registration happens here.
     */
    public StabilityManager(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        this.processDB = new ProcessDB(plugin);
        this.soulShardKey = new NamespacedKey(plugin, "soul_shard_points");
        loadConfig();

        // Register ourselves as CurseManager's multiplier provider
        if (plugin.getCurseManager() != null) {
            plugin.getCurseManager().setMultiplierProvider(this);
        }
    }

    /**
     * Returns early on a missing config and keeps the current values, including an empty tier
     * list. Numeric settings fall back to fixed defaults, while message keys fall back to the
     * current field text, so a missing message key keeps whatever text was set before.
     */
    public void loadConfig() {
        FileConfiguration cfg = plugin.getStabilityConfig();
        if (cfg == null) return;

        this.enabled = cfg.getBoolean("Enabled", true);
        this.maxInstability = Math.max(1, cfg.getInt("Settings.MaxInstability", 100));
        this.pointsPerDeath = Math.max(0, cfg.getInt("Settings.PointsPerDeath", 25));

        // Survival ticker
                  this.survivalTickerEnabled = cfg.getBoolean("Recovery.SurvivalTicker.Enabled", true);
                  this.survivalTickerIntervalSeconds = Math.max(5, cfg.getInt("Recovery.SurvivalTicker.IntervalSeconds", 60));
                  this.survivalTickerPoints = Math.max(1, cfg.getInt("Recovery.SurvivalTicker.PointsRecovered", 1));

        // Bed sleep
        this.bedSleepEnabled = cfg.getBoolean("Recovery.BedSleep.Enabled", true);
        this.bedSleepPoints = Math.max(1, cfg.getInt("Recovery.BedSleep.PointsRecovered", 10));

        // Vault cleanse
        this.vaultCleanseEnabled = cfg.getBoolean("Recovery.VaultCleanse.Enabled", true);
        this.vaultCleanseCostPerPoint = Math.max(0.0, cfg.getDouble("Recovery.VaultCleanse.CostPerPoint", 50.0));

        // Items
        this.itemRecoveryEnabled = cfg.getBoolean("Recovery.ItemRecovery.Enabled", true);
        // The name is upper-cased so the config may use any case; an unknown name falls back to
        // amethyst shard instead of failing the load.
        String matName = cfg.getString("Recovery.ItemRecovery.Material", "AMETHYST_SHARD");
        try {
            this.itemMaterial = Material.valueOf(matName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            this.itemMaterial = Material.AMETHYST_SHARD;
        }
                  this.itemCustomModelData = cfg.getInt("Recovery.ItemRecovery.CustomModelData", 0);
                  this.itemDisplayName = cfg.getString("Recovery.ItemRecovery.DisplayName", "<aqua><bold>Soul Shard</bold></aqua>");
                  // Bukkit returns an empty list for a missing key, so shards then have no lore
                  // lines.
                  this.itemLore = cfg.getStringList("Recovery.ItemRecovery.Lore");
                  this.itemPointsRecovered = Math.max(1, cfg.getInt("Recovery.ItemRecovery.PointsRecovered", 20));

        // Messages
        this.msgTierIncreased = cfg.getString("Messages.TierIncreased", this.msgTierIncreased);
        this.msgTierDecreased = cfg.getString("Messages.TierDecreased", this.msgTierDecreased);
        this.msgRecoveredPassive = cfg.getString("Messages.RecoveredPassive", this.msgRecoveredPassive);
        this.msgRecoveredBed = cfg.getString("Messages.RecoveredBed", this.msgRecoveredBed);
        this.msgItemConsumed = cfg.getString("Messages.ItemConsumed", this.msgItemConsumed);
        this.msgCleanseSuccess = cfg.getString("Messages.CleanseSuccess", this.msgCleanseSuccess);
        this.msgCleanseAlreadyStable = cfg.getString("Messages.CleanseAlreadyStable", this.msgCleanseAlreadyStable);
        this.msgCleanseInsufficientFunds = cfg.getString("Messages.CleanseInsufficientFunds", this.msgCleanseInsufficientFunds);

        // Tiers are rebuilt last; loadTiers clears the list first, so a reload replaces the old
        // tiers instead of adding to them.
        loadTiers(cfg);
    }

    /**
     * Each child section under Tiers becomes one tier whose id is the section key; entries that
     * are not sections are skipped.
     */
    private void loadTiers(FileConfiguration cfg) {
        tiers.clear();
        ConfigurationSection section = cfg.getConfigurationSection("Tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection ts = section.getConfigurationSection(key);
                if (ts == null) continue;

                String dName = ts.getString("DisplayName", key);
                String color = ts.getString("Color", "<white>");
                int minP = ts.getInt("MinPoints", 0);
                int maxP = ts.getInt("MaxPoints", 100);

                double moneyM = ts.getDouble("Multipliers.MoneyLost", 1.0);
                double healthM = ts.getDouble("Multipliers.HealthLost", 1.0);
                double foodM = ts.getDouble("Multipliers.FoodLost", 1.0);
                double satM = ts.getDouble("Multipliers.SaturationLost", 1.0);
                double curseM = ts.getDouble("Multipliers.CurseDuration", 1.0);
                int curseAmp = ts.getInt("Multipliers.CurseAmplifierBonus", 0);
                // ClericCleanseCost is read first; without it the older CleanseCost key is used,
                // and without both it is 1.0.
                double clericCleanseM = ts.getDouble("Multipliers.ClericCleanseCost", ts.getDouble("Multipliers.CleanseCost", 1.0));

                tiers.add(new SoulTier(key, dName, color, minP, maxP, moneyM, healthM, foodM, satM, curseM, curseAmp, clericCleanseM));
            }
        }

        // Used when the config defines no valid tier; these four ranges cover 0 to 100 without
        // gaps.
        if (tiers.isEmpty()) {
            // Safety default
            tiers.add(new SoulTier("STABLE", "<green>Stable</green>", "<green>", 0, 24, 1.0, 1.0, 1.0, 1.0, 1.0, 0, 1.0));
            tiers.add(new SoulTier("UNSTABLE", "<yellow>Unstable</yellow>", "<yellow>", 25, 49, 1.15, 1.10, 1.15, 1.15, 1.25, 0, 1.20));
            tiers.add(new SoulTier("FRACTURED", "<gold>Fractured</gold>", "<gold>", 50, 74, 1.35, 1.20, 1.30, 1.30, 1.50, 1, 1.50));
            tiers.add(new SoulTier("CRITICAL", "<red><bold>Critical</bold></red>", "<red>", 75, 100, 1.60, 1.30, 1.50, 1.50, 2.00, 1, 2.00));
        }

        // Ordering by MinPoints lets getTierByPoints treat index 0 as the lowest tier and the last
        // index as the highest.
        tiers.sort(Comparator.comparingInt(SoulTier::getMinPoints));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getMaxInstability() {
        return maxInstability;
    }

    public int getPointsPerDeath() {
        return pointsPerDeath;
    }

    public boolean isSurvivalTickerEnabled() {
        return survivalTickerEnabled;
    }

    public int getSurvivalTickerIntervalSeconds() {
        return survivalTickerIntervalSeconds;
    }

    public int getSurvivalTickerPoints() {
        return survivalTickerPoints;
    }

    public boolean isBedSleepEnabled() {
        return bedSleepEnabled;
    }

    public int getBedSleepPoints() {
        return bedSleepPoints;
    }

    public boolean isVaultCleanseEnabled() {
        return vaultCleanseEnabled;
    }

    public double getVaultCleanseCostPerPoint() {
        return vaultCleanseCostPerPoint;
    }

    public boolean isItemRecoveryEnabled() {
        return itemRecoveryEnabled;
    }

    /**
     * Writes through to the config file and saves it, then asks the listener to restart its tasks
     * so they follow the new state.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        plugin.getStabilityConfig().set("Enabled", enabled);
        plugin.saveStabilityConfig();
        if (plugin.getStabilityListener() != null) {
            plugin.getStabilityListener().restartAllTasks();
        }
    }

    /**
     * Clamps the same way loadConfig does, so the stored value always equals the one in memory.
     */
    public void setMaxInstability(int max) {
        this.maxInstability = Math.max(1, max);
        plugin.getStabilityConfig().set("Settings.MaxInstability", this.maxInstability);
        plugin.saveStabilityConfig();
    }

    public void setPointsPerDeath(int points) {
        this.pointsPerDeath = Math.max(0, points);
        plugin.getStabilityConfig().set("Settings.PointsPerDeath", this.pointsPerDeath);
        plugin.saveStabilityConfig();
    }

    public void setSurvivalTickerEnabled(boolean enabled) {
        this.survivalTickerEnabled = enabled;
        plugin.getStabilityConfig().set("Recovery.SurvivalTicker.Enabled", enabled);
        plugin.saveStabilityConfig();
        if (plugin.getStabilityListener() != null) {
            plugin.getStabilityListener().restartAllTasks();
        }
    }

    /**
     * Unlike the points setter, changing the interval also restarts the listener's tasks.
     */
    public void setSurvivalTickerIntervalSeconds(int seconds) {
        this.survivalTickerIntervalSeconds = Math.max(5, seconds);
        plugin.getStabilityConfig().set("Recovery.SurvivalTicker.IntervalSeconds", this.survivalTickerIntervalSeconds);
        plugin.saveStabilityConfig();
        if (plugin.getStabilityListener() != null) {
            plugin.getStabilityListener().restartAllTasks();
        }
    }

    /**
     * Only stores the value; no listener tasks are restarted.
     */
    public void setSurvivalTickerPoints(int points) {
        this.survivalTickerPoints = Math.max(1, points);
        plugin.getStabilityConfig().set("Recovery.SurvivalTicker.PointsRecovered", this.survivalTickerPoints);
        plugin.saveStabilityConfig();
    }

    public void setBedSleepEnabled(boolean enabled) {
        this.bedSleepEnabled = enabled;
        plugin.getStabilityConfig().set("Recovery.BedSleep.Enabled", enabled);
        plugin.saveStabilityConfig();
    }

    public void setBedSleepPoints(int points) {
        this.bedSleepPoints = Math.max(1, points);
        plugin.getStabilityConfig().set("Recovery.BedSleep.PointsRecovered", this.bedSleepPoints);
        plugin.saveStabilityConfig();
    }

    public void setVaultCleanseEnabled(boolean enabled) {
        this.vaultCleanseEnabled = enabled;
        plugin.getStabilityConfig().set("Recovery.VaultCleanse.Enabled", enabled);
        plugin.saveStabilityConfig();
    }

    public void setVaultCleanseCostPerPoint(double cost) {
        this.vaultCleanseCostPerPoint = Math.max(0.0, cost);
        plugin.getStabilityConfig().set("Recovery.VaultCleanse.CostPerPoint", this.vaultCleanseCostPerPoint);
        plugin.saveStabilityConfig();
    }

    public void setItemRecoveryEnabled(boolean enabled) {
        this.itemRecoveryEnabled = enabled;
        plugin.getStabilityConfig().set("Recovery.ItemRecovery.Enabled", enabled);
        plugin.saveStabilityConfig();
    }

    /**
     * A read-only view over the live list, so it shows tiers replaced by a later reload.
     */
    public List<SoulTier> getTiers() {
        return Collections.unmodifiableList(tiers);
    }

    /**
     * Order of lookup: cached entry, then an entry still being saved by unloadPlayer, then the
     * database row, then a new zeroed entry. computeIfAbsent stores the result, so the database is
     * read synchronously on the caller's thread at most once per cached player. fallbackName is
     * used only when no row exists. Returns null only for a null uuid.
     */
    public PlayerStability getPlayerStability(UUID uuid, String fallbackName) {
        if (uuid == null) return null;
        return cache.computeIfAbsent(uuid, id -> {
            PlayerStability pending = unloading.get(id);
            if (pending != null) return pending;
            ProcessDB.SoulStabilityRecord record = processDB.getSoulStability(id);
            if (record != null) {
                return new PlayerStability(
                        id,
                        record.playerName,
                        record.instabilityPoints,
                        record.lastDeathTime,
                        record.lastRecoveryTime
                );
            }
            return new PlayerStability(id, fallbackName != null ? fallbackName : "Unknown", 0, 0L, 0L);
        });
    }

    /**
     * Read-only: an uncached player's points come straight from the database without adding an
     * entry to the cache. Returns 0 whenever the system is disabled.
     */
    @Override
    public int getInstability(UUID uuid) {
        if (!enabled || uuid == null) return 0;
        PlayerStability ps = cache.get(uuid);
        if (ps == null) ps = unloading.get(uuid);
        if (ps != null) {
            return ps.getInstabilityPoints();
        }
        // Not cached, load from database synchronously
        ProcessDB.SoulStabilityRecord rec = processDB.getSoulStability(uuid);
        return rec != null ? rec.instabilityPoints : 0;
    }

    @Override
    public int getInstability(Player player) {
        if (player == null) return 0;
        return getInstability(player.getUniqueId());
    }

    @Override
    public SoulTier getTier(UUID uuid) {
        return getTierByPoints(getInstability(uuid));
    }

    @Override
    public SoulTier getTier(Player player) {
        if (player == null) return getTierByPoints(0);
        return getTier(player.getUniqueId());
    }

    /**
     * Returns the first tier, in ascending MinPoints, that contains the points. If none contains
     * them, 0 or less maps to the lowest tier and anything else to the highest, e.g. a count of
     * 150 that no tier contains gives the tier with the highest MinPoints.
     */
    public SoulTier getTierByPoints(int points) {
        for (SoulTier tier : tiers) {
            if (tier.contains(points)) {
                return tier;
            }
        }
        // Points outside every tier fall back to the lowest or highest tier
        if (!tiers.isEmpty()) {
            return points <= 0 ? tiers.get(0) : tiers.get(tiers.size() - 1);
        }
        // Reached only when the tier list is empty, as when loadConfig returned early on a missing
        // config before loadTiers ran.
        return new SoulTier("STABLE", "<green>Stable</green>", "<green>", 0, 100, 1.0, 1.0, 1.0, 1.0, 1.0, 0, 1.0);
    }

    /**
     * Adds pointsPerDeath with maxInstability passed along, stamps the death time, and tells the
     * player only when the tier id changes. Under the default tiers, going from 20 to a total of
     * 45 moves STABLE to UNSTABLE, so the message is sent; going from 30 to 45 stays UNSTABLE and
     * sends nothing. The save runs async and the new total is returned at once.
     */
    @Override
    public int onPlayerDeath(Player player) {
        if (!enabled || player == null) return 0;
        UUID uuid = player.getUniqueId();
        PlayerStability ps = getPlayerStability(uuid, player.getName());

        SoulTier oldTier = getTierByPoints(ps.getInstabilityPoints());
        int newPoints = ps.addInstabilityPoints(pointsPerDeath, maxInstability);
        ps.setLastDeathTime(System.currentTimeMillis());
        SoulTier newTier = getTierByPoints(newPoints);

        // Tier ids are compared ignoring case, so ids that differ only in case count as the same
        // tier.
        if (!oldTier.getId().equalsIgnoreCase(newTier.getId())) {
            String msg = msgTierIncreased
                    .replace("%tier%", newTier.getDisplayName())
                    .replace("%points%", String.valueOf(newPoints))
                    .replace("%max%", String.valueOf(maxInstability));
            MessageUtils.sendMessage(player, msg);
        }

        savePlayerAsync(ps);
        return newPoints;
    }

    /**
     * Zero or negative points are ignored and return 0, not the current total. Unlike
     * onPlayerDeath it leaves the death time alone and messages only if the player is online.
     */
    @Override
    public int addInstability(UUID uuid, String playerName, int points) {
        if (uuid == null || points <= 0) return 0;
        PlayerStability ps = getPlayerStability(uuid, playerName);
        SoulTier oldTier = getTierByPoints(ps.getInstabilityPoints());
        int updated = ps.addInstabilityPoints(points, maxInstability);
        SoulTier newTier = getTierByPoints(updated);

        Player online = plugin.getServer().getPlayer(uuid);
        if (online != null && online.isOnline() && !oldTier.getId().equalsIgnoreCase(newTier.getId())) {
            String msg = msgTierIncreased
                    .replace("%tier%", newTier.getDisplayName())
                    .replace("%points%", String.valueOf(updated))
                    .replace("%max%", String.valueOf(maxInstability));
            MessageUtils.sendMessage(online, msg);
        }
        savePlayerAsync(ps);
        return updated;
    }

    /**
     * Works for offline players by loading them into the cache; with no database row the new entry
     * is named "Unknown". Stamps the recovery time and sends the decreased-tier text only on a
     * tier change for an online player.
     */
    @Override
    public int reduceInstability(UUID uuid, int points) {
        if (uuid == null || points <= 0) return 0;
        PlayerStability ps = cache.get(uuid);
        if (ps == null) {
            // Load if not present so that reduce works for offline players too
            ps = getPlayerStability(uuid, null);
        }

        SoulTier oldTier = getTierByPoints(ps.getInstabilityPoints());
        // Returns the total after the entry lowers it; that total decides the new tier.
        int updated = ps.reduceInstabilityPoints(points);
        ps.setLastRecoveryTime(System.currentTimeMillis());
        SoulTier newTier = getTierByPoints(updated);

        Player online = plugin.getServer().getPlayer(uuid);
        if (online != null && online.isOnline() && !oldTier.getId().equalsIgnoreCase(newTier.getId())) {
            String msg = msgTierDecreased
                    .replace("%tier%", newTier.getDisplayName())
                    .replace("%points%", String.valueOf(updated))
                    .replace("%max%", String.valueOf(maxInstability));
            MessageUtils.sendMessage(online, msg);
        }
        savePlayerAsync(ps);
        return updated;
    }

    /**
     * Sets the total directly with maxInstability passed along; no tier message is sent and no
     * timestamp changes.
     */
    @Override
    public void setInstability(UUID uuid, String playerName, int points) {
        if (uuid == null) return;
        PlayerStability ps = getPlayerStability(uuid, playerName);
        ps.setInstabilityPoints(points, maxInstability);
        savePlayerAsync(ps);
    }

    /**
     * A cached player is reset in memory and saved through the usual async path. An uncached
     * player is not added to the cache.
     */
    @Override
    public void resetInstability(UUID uuid) {
        if (uuid == null) return;
        PlayerStability ps = cache.get(uuid);
        if (ps != null) {
            ps.setInstabilityPoints(0, maxInstability);
            savePlayerAsync(ps);
        } else {
            // An uncached player is written straight to the database. The stored name and death
            // time are kept (a new record gets the name "Player"), and the recovery time is now.
            plugin.getPluginScheduler().runAsync(() -> {
                ProcessDB.SoulStabilityRecord record = processDB.getSoulStability(uuid);
                processDB.saveSoulStability(uuid, null, 0, record != null ? record.lastDeathTime : 0L, System.currentTimeMillis());
            });
        }
    }

    /**
     * Checks, in order, that the feature is on, that the player has points, that an economy exists
     * and that the balance covers the cost. pointsToCleanse of 0 or less means all points. With 40
     * points and 50.0 per point, a request of 0 or 60 cleanses 40 for 2000.00, and a request of 10
     * costs 500.00.
     */
    @Override
    public boolean cleanseWithVault(Player player, int pointsToCleanse) {
        if (!enabled || !vaultCleanseEnabled || player == null) return false;
        int current = getInstability(player);
        if (current <= 0) {
            MessageUtils.sendMessage(player, msgCleanseAlreadyStable);
            return false;
        }

        // Capped at the current total so the player never pays for points they do not have.
        int toCleanse = pointsToCleanse <= 0 ? current : Math.min(current, pointsToCleanse);
        double totalCost = toCleanse * vaultCleanseCostPerPoint;

        Economy eco = plugin.getEco();
        if (eco == null) return false;

        // Balance is checked before withdrawing so the player gets a message naming the cost
        // instead of a silent failure.
        if (eco.getBalance(player) < totalCost) {
            String msg = msgCleanseInsufficientFunds
                    .replace("%cost%", String.format("%.2f", totalCost))
                    .replace("%points%", String.valueOf(toCleanse));
            MessageUtils.sendMessage(player, msg);
            return false;
        }

        // Points are reduced only after a successful withdrawal; a null or failed response returns
        // false without a message.
        EconomyResponse resp = eco.withdrawPlayer(player, totalCost);
        if (resp != null && resp.transactionSuccess()) {
            // Goes through reduceInstability, so a tier drop also sends the decreased-tier message
            // and the change is saved.
            reduceInstability(player.getUniqueId(), toCleanse);
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 1.5f);
            String successMsg = msgCleanseSuccess
                    .replace("%cost%", String.format("%.2f", totalCost))
                    .replace("%points%", String.valueOf(toCleanse));
            MessageUtils.sendMessage(player, successMsg);
            return true;
        }
        return false;
    }

    /**
     * Like the other multiplier getters here, it returns the neutral 1.0 when the system is
     * disabled or the player is null, otherwise the value from the player's current tier.
     */
    @Override
    public double getMoneyMultiplier(Player player) {
        if (!enabled || player == null) return 1.0;
        return getTier(player).getMoneyMultiplier();
    }

    @Override
    public double getHealthMultiplier(Player player) {
        if (!enabled || player == null) return 1.0;
        return getTier(player).getHealthMultiplier();
    }

    @Override
    public double getFoodMultiplier(Player player) {
        if (!enabled || player == null) return 1.0;
        return getTier(player).getFoodMultiplier();
    }

    @Override
    public double getSaturationMultiplier(Player player) {
        if (!enabled || player == null) return 1.0;
        return getTier(player).getSaturationMultiplier();
    }

    @Override
    public double getClericCleanseMultiplier(Player player) {
        if (!enabled || player == null) return 1.0;
        return getTier(player).getClericCleanseMultiplier();
    }

    /**
     * Takes a point count instead of a player, so no player lookup or database read is needed.
     */
    @Override
    public double getClericCleanseMultiplier(int points) {
        if (!enabled) return 1.0;
        return getTierByPoints(points).getClericCleanseMultiplier();
    }

    @Override
    public double getDurationMultiplier(Player player, DeathCurse curse) {
        if (!enabled || player == null) return 1.0;
        return getTier(player).getCurseDurationMultiplier();
    }

    /**
     * Neutral value is 0 here, since the bonus is added rather than multiplied.
     */
    @Override
    public int getAmplifierBonus(Player player, DeathCurse curse) {
        if (!enabled || player == null) return 0;
        return getTier(player).getCurseAmplifierBonus();
    }

    /**
     * Amount is raised to at least 1. The restore value is written into the item's persistent
     * data, so later changes to the configured points do not alter shards that already exist.
     */
    @Override
    public ItemStack createSoulShardItem(int amount) {
        ItemStack item = new ItemStack(itemMaterial, Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parse(itemDisplayName));
            // A value of 0 or less means no custom model data is set.
            if (itemCustomModelData > 0) {
                meta.setCustomModelData(itemCustomModelData);
            }
            List<Component> loreComponents = new ArrayList<>();
            for (String line : itemLore) {
                loreComponents.add(MessageUtils.parse(line.replace("%points%", String.valueOf(itemPointsRecovered))));
            }
            meta.lore(loreComponents);
            meta.getPersistentDataContainer().set(soulShardKey, PersistentDataType.INTEGER, itemPointsRecovered);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Requires the currently configured material as well as the key, so shards made before a
     * material change are no longer recognized.
     */
    @Override
    public boolean isSoulShardItem(ItemStack item) {
        if (item == null || item.getType() != itemMaterial || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().has(soulShardKey, PersistentDataType.INTEGER);
    }

    @Override
    public int getSoulShardPoints(ItemStack item) {
        if (!isSoulShardItem(item)) return 0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0;
        Integer val = meta.getPersistentDataContainer().get(soulShardKey, PersistentDataType.INTEGER);
        // Uses the configured points if the stored value cannot be read.
        return val != null ? val : itemPointsRecovered;
    }

    @Override
    public void loadPlayer(UUID uuid, String playerName) {
        if (uuid == null) return;
        // The loaded entry is only added when nothing is cached for this uuid yet, so an entry
        // created or changed meanwhile (a death before the load finished) is kept. An entry whose
        // unload save is still pending is taken back instead of the older database row.
        plugin.getPluginScheduler().runAsync(() -> {
            PlayerStability pending = unloading.get(uuid);
            if (pending != null) {
                cache.putIfAbsent(uuid, pending);
                return;
            }
            ProcessDB.SoulStabilityRecord record = processDB.getSoulStability(uuid);
            if (record != null) {
                cache.putIfAbsent(uuid, new PlayerStability(uuid, record.playerName, record.instabilityPoints, record.lastDeathTime, record.lastRecoveryTime));
            } else {
                // With no database row, the entry starts at zero points and no death or recovery
                // time, named after the player or "Unknown".
                cache.putIfAbsent(uuid, new PlayerStability(uuid, playerName != null ? playerName : "Unknown", 0, 0L, 0L));
            }
        });
    }

    @Override
    public void unloadPlayer(UUID uuid) {
        if (uuid == null) return;
        // Removed before saving; until the save finishes, a later lookup reuses this object from
        // unloading, and afterwards it reloads the saved entry.
        PlayerStability ps = cache.remove(uuid);
        // Only dirty entries need saving; a clean entry already matches the database and is just
        // dropped.
        if (ps != null && ps.isDirty()) {
            unloading.put(uuid, ps);
            plugin.getPluginScheduler().runAsync(() -> {
                processDB.saveSoulStability(ps.getUniqueId(), ps.getPlayerName(), ps.getInstabilityPoints(), ps.getLastDeathTime(), ps.getLastRecoveryTime());
                // Marked clean only after the database write has returned.
                ps.markClean();
                // The two-argument remove drops the mapping only if it still points to this
                // object, so a different entry parked later for the same uuid stays.
                unloading.remove(uuid, ps);
            });
        }
    }

    /**
     * The entry's values are read when the task runs, not when it is queued, so changes made in
     * between are written too.
     */
    private void savePlayerAsync(PlayerStability ps) {
        if (ps == null) return;
        plugin.getPluginScheduler().runAsync(() -> {
            processDB.saveSoulStability(ps.getUniqueId(), ps.getPlayerName(), ps.getInstabilityPoints(), ps.getLastDeathTime(), ps.getLastRecoveryTime());
            ps.markClean();
        });
    }

    /**
     * With sync true every write happens on the calling thread before returning; otherwise each
     * dirty entry gets its own async save. Only cached entries are covered, not those parked by
     * unloadPlayer.
     */
    @Override
    public void saveAll(boolean sync) {
        for (PlayerStability ps : cache.values()) {
            if (ps.isDirty()) {
                if (sync) {
                    processDB.saveSoulStability(ps.getUniqueId(), ps.getPlayerName(), ps.getInstabilityPoints(), ps.getLastDeathTime(), ps.getLastRecoveryTime());
                    ps.markClean();
                } else {
                    savePlayerAsync(ps);
                }
            }
        }
    }

    /**
     * Returns the raw template; placeholders such as %points%, %current% and %max% are still
     * unreplaced.
     */
    public String getMsgRecoveredPassive() {
        return msgRecoveredPassive;
    }

    public String getMsgRecoveredBed() {
        return msgRecoveredBed;
    }

    public String getMsgItemConsumed() {
        return msgItemConsumed;
    }
}
