/*
 * Bukkit listener that turns a right-clicked insurance item into policies held by the player, and
 * keeps tagged items out of crafting, totem resurrection, foreign containers and item drops. The
 * constructor registers the handlers itself, so creating an instance is enough to make it active.
 * A right-click passes through hand, permission, a per-player 500 ms cooldown, premium edition,
 * service-enabled and claim-limit checks, then consumes one item and hands one policy copy per
 * claim to the service. On join, policies are loaded from the database on an async task and cached
 * back on the player's own scheduler; on quit the cooldown entry and the service's per-player
 * state are dropped.
 */
package com.github.calneria.deathpenalty.insurance;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.Edition;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class InsuranceListener implements Listener {

    private final DeathPenaltyPlugin plugin;
    private final InsuranceService insuranceService;
    /**
     * Time in milliseconds of the last accepted right-click per player UUID; a concurrent map
     * because entries are touched from event handlers, and each entry is removed when that player
     * quits.
     */
    private final Map<UUID, Long> clickCooldown = new ConcurrentHashMap<>();

    public InsuranceListener(DeathPenaltyPlugin plugin, InsuranceService insuranceService) {
        this.plugin = plugin;
        this.insuranceService = insuranceService;
        // Each constructed instance registers its own set of handlers with the plugin manager.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // ──────────────────────────────────────────────
    // 1. Player Right-Click Interaction (Usages)
    // ──────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Left clicks and physical interactions return here, so only right-clicks can consume an
        // item.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (item == null) return;

        InsuranceItem insuranceItem = insuranceService.getInsuranceItem();
        if (!insuranceItem.isInsuranceItem(item)) return;

        // Double-hand trigger protection: if triggered from off-hand, check if main-hand also is insurance
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            ItemStack main = event.getPlayer().getInventory().getItemInMainHand();
            if (insuranceItem.isInsuranceItem(main)) {
                return; // Ignore; let main hand trigger handle it
            }
        }

        // Cancel event immediately
        event.setCancelled(true);

        Player player = event.getPlayer();

        // Permission check
        if (!player.hasPermission("deathpenalty.insurance.use")) {
            // The event is already cancelled at this point, so a player without permission also
            // gets no vanilla use of the item.
            player.sendMessage(GetMessageConfig.noPermissionMessage());
            return;
        }

        // Cooldown prevention (500ms)
        long now = System.currentTimeMillis();
        Long last = clickCooldown.get(player.getUniqueId());
        // Example: accepted click at t=1000, next at t=1400 gives 400 < 500 and returns without
        // updating the map; a click at t=1500 gives 500 and passes.
        if (last != null && now - last < 500) return;
        // The timestamp is stored before the premium, enabled and limit checks, so an attempt
        // rejected by those still starts a new 500 ms window.
        clickCooldown.put(player.getUniqueId(), now);

        // Edition / Premium Check
        if (!Edition.isPremium()) {
            player.sendMessage(MessageUtils.colorAll("<gold>[DeathPenalty] <red>Death Insurance is a <gold>★ PREMIUM <red>feature!"));
            return;
        }

        if (!insuranceService.isEnabled()) {
            player.sendMessage(MessageUtils.colorAll("<red>Insurance system is currently disabled!"));
            return;
        }

        // For an insurance item this is at least 1, because getClaims clamps missing or smaller
        // stored values up to 1.
        int claims = insuranceItem.getClaims(item);
        InsuranceItemType type = insuranceItem.getType(item);

        // Maximum limit validation
        int maxClaims = plugin.getInsuranceConfig().getInt("MaxClaimsPerPlayer", 10);
        int current = insuranceService.getClaims(player);
        // Example: MaxClaimsPerPlayer 10, current 8, item worth 3 gives 11 > 10 and is refused; a
        // limit of 0 or below turns the check off.
        if (maxClaims > 0 && current + claims > maxClaims) {
            player.sendMessage(MessageUtils.colorAll("<red>You cannot use this! Maximum allowed claims is <yellow>" + maxClaims + "<red> (You currently have <yellow>" + current + "<red>)."));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }

        // Resolve active policy data stored on item or construct defaults
        InsurancePolicy policyTemplate = InsurancePolicy.fromItemStack(plugin, item);
        // When the item yields no policy, one is built from the config entry named by the item's
        // stored id.
        if (policyTemplate == null) {
            policyTemplate = InsurancePolicy.fromConfig(plugin, insuranceItem.getItemId(item));
        }

        // Decrement / Remove Item
        if (item.getAmount() > 1) {
            // A stack loses one item; a single item is cleared from the hand that fired the event,
            // so each accepted use consumes exactly one item.
            item.setAmount(item.getAmount() - 1);
        } else {
            if (event.getHand() == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(null);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
        }

        // Add one policy per claim to the player
        List<InsurancePolicy> toAdd = new ArrayList<>();
        for (int i = 0; i < claims; i++) {
            // copy() is called once per claim, so an item worth 3 claims adds three policies built
            // from the same template.
            toAdd.add(policyTemplate.copy());
        }
        insuranceService.addPolicies(player, toAdd);

        // Visual effects and feedback
        Location loc = player.getLocation();
        if (loc.getWorld() != null) {
            loc.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, loc.clone().add(0, 1.2, 0), 30, 0.4, 0.6, 0.4, 0.12);
            loc.getWorld().spawnParticle(Particle.ENCHANT, loc.clone().add(0, 1.2, 0), 25, 0.5, 0.5, 0.5, 0.2);
        }
        try {
            // Any Throwable from this sound is swallowed so the remaining sound and messages still
            // run.
            player.playSound(loc, Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.1f);
        } catch (Throwable ignored) {
        }
        player.playSound(loc, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.4f);

        String itemTypeName = (type == InsuranceItemType.BOOK) ? "Insurance Policy" : "Insurance Scroll";
        // Read after addPolicies so the messages show the total including the claims just added.
        int newTotal = insuranceService.getClaims(player);
        
        player.sendMessage(MessageUtils.colorAll("<gold>✦ <green>You have consumed an <yellow>" + itemTypeName + "<green>! (<aqua>" + policyTemplate.getPercent() + "% coverage<green>, <yellow>+" + claims + " <green>Death Coverage)"));
        player.sendMessage(MessageUtils.colorAll("<gray>Current Insurance: <yellow>" + newTotal + " <gray>active claims."));
        MessageUtils.sendActionBar(player, "<gold> <green>Insurance Activated (<aqua>" + policyTemplate.getPercent() + "%<green>)! <dark_gray>[ <yellow>" + newTotal + " Claims Total <dark_gray>]");
    }

    // ──────────────────────────────────────────────
    // 2. Crafting Recipe Protection (Anti-Crafting)
    // ──────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        InsuranceItem insuranceItem = insuranceService.getInsuranceItem();
        // Any tagged ingredient in the grid, or a tagged result, clears the output, so insurance
        // items can neither be crafted with nor crafted out of recipes; empty grid slots count as
        // not tagged.
        boolean taggedIngredient = Arrays.stream(event.getInventory().getMatrix()).anyMatch(insuranceItem::isInsuranceItem);
        if (taggedIngredient || insuranceItem.isInsuranceItem(event.getInventory().getResult())) {
            event.getInventory().setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCraft(CraftItemEvent event) {
        InsuranceItem insuranceItem = insuranceService.getInsuranceItem();
        boolean taggedIngredient = Arrays.stream(event.getInventory().getMatrix()).anyMatch(insuranceItem::isInsuranceItem);
        // Repeats the check when the craft is taken, cancelling it and clearing the result as a
        // second guard after the prepare step.
        if (taggedIngredient || insuranceItem.isInsuranceItem(event.getCurrentItem())) {
            event.setCancelled(true);
            event.setCurrentItem(null);
        }
    }

    // ──────────────────────────────────────────────
    // 3. Resurrection Interception
    // ──────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onResurrect(EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Without a hand there is no item to inspect, so the event is left alone.
        if (event.getHand() == null) return;
        ItemStack used = event.getHand() == EquipmentSlot.OFF_HAND ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        if (insuranceService.getInsuranceItem().isInsuranceItem(used)) {
            // Stops a resurrection triggered through the hand that holds an insurance item.
            event.setCancelled(true);
        }
    }

    // ──────────────────────────────────────────────
    // 4. Protect Containers / Anvils from misuse
    // ──────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onTaggedInventoryUse(InventoryClickEvent event) {
        // The plugin's own GUI and plain player-inventory views are exempt; in survival the own
        // inventory view has the 2x2 crafting grid as its top inventory. With any other container
        // open, a click is cancelled whenever the cursor, the clicked slot or the hotbar or
        // off-hand item a swap key would move holds an insurance item, even in the bottom
        // inventory.
        if (event.getView().getTopInventory().getHolder() instanceof InsuranceGUI.InsuranceHolder) return;
        if (event.getView().getTopInventory().getType() == InventoryType.PLAYER || event.getView().getTopInventory().getType() == InventoryType.CREATIVE
            || event.getView().getTopInventory().getType() == InventoryType.CRAFTING) return;
        InsuranceItem insuranceItem = insuranceService.getInsuranceItem();
        // A number key press yields the hotbar item at that index, the off-hand swap key yields
        // the off-hand item, any other click yields null, which counts as not tagged.
        ItemStack swapped = event.getHotbarButton() >= 0 ? event.getWhoClicked().getInventory().getItem(event.getHotbarButton())
            : event.getClick() == ClickType.SWAP_OFFHAND ? event.getWhoClicked().getInventory().getItemInOffHand() : null;
        if (insuranceItem.isInsuranceItem(event.getCursor()) || insuranceItem.isInsuranceItem(event.getCurrentItem()) || insuranceItem.isInsuranceItem(swapped)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onTaggedInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof InsuranceGUI.InsuranceHolder) return;
        if (insuranceService.getInsuranceItem().isInsuranceItem(event.getOldCursor())) {
            // Raw slots below the top inventory's size belong to the open container; a drag that
            // lands only in the player's own slots is allowed, e.g. raw slot 30 with a 27-slot
            // chest.
            if (event.getRawSlots().stream().anyMatch(slot -> slot < event.getView().getTopInventory().getSize())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrop(PlayerDropItemEvent event) {
        if (insuranceService.getInsuranceItem().isInsuranceItem(event.getItemDrop().getItemStack())) {
            // Cancelling keeps the item in the player's inventory instead of spawning it in the
            // world.
            event.setCancelled(true);
        }
    }

    // ──────────────────────────────────────────────
    // 5. Load Data for Joining Players
    // ──────────────────────────────────────────────
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!insuranceService.isEnabled()) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Taken here, before the async task, so the database load works from a value captured now;
        // null when the service is not an InsuranceManager.
        InsurancePolicy fallbackPolicy = (insuranceService instanceof InsuranceManager manager)
            ? manager.snapshotDefaultPolicy()
            : null;
        plugin.getPluginScheduler().runAsync(() -> {
            // A new ProcessDB is created per load and runs off the player's thread; the result is
            // only handed back through runEntity.
            List<InsurancePolicy> loaded = new ProcessDB(plugin).getInsurancePolicies(uuid, fallbackPolicy);
            plugin.getPluginScheduler().runEntity(player, () -> {
                // The player may have left before the load finished; caching is skipped then, so a
                // departed player gets no cached policies.
                if (player.isOnline() && player.getUniqueId().equals(uuid)
                    && insuranceService instanceof InsuranceManager manager) {
                    manager.cacheLoadedPolicies(uuid, loaded);
                }
            });
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        clickCooldown.remove(uuid);
        // Guards against a null service so quitting still clears the cooldown entry above.
        if (insuranceService != null) {
            insuranceService.cleanupPlayer(uuid);
        }
    }
}
