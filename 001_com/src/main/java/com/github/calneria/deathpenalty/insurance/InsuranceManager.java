/*
 * Tracks each player's death insurance policies in memory by UUID, loading them from the database
 * on first access and writing every change back on an async task. Purchases pass through a
 * per-player in-flight guard, then permission, config and cleric checks, a Vault charge, and
 * policy creation, with a refund attempted if a later step fails. On death the first stored policy
 * is consumed; otherwise the first insurance item found in the inventory covers the death, and its
 * leftover charges become stored policies up to the per-player limit. Claim counts are always the
 * size of the policy list returned by getPolicies.
 */
package com.github.calneria.deathpenalty.insurance;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.curse.ClericContext;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.database.cleric.ClericTransaction;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class InsuranceManager implements InsuranceService {

    private final DeathPenaltyPlugin plugin;
    private final InsuranceItem insuranceItem;

    // In-memory claim caches
    private final Map<UUID, Integer> claimsCache = new ConcurrentHashMap<>();
    /**
     * Holds one policy list per player. Each write replaces the whole entry and never edits it in
     * place, because getPolicies only hands out copies.
     */
    private final Map<UUID, List<InsurancePolicy>> policyCache = new ConcurrentHashMap<>();
    /**
     * UUIDs of players whose purchase is still running. Set.add returns false for a UUID already
     * present, and that is how a second concurrent purchase gets rejected.
     */
    private final Set<UUID> purchaseInFlight = ConcurrentHashMap.newKeySet();

    public InsuranceManager(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        this.insuranceItem = new InsuranceItem(plugin);

        // The GUI listener is registered each time a manager is constructed.
        InsuranceGUI.registerListener(plugin);
    }

    private FileConfiguration getCfg() {
        return plugin.getInsuranceConfig();
    }

    @Override
    public boolean isEnabled() {
        // The feature counts as enabled when the "Enable" key is missing.
        return getCfg().getBoolean("Enable", true);
    }

    @Override
    public InsuranceItem getInsuranceItem() {
        return insuranceItem;
    }

    @Override
    public List<InsurancePolicy> getPolicies(Player player) {
        // A null player gets a new empty list, never null, so callers can add to the result
        // directly.
        if (player == null) return new ArrayList<>();
        UUID uuid = player.getUniqueId();

        // 1. Check In-Memory Cache
        List<InsurancePolicy> cached = policyCache.get(uuid);
        if (cached != null) {
            // The caller receives a copy, so changing it leaves the cache untouched. Changes only
            // take effect once the list is passed back through setPolicies.
            return new ArrayList<>(cached);
        }

        // 2. Fetch from Database on cache miss
        ProcessDB db = new ProcessDB(plugin);
        // A cache miss loads from the database on the calling thread, and the result seeds both
        // caches before a copy is returned.
        List<InsurancePolicy> dbPolicies = db.getInsurancePolicies(uuid);
        policyCache.put(uuid, new ArrayList<>(dbPolicies));
        claimsCache.put(uuid, dbPolicies.size());
        return new ArrayList<>(dbPolicies);
    }

    @Override
    public void setPolicies(Player player, List<InsurancePolicy> policies) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();

        // A null list is treated as an empty one, so passing null clears all of the player's
        // policies.
        List<InsurancePolicy> safeCopy = policies != null ? new ArrayList<>(policies) : new ArrayList<>();
        policyCache.put(uuid, safeCopy);
        claimsCache.put(uuid, safeCopy.size());

        // The async task gets its own list, so the database write never shares a list object with
        // the cache.
        List<InsurancePolicy> databaseCopy = new ArrayList<>(safeCopy);
        ProcessDB db = new ProcessDB(plugin);
        // The cache is updated right away and the database write runs later, so reads made
        // immediately afterward see the new state before it is stored.
        plugin.getPluginScheduler().runAsync(() -> db.setInsurancePolicies(uuid, playerName, databaseCopy));
    }

    /**
     * Creates an insurance policy snapshot from the current default configuration values.
     */
    public InsurancePolicy snapshotDefaultPolicy() {
        // Builds the policy from the config section for the "book" key, the same key used for
        // every default claim in this class.
        return InsurancePolicy.fromConfig(plugin, "book");
    }

    /**
     * Fills both caches without scheduling a database write, unlike setPolicies.
     */
    public void cacheLoadedPolicies(UUID uuid, List<InsurancePolicy> policies) {
        List<InsurancePolicy> safeCopy = policies != null ? new ArrayList<>(policies) : new ArrayList<>();
        policyCache.put(uuid, safeCopy);
        claimsCache.put(uuid, safeCopy.size());
    }

    @Override
    public void addPolicy(Player player, InsurancePolicy policy) {
        if (player == null || policy == null) return;
        // This is a read-modify-write cycle: it takes a copy from getPolicies, appends, then
        // stores the result and schedules persistence through setPolicies.
        List<InsurancePolicy> current = getPolicies(player);
        current.add(policy);
        setPolicies(player, current);
    }

    @Override
    public void addPolicies(Player player, List<InsurancePolicy> newPolicies) {
        // A null or empty batch returns early, so no database write is scheduled.
        if (player == null || newPolicies == null || newPolicies.isEmpty()) return;
        List<InsurancePolicy> current = getPolicies(player);
        current.addAll(newPolicies);
        setPolicies(player, current);
    }

    @Override
    public int getClaims(Player player) {
        if (player == null) return 0;
        // The count is the policy list size, which can trigger a database load on a cache miss.
        return getPolicies(player).size();
    }

    @Override
    public void addClaims(Player player, int amount) {
        if (player == null || amount <= 0) return;
        List<InsurancePolicy> current = getPolicies(player);
        for (int i = 0; i < amount; i++) {
            // Each added claim is a fresh default "book" policy built from the current config.
            current.add(InsurancePolicy.fromConfig(plugin, "book"));
        }
        setPolicies(player, current);
    }

    @Override
    public void setClaims(Player player, int amount) {
        if (player == null) return;
        List<InsurancePolicy> current = getPolicies(player);
        // Negative amounts clamp to zero. For example, with 2 policies and a target of 5, three
        // default policies are appended. With 5 policies and a target of 3, only the first three
        // are kept.
        int target = Math.max(0, amount);
        if (target == 0) {
            current.clear();
        } else if (current.size() < target) {
            int toAdd = target - current.size();
            for (int i = 0; i < toAdd; i++) {
                current.add(InsurancePolicy.fromConfig(plugin, "book"));
            }
        } else if (current.size() > target) {
            // The sublist is copied because subList returns a view backed by the original list.
            current = new ArrayList<>(current.subList(0, target));
        }
        setPolicies(player, current);
    }

    @Override
    public boolean hasInsurance(Player player) {
        // When the feature is disabled this returns false even if the player has stored policies.
        if (!isEnabled() || player == null) return false;
        return getClaims(player) > 0;
    }

    @Override
    public boolean buyInsurance(Player player, int claims) {
        return buyInsurance(player, claims, null);
    }

    @Override
    public boolean buyInsurance(Player player, int claims, ClericContext clericContext) {
        if (player == null) return false;
        UUID playerId = player.getUniqueId();
        // If the guard already holds the player's UUID, the purchase is refused without touching
        // money or policies.
        if (!purchaseInFlight.add(playerId)) {
            player.sendMessage(MessageUtils.colorAll(getMessage("PurchaseInProgress",
                    "<yellow>Your insurance purchase is already being processed.</yellow>")));
            return false;
        }
        try {
            return buyInsuranceInternal(player, claims, clericContext);
        } finally {
            // Removing the flag in finally releases it on every exit path, including early false
            // returns and exceptions.
            purchaseInFlight.remove(playerId);
        }
    }

    private boolean buyInsuranceInternal(Player player, int claims, ClericContext clericContext) {
        // The whole purchase runs inside LanguageUtils.withContext for this player, and its return
        // value becomes the result.
        return LanguageUtils.withContext(player, () -> {
        // Permission Check
        if (!player.hasPermission("deathpenalty.insurance.buy")) {
            player.sendMessage(GetMessageConfig.noPermissionMessage(player));
            return false;
        }

        // Check if feature is enabled
        if (!isEnabled()) {
            player.sendMessage(MessageUtils.colorAll(getMessage("Disabled", "<red>Insurance system is currently disabled!")));
            return false;
        }

        // The cleric is validated before any money is taken, so an unavailable cleric costs the
        // player nothing. It is checked a second time after the withdrawal.
        if (clericContext != null && (plugin.getCurseManager() == null
                || !plugin.getCurseManager().isValidClericContext(clericContext))) {
            player.sendMessage(MessageUtils.colorAll(getMessage("ClericUnavailable",
                    "<red>This cleric is no longer available. Purchase cancelled.</red>")));
            return false;
        }

        // AllowDirectPurchase only applies when no cleric is involved. Cleric purchases skip this
        // check.
        if (clericContext == null && !getCfg().getBoolean("AllowDirectPurchase", true)) {
            player.sendMessage(MessageUtils.colorAll(getMessage("DirectPurchaseDisabled", "<red>Direct insurance purchase is currently disabled! You can only use Insurance Items in your inventory.")));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return false;
        }

        // Normalize count
        int finalClaims = Math.max(1, claims);
        int maxClaims = getCfg().getInt("MaxClaimsPerPlayer", 10);
        int current = getClaims(player);

        // A limit of zero or less disables the cap. For example, with a limit of 10, 8 current
        // claims and 3 requested, 11 exceeds 10 and the purchase is rejected.
        if (maxClaims > 0 && (current + finalClaims) > maxClaims) {
            String rawMsg = getMessage("MaxClaimsReached", "<red>You have reached the maximum allowed insurance claims (<yellow>%max%<red>)!");
            String msg = rawMsg.replace("%max%", String.valueOf(maxClaims)).replace("%current%", String.valueOf(current));
            player.sendMessage(MessageUtils.colorAll(msg));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return false;
        }

        // A negative configured cost is clamped to zero. At 150.0 per claim, 3 claims cost 450.0.
        double costPerClaim = Math.max(0.0, getCfg().getDouble("CostPerClaim", 150.0));
        double totalCost = costPerClaim * finalClaims;

        // Vault Integration
        double paidAmount = 0.0;
        Economy eco = plugin.getEco();
        // With no economy hooked or a zero total, nothing is charged and paidAmount stays 0.0.
        if (eco != null && totalCost > 0.0) {
            double balance = eco.getBalance(player);
            if (balance < totalCost) {
                String symbol = plugin.getMsgConfig().getString("MoneySymbol", "$");
                String rawMsg = getMessage("NotEnoughMoney", "<red>You need <yellow>%symbol%%cost% <red>to purchase insurance! Your balance: <yellow>%symbol%%balance%");
                String formatted = rawMsg.replace("%symbol%", symbol)
                        .replace("%cost%", String.format(Locale.ROOT, "%.2f", totalCost))
                        .replace("%balance%", String.format(Locale.ROOT, "%.2f", balance));
                player.sendMessage(MessageUtils.colorAll(formatted));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return false;
            }
            EconomyResponse resp = eco.withdrawPlayer(player, totalCost);
            if (resp == null || !resp.transactionSuccess()) {
                player.sendMessage(MessageUtils.colorAll("<red>Transaction failed! Insurance could not be purchased."));
                return false;
            }
            // paidAmount records what was actually withdrawn, so every refund below returns
            // exactly that amount.
            paidAmount = totalCost;
        }

        // The cleric may have become invalid while the money was being withdrawn. eco is non-null
        // whenever paidAmount is positive, because paidAmount is only set inside the eco branch.
        if (clericContext != null && (plugin.getCurseManager() == null
                || !plugin.getCurseManager().isValidClericContext(clericContext))) {
            if (paidAmount > 0.0) {
                EconomyResponse refund = eco.depositPlayer(player, paidAmount);
                if (refund == null || !refund.transactionSuccess()) {
                    player.sendMessage(MessageUtils.colorAll(getMessage("PurchaseCompensated",
                            "<yellow>The cleric changed and the refund failed; contact an administrator.</yellow>")));
                    plugin.getLogger().severe("Could not refund " + paidAmount
                            + " after invalidated cleric insurance purchase for " + player.getName());
                    return false;
                }
            }
            player.sendMessage(MessageUtils.colorAll(getMessage("ClericUnavailable",
                    "<red>This cleric is no longer available. Purchase cancelled and refunded.</red>")));
            return false;
        }

        // Any Throwable while adding the policies triggers a refund of the amount paid.
        try {
            List<InsurancePolicy> newPolicies = new ArrayList<>();
            for (int i = 0; i < finalClaims; i++) {
                newPolicies.add(InsurancePolicy.fromConfig(plugin, "book"));
            }
            addPolicies(player, newPolicies);
        } catch (Throwable error) {
            // When nothing was paid, the purchase counts as already refunded, so only the failure
            // message is chosen.
            boolean refunded = paidAmount <= 0.0;
            if (!refunded && eco != null) {
                EconomyResponse refund = eco.depositPlayer(player, paidAmount);
                refunded = refund != null && refund.transactionSuccess();
            }
            plugin.getLogger().severe("Insurance purchase commit failed for " + player.getName()
                    + ": " + error.getMessage());
            player.sendMessage(MessageUtils.colorAll(getMessage(
                    refunded ? "PurchaseRefunded" : "PurchaseCompensated",
                    refunded ? "<red>The purchase failed, so your payment was refunded.</red>"
                            : "<yellow>The purchase and refund both failed; contact an administrator.</yellow>")));
            return false;
        }

        String symbol = plugin.getMsgConfig().getString("MoneySymbol", "$");
        String rawPurchased = getMessage("Purchased", "<gold><green>Successfully purchased <yellow>%claims%x <green>Death Insurance Claim(s) for <gold>%symbol%%cost%<green>!");
        String purchasedMsg = rawPurchased.replace("%claims%", String.valueOf(finalClaims))
                .replace("%symbol%", symbol)
                .replace("%cost%", String.format(Locale.ROOT, "%.2f", totalCost));
        player.sendMessage(MessageUtils.colorAll(purchasedMsg));
        // getClaims reads the cache that addPolicies just replaced, so the new total already
        // includes this purchase.
        player.sendMessage(MessageUtils.colorAll("<gray>Current Coverage: <yellow>" + getClaims(player) + " <gray>active death claim(s)."));

        // Particle Effects on Location
        Location loc = player.getLocation();
        if (loc.getWorld() != null) {
            loc.getWorld().spawnParticle(
                    Particle.TOTEM_OF_UNDYING,
                    loc.clone().add(0, 1.2, 0),
                    30,
                    0.4, 0.5, 0.4,
                    0.15
            );
        }
        player.playSound(loc, Sound.ITEM_ARMOR_EQUIP_NETHERITE, 1f, 1f);

        // The sale record is inserted without waiting. A failure is only logged and does not undo
        // the purchase, which has already returned true.
        if (clericContext != null && plugin.getClericTransactionRepository() != null) {
            Logger logger = plugin.getLogger();
            plugin.getClericTransactionRepository()
                    .insert(ClericTransaction.insuranceSale(clericContext.id(), clericContext.name(),
                            player.getUniqueId(), player.getName(), "book", finalClaims,
                            BigDecimal.valueOf(paidAmount), System.currentTimeMillis()))
                    .exceptionally(failure -> {
                        logger.warning("Could not record cleric insurance sale: " + failure.getMessage());
                        return null;
                    });
        }
        return true;
        });
    }

    @Override
    public InsuranceCoverageResult consumeInsuranceOnDeath(Player player) {
        // When the feature is disabled or the player is null, no coverage is returned and no
        // policy or item is consumed.
        if (!isEnabled() || player == null) return InsuranceCoverageResult.none();

        return LanguageUtils.withContext(player, () -> {
        List<InsurancePolicy> policies = getPolicies(player);

        // Priority 1: claims stored on the player's account
        if (!policies.isEmpty()) {
            // Stored policies are consumed from the front of the list, and the shortened list is
            // saved before the result is built.
            InsurancePolicy activePolicy = policies.remove(0);
            setPolicies(player, policies);

            int percent = activePolicy.getPercent();
            boolean pMoney = activePolicy.isProtectMoney();
            boolean pExp = activePolicy.isProtectExp();
            boolean pItems = activePolicy.isProtectItems();
            boolean pMonsters = activePolicy.isPreventMonsters();

            // The remaining count passed here is measured after the removal.
            triggerProtectionVisuals(player, policies.size(), false, percent);
            return new InsuranceCoverageResult(true, percent, pMoney, pExp, pItems, pMonsters, false, policies.size());
        }

        // Priority 2: inventory item claim fallback
        if (getCfg().getBoolean("AutoConsumeFromInventory", true)) {
            // Slots are scanned in index order, and the first insurance item found covers the
            // death and ends the scan.
            for (int i = 0; i < player.getInventory().getSize(); i++) {
                ItemStack item = player.getInventory().getItem(i);
                if (insuranceItem.isInsuranceItem(item)) {
                    int itemClaims = insuranceItem.getClaims(item);
                    // The coverage result is built from the item before the stack is reduced. The
                    // remaining count in the result is itemClaims - 1, the charge used for this
                    // death.
                    InsuranceCoverageResult result = insuranceItem.getCoverageResult(item, Math.max(0, itemClaims - 1));

                    // The item's own policy data is used as the template. If none can be read, the
                    // config section named by the item's id is used instead.
                    InsurancePolicy policyTemplate = InsurancePolicy.fromItemStack(plugin, item);
                    if (policyTemplate == null) {
                        policyTemplate = InsurancePolicy.fromConfig(plugin, insuranceItem.getItemId(item));
                    }

                    // Consume one item from the stack
                    if (item.getAmount() > 1) {
                        item.setAmount(item.getAmount() - 1);
                    } else {
                        player.getInventory().setItem(i, null);
                    }

                    // Convert remaining claims (itemClaims - 1) into independent policies in user profile
                    if (itemClaims > 1) {
                        int remainingToAdd = itemClaims - 1;
                        // Leftover charges are capped by the same per-player limit as purchases.
                        // For example, an item with 5 claims, a limit of 10 and 8 stored claims
                        // leaves 4 leftovers, which are cut to 2. The other 2 are not stored.
                        int maxClaims = plugin.getInsuranceConfig().getInt("MaxClaimsPerPlayer", 10);
                        int currentClaims = getClaims(player);

                        if (maxClaims > 0 && (currentClaims + remainingToAdd) > maxClaims) {
                            remainingToAdd = Math.max(0, maxClaims - currentClaims);
                        }

                        if (remainingToAdd > 0) {
                            List<InsurancePolicy> toAdd = new ArrayList<>();
                            for (int k = 0; k < remainingToAdd; k++) {
                                // Each stored claim is a separate copy, so the new policies do not
                                // share one template object.
                                toAdd.add(policyTemplate.copy());
                            }
                            addPolicies(player, toAdd);
                        }
                    }

                    // The player is told how many claims were actually stored, which the
                    // per-player limit may have cut below itemClaims - 1.
                    triggerProtectionVisuals(player, getClaims(player), true, result.getPercent());
                    return result;
                }
            }
        }

        // Reached when the player has no stored policies and either no insurance item was found or
        // the inventory fallback is disabled.
        return InsuranceCoverageResult.none();
        });
    }

    /**
     * Plays the configured particles and sound, then sends a chat block and an action bar showing
     * the coverage percent and remaining claims.
     */
    private void triggerProtectionVisuals(Player player, int remainingClaims, boolean fromItem, int percent) {
        // Totem particle and message popup
        if (getCfg().getBoolean("Effects.TotemAnimation", true)) {
            Location loc = player.getLocation();
            if (loc.getWorld() != null) {
                loc.getWorld().spawnParticle(
                        Particle.TOTEM_OF_UNDYING,
                        loc.clone().add(0, 1.0, 0),
                        45,
                        0.5, 0.7, 0.5,
                        0.2
                );
                loc.getWorld().spawnParticle(
                        Particle.ENCHANT,
                        loc.clone().add(0, 1.0, 0),
                        30,
                        0.6, 0.8, 0.6,
                        0.5
                );
            }
        }

        if (getCfg().getBoolean("Effects.SoundEffect", true)) {
            // If the totem sound throws, the shield block sound is played instead.
            try {
                player.playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.8f, 1.2f);
            } catch (Throwable t) {
                player.playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1f, 1f);
            }
        }

        String alertTitle = MessageUtils.colorAll(getMessage("ActivatedOnDeath", "<gold><bold> DEATH INSURANCE ACTIVATED! "));
        String rawDetail = fromItem ?
                getMessage("ActivatedOnDeathDetailItem", "<green>An <yellow>Insurance Item <green>from your inventory protected your belongings (<aqua>%percent%% coverage<green>)!") :
                getMessage("ActivatedOnDeathDetailAccount", "<green>Your active <yellow>Death Insurance <green>protected your belongings (<aqua>%percent%% coverage<green>)!");
        // With a percent of 50, "%percent%% coverage" becomes "50% coverage", because only the
        // placeholder is replaced and the extra % stays.
        String detailMsg = MessageUtils.colorAll(rawDetail.replace("%percent%", String.valueOf(percent)));
        String rawRemaining = getMessage("ActivatedRemaining", "<gray>Remaining Insurance Claims: <yellow>%remaining%");
        String remainingMsg = MessageUtils.colorAll(rawRemaining.replace("%remaining%", String.valueOf(remainingClaims)));

        player.sendMessage(" ");
        player.sendMessage(alertTitle);
        player.sendMessage(detailMsg);
        player.sendMessage(remainingMsg);
        player.sendMessage(" ");

        String rawActionBar = getMessage("ActionBarProtected", "<gold> <green>Protected by Insurance (<aqua>%percent%%<green>)! <dark_gray>[ <yellow>%remaining% Left <dark_gray>]");
        // The action bar text is placeholder-filled here and is not passed through colorAll,
        // unlike the chat lines.
        MessageUtils.sendActionBar(player, rawActionBar
                .replace("%percent%", String.valueOf(percent))
                .replace("%remaining%", String.valueOf(remainingClaims)));
    }

    @Override
    public ItemStack createInsuranceItem(InsuranceItemType type, int claims) {
        return insuranceItem.create(type, claims);
    }

    @Override
    public ItemStack createInsuranceItem(String itemKey, int claims) {
        return insuranceItem.create(itemKey, claims);
    }

    @Override
    public void openInsuranceGUI(Player player) {
        InsuranceGUI.open(player, plugin, this);
    }

    @Override
    public void openInsuranceGUI(Player player, ClericContext clericContext) {
        InsuranceGUI.open(player, plugin, this, clericContext);
    }

    @Override
    public void openAdminGUI(Player player) {
        InsuranceAdminGUI.open(player, plugin);
    }

    @Override
    public void clearCache() {
        // Clearing also drops in-flight purchase flags. The next access to any player reloads from
        // the database.
        claimsCache.clear();
        policyCache.clear();
        purchaseInFlight.clear();
    }

    @Override
    public void cleanupPlayer(UUID uuid) {
        // After this, the player's next getPolicies call reloads from the database.
        if (uuid == null) return;
        claimsCache.remove(uuid);
        policyCache.remove(uuid);
        purchaseInFlight.remove(uuid);
    }

    private String getMessage(String key, String def) {
        // Every key is looked up under the "Insurance." prefix, and def is passed along as the
        // fallback text.
        return LanguageUtils.getMessage("Insurance." + key, def);
    }
}
