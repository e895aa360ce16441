/*
 * Tracks timed or permanent death curses per player. Curse definitions are parsed from the curse
 * configuration into an enum-keyed table. applyCurse creates or stacks a per-player record and
 * grants its potion effects, and a per-player repeating task counts the record down, shows an
 * action-bar reminder and lifts the effects on expiry. Cleansing removes a record for money,
 * optionally through a cleric; each player is guarded against concurrent requests, the record is
 * re-checked after payment, and the charge is refunded or compensated when a later step fails.
 * Setters save each change to the configuration immediately, and the record map, ticker map and
 * in-flight set are concurrent collections shared by public entry points and scheduled tasks.
 */
package com.github.calneria.deathpenalty.curse;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.database.cleric.ClericTransaction;
import com.github.calneria.deathpenalty.scheduler.TaskHandle;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CurseManager {

    private final DeathPenaltyPlugin plugin;
    /**
     * Curse definitions by type, rebuilt from scratch by loadConfig; a type absent from the
     * configuration has no entry here.
     */
    private final Map<DeathCurseType, DeathCurse> curses = new EnumMap<>(DeathCurseType.class);
    /**
     * One live curse record per player UUID; expired records are dropped lazily by getActiveCurse
     * or by the ticker, not at the moment they expire.
     */
    private final Map<UUID, ActiveCurse> activeCurses = new ConcurrentHashMap<>();
    /**
     * Repeating countdown task per player; startTicker keeps at most one uncancelled handle per
     * UUID.
     */
    private final Map<UUID, TaskHandle> tickerTasks = new ConcurrentHashMap<>();
    /**
     * UUIDs whose cleanse is running; add failing means a second request arrived before the first
     * reached its finally block.
     */
    private final Set<UUID> cleanseInFlight = ConcurrentHashMap.newKeySet();
    private final ClericNPCManager clericNPCManager;

    /**
     * Null means no multipliers: applyCurse then uses a duration factor of 1.0 and no bonus
     * amplifier.
     */
    private CurseMultiplierProvider multiplierProvider = null;

    public CurseManager(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        // The cleric manager is built before loadConfig, so reload and shutdown can rely on it
        // being present.
        this.clericNPCManager = new ClericNPCManager(plugin);
        loadConfig();
    }

    private FileConfiguration getCfg() {
        return plugin.getCurseConfig();
    }

    public ClericNPCManager getClericNPCManager() {
        return clericNPCManager;
    }

    // ─── Config Accessors ─────────────────────────────────────────────────────

    public boolean isEnabled() {
        // Each getter reads the live configuration on every call, so a reload takes effect without
        // touching this object; each setter writes one key and saves the file at once.
        return getCfg().getBoolean("Enable", true);
    }

    public void setEnabled(boolean enabled) {
        getCfg().set("Enable", enabled);
        plugin.saveCurseConfig();
    }

    public boolean isSoulStabilityIntegration() {
        return getCfg().getBoolean("SoulStabilityIntegration", true);
    }

    public void setSoulStabilityIntegration(boolean val) {
        getCfg().set("SoulStabilityIntegration", val);
        plugin.saveCurseConfig();
    }

    public boolean isAllowCleanseWithMoney() {
        return getCfg().getBoolean("AllowCleanseWithMoney", true);
    }

    public void setAllowCleanseWithMoney(boolean val) {
        getCfg().set("AllowCleanseWithMoney", val);
        plugin.saveCurseConfig();
    }

    public boolean isAllowDirectCommandCleanse() {
        return getCfg().getBoolean("AllowDirectCommandCleanse", false);
    }

    public void setAllowDirectCommandCleanse(boolean val) {
        getCfg().set("AllowDirectCommandCleanse", val);
        plugin.saveCurseConfig();
    }

    public boolean isDefaultPermanent() {
        return getCfg().getBoolean("DefaultPermanent", false);
    }

    public void setDefaultPermanent(boolean val) {
        getCfg().set("DefaultPermanent", val);
        plugin.saveCurseConfig();
    }

    public double getDefaultCleanseCost() {
        return getCfg().getDouble("DefaultCleanseCost", 100.0);
    }

    public void setDefaultCleanseCost(double cost) {
        getCfg().set("DefaultCleanseCost", cost);
        plugin.saveCurseConfig();
    }

    public boolean isAllowCleanseWithMilk() {
        return getCfg().getBoolean("AllowCleanseWithMilk", false);
    }

    public void setAllowCleanseWithMilk(boolean val) {
        getCfg().set("AllowCleanseWithMilk", val);
        plugin.saveCurseConfig();
    }

    public int getMaxCurseLevel() {
        return getCfg().getInt("MaxCurseLevel", 3);
    }

    public void setMaxCurseLevel(int level) {
        // Values below 1 are stored as 1, e.g. setMaxCurseLevel(0) saves 1; values read back are
        // not clamped, so a hand-edited 0 still reaches applyCurse.
        getCfg().set("MaxCurseLevel", Math.max(1, level));
        plugin.saveCurseConfig();
    }

    public String getStackBehavior() {
        // Only EXTEND_AND_AMPLIFY, in any letter case, raises the level; any other string makes
        // stacking just refresh the duration.
        return getCfg().getString("CurseStackBehavior", "EXTEND_AND_AMPLIFY");
    }

    public void setMultiplierProvider(CurseMultiplierProvider provider) {
        this.multiplierProvider = provider;
    }

    public CurseMultiplierProvider getMultiplierProvider() {
        return multiplierProvider;
    }

    // ─── Curse Loading ────────────────────────────────────────────────────────

    public Map<DeathCurseType, DeathCurse> getCurses() {
        // Read-only view over the live map, so later reloads show through it.
        return Collections.unmodifiableMap(curses);
    }

    public DeathCurse getCurse(DeathCurseType type) {
        // A null or unconfigured type falls back to the DEFAULT definition; the result is still
        // null when DEFAULT itself is not configured.
        if (type == null) type = DeathCurseType.DEFAULT;
        DeathCurse curse = curses.get(type);
        if (curse == null) {
            curse = curses.get(DeathCurseType.DEFAULT);
        }
        return curse;
    }

    public ActiveCurse getActiveCurse(UUID playerUUID) {
        if (playerUUID == null) return null;
        // An expired record is removed here as a side effect, so hasActiveCurse and cleanseCurse
        // never see it.
        ActiveCurse ac = activeCurses.get(playerUUID);
        if (ac != null && ac.isExpired()) {
            activeCurses.remove(playerUUID);
            return null;
        }
        return ac;
    }

    public boolean hasActiveCurse(UUID playerUUID) {
        return getActiveCurse(playerUUID) != null;
    }

    public void loadConfig() {
        // Clearing first means a missing Curses section leaves no definitions at all, not the
        // previous ones.
        curses.clear();
        FileConfiguration config = getCfg();
        ConfigurationSection section = config.getConfigurationSection("Curses");
        if (section == null) return;

        boolean defPermanent = isDefaultPermanent();

        for (String key : section.getKeys(false)) {
            DeathCurseType type;
            try {
                // Keys are matched to enum names case-insensitively, e.g. "default" becomes
                // DEFAULT; keys that name no enum constant are skipped silently.
                type = DeathCurseType.valueOf(key.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                continue;
            }

            ConfigurationSection cSec = section.getConfigurationSection(key);
            if (cSec == null) continue;

            String displayName = cSec.getString("DisplayName", type.name());
            double cleanseCost = cSec.getDouble("CleanseCost", getDefaultCleanseCost());
            // The per-curse Permanent flag overrides DefaultPermanent; a potion effect with a
            // non-positive duration can still force it to true below.
            boolean permanent = cSec.getBoolean("Permanent", defPermanent);

            // PotionEffects
            Map<PotionEffectType, Integer[]> potionEffects = new HashMap<>();
            ConfigurationSection peSec = cSec.getConfigurationSection("PotionEffects");
            if (peSec != null) {
                for (String peKey : peSec.getKeys(false)) {
                    // Effect names are tried in upper case first, then as written; unknown effect
                    // names are dropped.
                    PotionEffectType peType = PotionEffectType.getByName(peKey.toUpperCase(Locale.ROOT));
                    if (peType == null) {
                        peType = PotionEffectType.getByName(peKey);
                    }
                    if (peType != null) {
                        int dur = peSec.getInt(peKey + ".duration", 30);
                        int amp = peSec.getInt(peKey + ".amplifier", 0);
                        // A non-positive duration marks the whole curse permanent, and the flag
                        // stays set for the remaining effects of this curse.
                        if (dur <= 0 || dur == -1) permanent = true;
                        // Each effect is kept as {duration in seconds, amplifier}; applyCurse and
                        // the setters below rely on index 0 and 1 in this order.
                        potionEffects.put(peType, new Integer[]{dur, amp});
                    }
                }
            }

            // Modifiers
            Map<String, Double> modifiers = new HashMap<>();
            ConfigurationSection modSec = cSec.getConfigurationSection("Modifiers");
            if (modSec != null) {
                for (String mKey : modSec.getKeys(false)) {
                    // Modifier values are read as doubles; this class stores them but does not
                    // read them back.
                    modifiers.put(mKey, modSec.getDouble(mKey));
                }
            }

            List<String> lore = cSec.getStringList("Lore");

            curses.put(type, new DeathCurse(type, displayName, cleanseCost, permanent, potionEffects, modifiers, lore));
        }
    }

    public void reload() {
        // The file is re-read before parsing, then cleric definitions are refreshed and a spawn
        // check runs; activeCurses is left untouched by a reload.
        plugin.reloadCurseConfig();
        loadConfig();
        if (clericNPCManager != null) {
            clericNPCManager.reloadDefinitions();
            clericNPCManager.checkAndSpawnCleric();
        }
    }

    public void setCursePermanent(DeathCurseType type, boolean permanent) {
        // Only types already loaded are changed; an unknown type is ignored and nothing is written
        // to the file.
        DeathCurse curse = curses.get(type);
        if (curse != null) {
            curse.setPermanent(permanent);
            // The key uses the enum name, which may differ in case from the key written in the
            // file.
            getCfg().set("Curses." + type.name() + ".Permanent", permanent);
            plugin.saveCurseConfig();
        }
    }

    public void setCurseCleanseCost(DeathCurseType type, double cost) {
        DeathCurse curse = curses.get(type);
        if (curse != null) {
            curse.setCleanseCost(cost);
            getCfg().set("Curses." + type.name() + ".CleanseCost", cost);
            plugin.saveCurseConfig();
        }
    }

    public void setCursePotionDuration(DeathCurseType type, PotionEffectType effectType, int durationSeconds) {
        DeathCurse curse = curses.get(type);
        if (curse != null) {
            Integer[] vals = curse.getPotionEffects().get(effectType);
            int amp = vals != null ? vals[1] : 0;
            // The in-memory table is always updated, keeping the current amplifier or 0 when the
            // effect had no entry yet.
            curse.getPotionEffects().put(effectType, new Integer[]{durationSeconds, amp});

            // The file is changed only when a configured effect key resolves to the same effect
            // type; otherwise the new duration lives in memory until the next reload.
            ConfigurationSection peSec = getCfg().getConfigurationSection("Curses." + type.name() + ".PotionEffects");
            if (peSec != null) {
                for (String peKey : peSec.getKeys(false)) {
                    PotionEffectType peType = PotionEffectType.getByName(peKey.toUpperCase(Locale.ROOT));
                    if (peType == null) peType = PotionEffectType.getByName(peKey);
                    if (peType != null && peType.equals(effectType)) {
                        // The matched key is reused as written, so a lower-case entry such as
                        // "slowness" is updated rather than a second, upper-case one being added.
                        getCfg().set("Curses." + type.name() + ".PotionEffects." + peKey + ".duration", durationSeconds);
                        plugin.saveCurseConfig();
                        break;
                    }
                }
            }
        }
    }

    public void setCursePotionAmplifier(DeathCurseType type, PotionEffectType effectType, int amplifier) {
        DeathCurse curse = curses.get(type);
        if (curse != null) {
            Integer[] vals = curse.getPotionEffects().get(effectType);
            // A new effect entry gets the 30-second default duration, the same default loadConfig
            // uses.
            int dur = vals != null ? vals[0] : 30;
            curse.getPotionEffects().put(effectType, new Integer[]{dur, amplifier});

            // As with durations, the amplifier is saved only when the effect already has a key in
            // the file.
            ConfigurationSection peSec = getCfg().getConfigurationSection("Curses." + type.name() + ".PotionEffects");
            if (peSec != null) {
                for (String peKey : peSec.getKeys(false)) {
                    PotionEffectType peType = PotionEffectType.getByName(peKey.toUpperCase(Locale.ROOT));
                    if (peType == null) peType = PotionEffectType.getByName(peKey);
                    if (peType != null && peType.equals(effectType)) {
                        getCfg().set("Curses." + type.name() + ".PotionEffects." + peKey + ".amplifier", amplifier);
                        plugin.saveCurseConfig();
                        break;
                    }
                }
            }
        }
    }

    public void setCurseModifier(DeathCurseType type, String modifierKey, double value) {
        DeathCurse curse = curses.get(type);
        if (curse != null) {
            // Modifiers, unlike potion settings, are written under the given key whether or not it
            // existed before.
            curse.getModifiers().put(modifierKey, value);
            getCfg().set("Curses." + type.name() + ".Modifiers." + modifierKey, value);
            plugin.saveCurseConfig();
        }
    }

    // ─── Apply / Stack Curses ─────────────────────────────────────────────────

    public void applyCurse(Player player, DeathCurseType type) {
        // Disabled curses, a null player and holders of the bypass permission all leave the player
        // untouched.
        if (!isEnabled() || player == null) return;
        if (player.hasPermission("deathpenalty.bypass.curse")) return;

        if (type == null) type = DeathCurseType.DEFAULT;
        DeathCurse curse = getCurse(type);
        // Null here means neither the requested type nor DEFAULT is configured.
        if (curse == null) return;

        UUID uuid = player.getUniqueId();
        // The raw map is read, so an expired record is treated as absent by the isExpired check
        // below rather than removed.
        ActiveCurse existing = activeCurses.get(uuid);

        // Determine permanence
        boolean permanent = curse.isPermanent();
        long baseDuration = 30;
        // The base duration is the first positive effect duration the map yields, or 30 seconds
        // when none is positive.
        for (Integer[] val : curse.getPotionEffects().values()) {
            if (val.length > 0 && val[0] > 0) {
                baseDuration = val[0];
                break;
            }
        }

        int level = 1;
        boolean extended = false;
        if (existing != null && !existing.isExpired()) {
            // A curse of another type takes over the record, keeping its level, time and
            // permanence, so cleansing and expiry remove the effects applied below. The old
            // type's effects are removed now, since nothing would remove them later.
            if (existing.getCurse().getType() != curse.getType()) {
                removeCurseEffects(player, existing.getCurse());
                ActiveCurse replaced = new ActiveCurse(uuid, curse, existing.getLevel(),
                        existing.getRemainingSeconds(), existing.isPermanent());
                activeCurses.put(uuid, replaced);
                existing = replaced;
            }
            String stackMode = getStackBehavior();
            if ("EXTEND_AND_AMPLIFY".equalsIgnoreCase(stackMode)) {
                // Each stacked death raises the level by one up to the maximum, e.g. level 3 with
                // a maximum of 3 stays 3.
                level = Math.min(existing.getLevel() + 1, getMaxCurseLevel());
                existing.setLevel(level);
                if (!existing.isPermanent()) {
                    existing.extendDuration(baseDuration);
                    extended = true;
                }
            } else {
                if (!existing.isPermanent()) {
                    existing.refreshDuration(baseDuration);
                }
            }
            if (permanent) {
                // Permanence only ever switches on here; a non-permanent curse never clears it
                // from a record.
                existing.setPermanent(true);
            }
        } else {
            ActiveCurse newCurse = new ActiveCurse(uuid, curse, level, baseDuration, permanent);
            activeCurses.put(uuid, newCurse);
            existing = newCurse;
        }

        // Apply multipliers from provider
        double durationMult = 1.0;
        int bonusAmp = 0;
        if (isSoulStabilityIntegration() && multiplierProvider != null) {
            // The duration factor is floored at 0.1 and the bonus at 0, so a provider cannot zero
            // durations or lower amplifiers.
            durationMult = Math.max(0.1, multiplierProvider.getDurationMultiplier(player, curse));
            bonusAmp = Math.max(0, multiplierProvider.getAmplifierBonus(player, curse));
        }

        // Apply duration. An extended curse keeps the time it already had; only the multiplier's
        // share of this death's duration is added on top of the extension.
        if (!permanent) {
            // With base 30 and factor 1.5 the final value is 45; an extended record then gains 15
            // more seconds, while a new or refreshed one is set to 45. A factor of 0.5 gives 15,
            // so an extension is reduced by 15.
            long finalDuration = (long) (baseDuration * durationMult);
            if (extended) existing.extendDuration(finalDuration - baseDuration); else existing.refreshDuration(finalDuration);
        }

        // Apply potion effects
        for (Map.Entry<PotionEffectType, Integer[]> entry : curse.getPotionEffects().entrySet()) {
            PotionEffectType peType = entry.getKey();
            Integer[] val = entry.getValue();
            // Permanent curses use 999999 seconds in ticks (19,999,980); a timed effect of 30 s
            // with factor 1.5 lasts 30 × 1.5 × 20 = 900 ticks.
            int durTicks = permanent ? (999999 * 20) : (int) (val[0] * durationMult * 20);
            // Amplifier grows one step per level above 1 plus the provider bonus, e.g. base 0,
            // level 2 and bonus 1 give 2; the result is floored at 0.
            int amp = val[1] + (existing.getLevel() - 1) + bonusAmp;
            player.addPotionEffect(new PotionEffect(peType, durTicks, Math.max(0, amp), false, true, true));
        }

        player.playSound(player.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.7f, 1.2f);

        // Send message
        final ActiveCurse finalCurse = existing;
        // The message is built inside the player's language context; %time% shows the remaining
        // seconds after the duration changes above.
        com.github.calneria.deathpenalty.utils.LanguageUtils.withContext(player, () -> {
            String appliedMsg = com.github.calneria.deathpenalty.utils.LanguageUtils.getMessage(player, "Curse.Applied", "<red>☠ A death curse has afflicted your soul: <yellow>%curse%</yellow> <gray>(<white>%time%</white>)</gray></red>");
            String timeDisplay = permanent ?
                    com.github.calneria.deathpenalty.utils.LanguageUtils.getMessage(player, "Curse.PermanentLabel", "PERMANENT") : finalCurse.getRemainingSeconds() + "s";
            appliedMsg = appliedMsg
                    .replace("%curse%", curse.getDisplayName())
                    .replace("%time%", timeDisplay)
                    .replace("%level%", String.valueOf(finalCurse.getLevel()));

            MessageUtils.sendMessage(player, GetMessageConfig.getPrefix(player, appliedMsg));
        });

        // Starting the ticker on every application is harmless because startTicker keeps an
        // existing live task.
        startTicker(player);
    }

    // ─── Cleanse ──────────────────────────────────────────────────────────────

    public boolean cleanseCurse(Player player) {
        // Without a cleric context no cleric checks or cleric pricing apply and no transaction is
        // logged.
        return cleanseCurse(player, null);
    }

    public boolean cleanseCurse(Player player, ClericContext clericContext) {
        if (player == null) return false;

        UUID uuid = player.getUniqueId();
        // Only one cleanse per player may run at a time; the finally block always releases the
        // UUID, including on every early return.
        if (!cleanseInFlight.add(uuid)) {
            send(player, "Curse.CleanseInProgress", "<yellow>Your cleansing is already being processed.</yellow>");
            return false;
        }
        try {
            // A context is usable only while the cleric system is enabled and the cleric is
            // defined and spawned.
            if (clericContext != null && !isValidClericContext(clericContext)) {
                send(player, "Curse.ClericUnavailable", "<red>This cleric is no longer available. Please try another cleric.</red>");
                return false;
            }

            ActiveCurse active = getActiveCurse(uuid);
            if (active == null) {
                send(player, "Curse.NoneActive", "<yellow>You are not currently afflicted by any death curse.</yellow>");
                return false;
            }

            if (clericContext != null && !canClericCleanse(clericContext, active.getLevel())) {
                String msg = com.github.calneria.deathpenalty.utils.LanguageUtils.getMessage(player, "Curse.ClericLevelUnavailable",
                        "<red>This cleric cannot cleanse curse level <yellow>%level%</yellow>.</red>");
                MessageUtils.sendMessage(player, GetMessageConfig.getPrefix(player, msg.replace("%level%", String.valueOf(active.getLevel()))));
                return false;
            }

            DeathCurse curse = active.getCurse();
            // With money cleansing disabled the cost is 0, so no economy is needed; negative
            // configured costs are treated as 0.
            double cost = isAllowCleanseWithMoney() ? Math.max(0.0, curse.getCleanseCost()) : 0.0;
            if (clericContext != null) {
                ClericNPCManager.ClericDefinition cleric = clericNPCManager.getCleric(clericContext.id()).orElse(null);
                // A cleric's own price rule replaces the curse cost before any charge is made.
                cost = clericNPCManager.effectivePrice(cleric, cost);
            }

            boolean charged = false;
            if (cost > 0.0) {
                if (plugin.getEco() == null) {
                    send(player, "Curse.EconomyUnavailable", "<red>Economy provider is unavailable!</red>");
                    return false;
                }
                // The balance is checked before withdrawing so a player who cannot pay gets the
                // cost shown instead of a failed transaction.
                if (!plugin.getEco().has(player, cost)) {
                    String msg = com.github.calneria.deathpenalty.utils.LanguageUtils.getMessage(player, "Curse.NotEnoughMoney", "<red>You need <yellow>$%cost%</yellow> to cleanse this death curse!</red>");
                    MessageUtils.sendMessage(player, GetMessageConfig.getPrefix(player, msg.replace("%cost%", money(cost))));
                    return false;
                }
                EconomyResponse response = plugin.getEco().withdrawPlayer(player, cost);
                if (response == null || !response.transactionSuccess()) {
                    send(player, "Curse.TransactionFailed", "<red>The cleansing payment failed. No curse was removed.</red>");
                    return false;
                }
                charged = true;
            }

            // Re-check after the payment: a changed curse or cleric wins over this stale request.
            if (activeCurses.get(uuid) != active
                    || clericContext != null && (!isValidClericContext(clericContext) || !canClericCleanse(clericContext, active.getLevel()))) {
                return compensateFailedCleanse(player, active, cost, charged, clericContext);
            }

            // The conditional remove still fails if the record changed between the check above and
            // this line.
            if (!activeCurses.remove(uuid, active)) {
                return compensateFailedCleanse(player, active, cost, charged, clericContext);
            }

            // The ticker is cancelled after the record is gone, so it cannot fire an expiry
            // message for a cleansed curse.
            TaskHandle ticker = tickerTasks.remove(uuid);
            if (ticker != null) {
                ticker.cancel();
            }

            try {
                removeCurseEffects(player, curse);
            } catch (Throwable error) {
                // After a refund the record is put back only if no newer one exists, effects are
                // restored from its level and time, and the countdown restarts.
                if (charged && refund(player, cost)) {
                    activeCurses.putIfAbsent(uuid, active);
                    reapplyCurseEffects(player, active);
                    startTicker(player);
                    send(player, "Curse.CleanseRefunded", "<red>Cleansing failed, so your payment was refunded.</red>");
                    return false;
                }
                // When nothing was charged or the refund fails, the curse stays removed, remaining
                // effects are cleared ignoring errors, and the cleanse counts as successful.
                activeCurses.remove(uuid, active);
                removeCurseEffectsBestEffort(player, curse);
                send(player, "Curse.CleanseCompensated",
                        "<yellow>The refund failed, so your curse was removed as compensation.</yellow>");
            }
            showCleanseSuccess(player, cost);
            if (clericContext != null) {
                // Only cleric cleanses are recorded, using the level read before removal.
                logCleanse(clericContext, player, curse, active.getLevel(), cost);
            }
            return true;
        } finally {
            cleanseInFlight.remove(uuid);
        }
    }

    public boolean isValidClericContext(ClericContext context) {
        // Unlike canClericCleanse, a null context is invalid here.
        if (context == null || !clericNPCManager.isEnabled()) {
            return false;
        }
        ClericNPCManager.ClericDefinition definition = clericNPCManager.getCleric(context.id()).orElse(null);
        return definition != null && definition.spawned();
    }

    public boolean canClericCleanse(ClericContext context, int level) {
        if (context == null) {
            // A null context means no cleric restriction, so any level may be cleansed.
            return true;
        }
        ClericNPCManager.ClericDefinition definition = clericNPCManager.getCleric(context.id()).orElse(null);
        // The cleric must still be spawned and list the exact curse level, e.g. a cleric allowing
        // {1, 2} refuses level 3.
        return definition != null && definition.spawned() && definition.allowedCurseLevels().contains(level);
    }

    private boolean compensateFailedCleanse(Player player, ActiveCurse active, double cost, boolean charged,
            ClericContext clericContext) {
        // If a charge cannot be refunded the player keeps what was paid for: the curse is removed
        // and the call reports success.
        if (charged && !refund(player, cost)) {
            activeCurses.remove(player.getUniqueId(), active);
            TaskHandle ticker = tickerTasks.remove(player.getUniqueId());
            if (ticker != null) {
                ticker.cancel();
            }
            removeCurseEffectsBestEffort(player, active.getCurse());
            send(player, "Curse.CleanseCompensated",
                    "<yellow>The refund failed, so your curse was removed as compensation.</yellow>");
            showCleanseSuccess(player, cost);
            if (clericContext != null) {
                logCleanse(clericContext, player, active.getCurse(), active.getLevel(), cost);
            }
            return true;
        }
        // Reached when nothing was charged or the refund succeeded; the record, if still present,
        // is left as it is.
        send(player, "Curse.CleanseChanged",
                "<red>Your curse or cleric changed during payment. Any charge was refunded.</red>");
        return false;
    }

    private boolean refund(Player player, double amount) {
        try {
            // Any failure, including an exception thrown by the economy, counts as no refund and
            // is logged rather than propagated.
            EconomyResponse response = plugin.getEco().depositPlayer(player, amount);
            return response != null && response.transactionSuccess();
        } catch (Throwable error) {
            plugin.getLogger().warning("Could not refund cleansing payment: " + error.getMessage());
            return false;
        }
    }

    private void removeCurseEffects(Player player, DeathCurse curse) {
        for (PotionEffectType effectType : curse.getPotionEffects().keySet()) {
            player.removePotionEffect(effectType);
        }
    }

    private void removeCurseEffectsBestEffort(Player player, DeathCurse curse) {
        // Each effect is removed separately so one failure does not stop the others.
        for (PotionEffectType effectType : curse.getPotionEffects().keySet()) {
            try {
                player.removePotionEffect(effectType);
            } catch (Throwable ignored) {
                // Best effort: failures are ignored.
            }
        }
    }

    private void reapplyCurseEffects(Player player, ActiveCurse active) {
        // Durations come from the record's remaining time, e.g. 12 s gives 240 ticks and 0 s gives
        // 1 tick; provider multipliers and bonuses are not reapplied.
        int duration = active.isPermanent() ? 999999 * 20
                : (int) Math.max(1, active.getRemainingSeconds() * 20);
        for (Map.Entry<PotionEffectType, Integer[]> entry : active.getCurse().getPotionEffects().entrySet()) {
            int amplifier = entry.getValue()[1] + active.getLevel() - 1;
            player.addPotionEffect(new PotionEffect(entry.getKey(), duration,
                    Math.max(0, amplifier), false, true, true));
        }
    }

    private void showCleanseSuccess(Player player, double cost) {
        Location location = player.getLocation();
        player.playSound(location, Sound.ITEM_TOTEM_USE, 0.7f, 1.2f);
        player.playSound(location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.5f);
        // Particles are skipped when the location has no world, while sounds and the message still
        // go out.
        if (location.getWorld() != null) {
            location.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
                    location.clone().add(0, 1, 0), 40, 0.5, 0.5, 0.5, 0.1);
            location.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                    location.clone().add(0, 1.2, 0), 20, 0.4, 0.4, 0.4, 0.1);
        }
        String msg = com.github.calneria.deathpenalty.utils.LanguageUtils
                .getMessage(player, "Curse.Cleansed", "<green>✨ Your death curse has been cleansed for <yellow>$%cost%</yellow>!</green>");
        MessageUtils.sendMessage(player, GetMessageConfig.getPrefix(player, msg.replace("%cost%", money(cost))));
    }

    private void logCleanse(ClericContext context, Player player, DeathCurse curse, int level, double cost) {
        if (plugin.getClericTransactionRepository() == null) {
            return;
        }
        Logger logger = plugin.getLogger();
        ClericTransaction transaction = ClericTransaction.curseCleanse(
                context.id(), context.name(), player.getUniqueId(), player.getName(),
                curse.getType().name(), level, BigDecimal.valueOf(cost), System.currentTimeMillis());
        // The insert completes later; a failure is only logged and does not undo the cleanse.
        plugin.getClericTransactionRepository().insert(transaction).exceptionally(error -> {
            logger.warning("Could not record cleric cleanse: " + error.getMessage());
            return null;
        });
    }

    private void send(Player player, String key, String fallback) {
        MessageUtils.sendMessage(player, GetMessageConfig.getPrefix(
                player, com.github.calneria.deathpenalty.utils.LanguageUtils.getMessage(player, key, fallback)));
    }

    private static String money(double value) {
        // Formats with two decimals and a dot regardless of server locale, e.g. 1234.5 becomes
        // "1234.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // ─── Silent Clears ────────────────────────────────────────────────────────

    public void clearCurseSilent(UUID uuid) {
        // Removes the record and stops the ticker without any message or sound; a UUID with no
        // record just has its ticker cancelled.
        if (uuid == null) return;
        ActiveCurse active = activeCurses.remove(uuid);
        TaskHandle ticker = tickerTasks.remove(uuid);
        if (ticker != null) ticker.cancel();

        // Remove potion effects if player online
        if (active != null) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                // Effect removal runs on the player's own scheduled context, and only when the
                // player is online.
                plugin.getPluginScheduler().runEntity(p, () -> {
                    for (PotionEffectType peType : active.getCurse().getPotionEffects().keySet()) {
                        p.removePotionEffect(peType);
                    }
                });
            }
        }
    }

    // ─── Tick / Expiry ────────────────────────────────────────────────────────

    public void startTicker(Player player) {
        UUID uuid = player.getUniqueId();
        // Nothing is scheduled for a player without a record.
        if (!activeCurses.containsKey(uuid)) return;

        // compute makes the check and the replacement atomic per UUID, so two callers cannot both
        // start a task.
        tickerTasks.compute(uuid, (ignored, existing) -> {
            if (existing != null && !existing.isCancelled()) {
                return existing;
            }
            // The task runs with a 20-tick delay and period, so a remaining time divisible by the
            // interval is seen at roughly one-second steps.
            return plugin.getPluginScheduler().repeatEntity(player, 20L, 20L, task -> {
                // A logged-out player's task stops itself; the record stays for a later restart of
                // the ticker.
                if (!player.isOnline()) {
                    task.cancel();
                    // Removing by both key and task leaves a newer task started for the same UUID
                    // in place.
                    tickerTasks.remove(uuid, task);
                    return;
                }

                ActiveCurse active = activeCurses.get(uuid);
                if (active == null) {
                    task.cancel();
                    tickerTasks.remove(uuid, task);
                    return;
                }

                // Action-bar settings are read on every tick, so changes apply without restarting
                // tasks; the interval is at least 1.
                boolean showActionBar = getCfg().getBoolean("ShowActionBarAlert", true);
                int interval = Math.max(1, getCfg().getInt("ActionBarIntervalSeconds", 5));

                if (active.isExpired()) {
                    // Conditional removal avoids dropping a record that replaced this one after
                    // the read above.
                    activeCurses.remove(uuid, active);
                    task.cancel();
                    tickerTasks.remove(uuid, task);
                    notifyCurseExpired(player, active);
                } else if (showActionBar) {
                    showCurseActionBar(player, active, interval);
                }
            });
        });
    }

    public void handleQuit(UUID uuid) {
        // Only the countdown stops; the curse record is kept, so the player is still cursed until
        // a ticker runs again.
        TaskHandle task = tickerTasks.remove(uuid);
        if (task != null) task.cancel();
    }

    private void notifyCurseExpired(Player player, ActiveCurse active) {
        for (PotionEffectType peType : active.getCurse().getPotionEffects().keySet()) {
            player.removePotionEffect(peType);
        }

        String msg = com.github.calneria.deathpenalty.utils.LanguageUtils
                .getMessage(player, "Curse.Expired", "<green>✨ The death curse on your soul has dissipated.</green>");
        MessageUtils.sendMessage(player, GetMessageConfig.getPrefix(player, msg));
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.8f, 1.5f);
    }

    private void showCurseActionBar(Player player, ActiveCurse active, int interval) {
        long remaining = active.getRemainingSeconds();
        String timeDisplay = active.isPermanent() ?
                com.github.calneria.deathpenalty.utils.LanguageUtils.getMessage(player, "Curse.PermanentLabel", "PERMANENT") : remaining + "s";

        // Permanent curses show on every tick; timed ones only when the remaining seconds are a
        // multiple of the interval, e.g. with interval 5 at 45 s but not at 44 s.
        if (active.isPermanent() || (remaining >= 0 && remaining % interval == 0)) {
            String bar = com.github.calneria.deathpenalty.utils.LanguageUtils
                    .getMessage(player, "Curse.ActionBar", "<red>☠ Death Curse: <yellow>%curse%</yellow> <gray>(<white>%time%</white>)</gray></red>");
            bar = bar
                    .replace("%curse%", active.getCurse().getDisplayName())
                    .replace("%time%", timeDisplay);

            MessageUtils.sendActionBar(player, bar);
        }
    }

    public void shutdown() {
        // Tasks are cancelled before the maps are cleared so no running tick finds its state gone
        // mid-way.
        for (TaskHandle task : tickerTasks.values()) {
            task.cancel();
        }
        tickerTasks.clear();
        cleanseInFlight.clear();
        if (clericNPCManager != null) {
            clericNPCManager.shutdown();
        }
        activeCurses.clear();
        curses.clear();
    }
}
