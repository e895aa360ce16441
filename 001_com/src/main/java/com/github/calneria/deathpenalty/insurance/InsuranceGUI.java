/*
 * Builds and runs a 54-slot chest menu showing a player's queue of insurance policies. The first
 * policy sits in the centre "active" slot and the rest fill a 21-slot reserve grid, surrounded by
 * tagged border panes and buy, guide and back buttons. One QueueListener is registered lazily and
 * guards every click, drag and close on menus whose holder is an InsuranceHolder. It lets only
 * policy items move between the active and reserve slots, and turns physical insurance items into
 * queued policies. After each allowed move, and again on close, updateQueueFromInventory reads the
 * layout back, relabels it and saves the new order through the InsuranceService. An optional
 * ClericContext disables direct buying and sends the back button to the cleric menu instead of the
 * info menu.
 */
package com.github.calneria.deathpenalty.insurance;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.curse.ClericContext;
import com.github.calneria.deathpenalty.gui.ClericGUI;
import com.github.calneria.deathpenalty.gui.InfoGUI;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class InsuranceGUI {
    /**
     * Set only inside the synchronized registerListener, so at most one QueueListener is
     * registered; nothing shown here resets it.
     */
    private static boolean listenerRegistered = false;

    // GUI Slot constants
    public static final int BUY_SLOT = 45;
    /**
     * The bottom row of the 54-slot chest runs from 45 to 53: 45 is its first slot, 49 its middle
     * and 53 its last, and the slots between them belong to BORDER_SLOTS.
     */
    public static final int INFO_SLOT = 49;
    public static final int BACK_SLOT = 53;
    /**
     * Slot 13 is row 1, column 4 (zero-based), the centre of the second row, flanked on both sides
     * by ACTIVE_FRAME_SLOTS.
     */
    public static final int ACTIVE_SLOT = 13;

    // Active slot frame slots
    public static final List<Integer> ACTIVE_FRAME_SLOTS = Arrays.asList(10, 11, 12, 14, 15, 16);

    /**
     * Three rows of seven inner columns (rows 2 to 4, columns 1 to 7), 21 slots in all. The list
     * order is the display order, so policy number i (0 = active) is drawn at QUEUE_SLOTS.get(i -
     * 1).
     */
    public static final List<Integer> QUEUE_SLOTS = Arrays.asList(
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    );

    /**
     * With the 6 frame slots, the active slot, the 21 queue slots and the 3 buttons, these 23
     * border slots cover all 54 slots exactly (23 + 6 + 1 + 21 + 3 = 54).
     */
    public static final Set<Integer> BORDER_SLOTS = new HashSet<>(Arrays.asList(
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 17,
            18, 26,
            27, 35,
            36, 44,
            46, 47, 48, 50, 51, 52
    ));

    /**
     * open calls this method, so the click protection exists before any menu is shown. The
     * synchronized block keeps two concurrent first calls from both registering a listener.
     */
    public static synchronized void registerListener(DeathPenaltyPlugin plugin) {
        if (!listenerRegistered) {
            plugin.getServer().getPluginManager().registerEvents(new QueueListener(plugin), plugin);
            listenerRegistered = true;
        }
    }

    /**
     * Opens the plain (non-cleric) version of the menu.
     */
    public static void open(Player player, DeathPenaltyPlugin plugin, InsuranceService service) {
        open(player, plugin, service, null);
    }

    /**
     * Refuses players without the permission and refuses when the service is disabled, otherwise
     * draws every slot and opens the menu. All of it runs inside LanguageUtils.withContext for the
     * player, and several lookups below call getMessage or getStringList without passing the
     * player.
     */
    public static void open(Player player, DeathPenaltyPlugin plugin, InsuranceService service, ClericContext clericContext) {
        LanguageUtils.withContext(player, () -> {
            registerListener(plugin);

            if (!player.hasPermission("deathpenalty.insurance.use")) {
                player.sendMessage(GetMessageConfig.noPermissionMessage(player));
                return;
            }

            if (!service.isEnabled()) {
                String disabledMsg = LanguageUtils.getMessage(player, "Insurance.Disabled", "<red>Death Insurance is currently disabled!");
                player.sendMessage(MessageUtils.colorAll(disabledMsg));
                return;
            }

            // The holder must exist before createInventory, which takes it. setInventory then
            // links it back. The listener recognises this menu only by checking that the holder is
            // an InsuranceHolder.
            InsuranceHolder holder = new InsuranceHolder(player, plugin, service, clericContext);

            // Fully configurable title
            String guiTitle = LanguageUtils.getMessage(player, "Insurance.GUI.Title", "<gold>Death Insurance Queue</gold>");
            Inventory inv = Bukkit.createInventory(holder, 54, MessageUtils.parse(guiTitle));
            holder.setInventory(inv);

            // Read once and shared by the buy-button lore and the guide lore. A MaxClaimsPerPlayer
            // of 0 is displayed as "Unlimited".
            int currentClaims = service.getClaims(player);
            int maxClaims = plugin.getInsuranceConfig().getInt("MaxClaimsPerPlayer", 10);
            double costPerClaim = plugin.getInsuranceConfig().getDouble("CostPerClaim", 150.00);
            String symbol = plugin.getMsgConfig().getString("MoneySymbol", "$");

            // Fill Outer Border
            ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta borderMeta = border.getItemMeta();
            if (borderMeta != null) {
                borderMeta.displayName(MessageUtils.parseGui(" "));
                // The gui_border tag is what isBorder looks for, so the click handler refuses any
                // click on this pane.
                borderMeta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_border"), PersistentDataType.BYTE, (byte) 1);
                border.setItemMeta(borderMeta);
            }
            for (int slot : BORDER_SLOTS) {
                inv.setItem(slot, border);
            }

            // Render Active Slot Frame (10, 11, 12, 14, 15, 16)
            ItemStack divider = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta divMeta = divider.getItemMeta();
            if (divMeta != null) {
                String divName = LanguageUtils.getMessage("Insurance.GUI.ActiveSlotDivider", "<dark_gray>-- [Active Slot] --</dark_gray>");
                divMeta.displayName(MessageUtils.parseGui(divName));
                // The frame panes carry the same gui_border tag as the outer border, so they are
                // equally immovable.
                divMeta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_border"), PersistentDataType.BYTE, (byte) 1);
                divider.setItemMeta(divMeta);
            }
            for (int slot : ACTIVE_FRAME_SLOTS) {
                inv.setItem(slot, divider);
            }

            // Fetch and render existing policies
            List<InsurancePolicy> policies = service.getPolicies(player);
            // With no policies, the active slot gets the red placeholder. Otherwise the policy at
            // index 0 of the service's order is shown there with position label 1.
            if (policies.isEmpty()) {
                inv.setItem(ACTIVE_SLOT, createActiveEmptyPlaceholder(plugin));
            } else {
                InsurancePolicy activePolicy = policies.get(0);
                inv.setItem(ACTIVE_SLOT, activePolicy.toGuiItem(plugin, 1));

                // Policy i goes to QUEUE_SLOTS.get(i - 1) with label i + 1. For example, with 3
                // policies, index 1 lands in slot 19 labelled 2 and index 2 in slot 20 labelled 3.
                // The loop stops after 21 reserve policies (22 in total); the rest are not drawn,
                // but step 4 of updateQueueFromInventory keeps them in the saved order.
                for (int i = 1; i < policies.size(); i++) {
                    int index = i - 1;
                    if (index >= QUEUE_SLOTS.size()) break;
                    InsurancePolicy queuePolicy = policies.get(i);
                    inv.setItem(QUEUE_SLOTS.get(index), queuePolicy.toGuiItem(plugin, i + 1));
                }
            }

            // Direct buying is offered only outside a cleric context and only when
            // AllowDirectPurchase is true; otherwise the slot holds a barrier instead.
            boolean allowDirectPurchase = clericContext == null && plugin.getInsuranceConfig().getBoolean("AllowDirectPurchase", true);
            if (allowDirectPurchase) {
                // Slot 45: Buy Button (Emerald) - Configurable
                ItemStack buyItem = new ItemStack(Material.EMERALD);
                ItemMeta buyMeta = buyItem.getItemMeta();
                if (buyMeta != null) {
                    String buyName = LanguageUtils.getMessage("Insurance.GUI.BuyButton.Name", "<green>+ Buy Death Insurance</green>");
                    buyMeta.displayName(MessageUtils.parseGui(buyName));

                    List<String> defaultBuyLore = Arrays.asList(
                            "<dark_gray>------------------------</dark_gray>",
                            "<aqua>Price per claim : </aqua><gold>%symbol%%cost%</gold>",
                            "<aqua>Total Claims    : </aqua><yellow>%claims%</yellow><gray> / %max%</gray>",
                            "<aqua>Your Balance    : </aqua><gold>%symbol%%balance%</gold>",
                            "",
                            "<yellow>Left-Click  : Buy 1x Claim</yellow>",
                            "<yellow>Right-Click : Buy 5x Claims</yellow>",
                            "<dark_gray>------------------------</dark_gray>"
                    );
                    List<String> rawBuyLore = LanguageUtils.getStringList("Insurance.GUI.BuyButton.Lore", defaultBuyLore);
                    List<String> formattedBuyLore = new ArrayList<>();
                    // Shows a balance of 0.0 when the plugin has no economy hook.
                    double bal = plugin.getEco() != null ? plugin.getEco().getBalance(player) : 0.0;
                    for (String line : rawBuyLore) {
                        // Cost and balance are formatted with Locale.ROOT to two decimals, so a
                        // cost of 150 shows as "150.00" with a dot separator whatever the server
                        // locale.
                        formattedBuyLore.add(line.replace("%symbol%", symbol)
                                .replace("%cost%", String.format(Locale.ROOT, "%.2f", costPerClaim))
                                .replace("%claims%", String.valueOf(currentClaims))
                                .replace("%max%", maxClaims == 0 ? "Unlimited" : String.valueOf(maxClaims))
                                .replace("%balance%", String.format(Locale.ROOT, "%.2f", bal)));
                    }
                    buyMeta.lore(MessageUtils.parseGuiList(formattedBuyLore));
                    buyItem.setItemMeta(buyMeta);
                }
                inv.setItem(BUY_SLOT, buyItem);
            } else {
                // Slot 45: Disabled Buy Button (Barrier) - Configurable
                ItemStack buyDisabled = new ItemStack(Material.BARRIER);
                ItemMeta dMeta = buyDisabled.getItemMeta();
                if (dMeta != null) {
                    // Chooses the cleric wording over the "disabled by administrator" wording for
                    // both the name and the lore keys.
                    boolean clericQueue = clericContext != null;
                    String disabledName = LanguageUtils.getMessage(
                            clericQueue ? "Insurance.GUI.ClericShopOnly.Name" : "Insurance.GUI.BuyDisabled.Name",
                            clericQueue ? "<gold>Buy Physical Items at the Shop</gold>" : "<red>Direct Purchase Disabled</red>"
                    );
                    dMeta.displayName(MessageUtils.parseGui(disabledName));

                    List<String> defaultDisabledLore = clericQueue
                            ? Arrays.asList(
                            "<gray>This queue does not sell account claims.</gray>",
                            "<gray>Return to the cleric shop to buy physical items.</gray>"
                    )
                            : Arrays.asList(
                            "<gray>Direct purchase is disabled by administrator.</gray>",
                            "<gray>Use physical insurance items to add claims.</gray>"
                    );
                    List<String> dLore = LanguageUtils.getStringList(
                            clericQueue ? "Insurance.GUI.ClericShopOnly.Lore" : "Insurance.GUI.BuyDisabled.Lore",
                            defaultDisabledLore
                    );

                    dMeta.lore(MessageUtils.parseGuiList(dLore));
                    buyDisabled.setItemMeta(dMeta);
                }
                inv.setItem(BUY_SLOT, buyDisabled);
            }

            // Slot 49: Guide Info Button (Totem of Undying) - Configurable
            ItemStack infoItem = new ItemStack(Material.TOTEM_OF_UNDYING);
            ItemMeta iMeta = infoItem.getItemMeta();
            if (iMeta != null) {
                String guideName = LanguageUtils.getMessage("Insurance.GUI.GuideButton.Name", "<gold>Insurance Queue Guide</gold>");
                iMeta.displayName(MessageUtils.parseGui(guideName));

                List<String> defaultGuideLore = Arrays.asList(
                        "<dark_gray>------------------------</dark_gray>",
                        "<aqua>Total Active Policies : </aqua><yellow>%claims%</yellow><gray> / %max%</gray>",
                        "",
                        "<green>CENTER SLOT (ROW 2):</green>",
                        "<gray>The policy in the center slot is</gray>",
                        "<yellow>READY TO USE</yellow><gray> on your next death.</gray>",
                        "",
                        "<gold>RESERVE QUEUE (ROWS 3-5):</gold>",
                        "<gray>Backup policies waiting in queue.</gray>",
                        "<gray>Drag & drop any policy to the center</gray>",
                        "<gray>slot to choose which one triggers first!</gray>",
                        "<dark_gray>------------------------</dark_gray>"
                );
                List<String> rawGuideLore = LanguageUtils.getStringList("Insurance.GUI.GuideButton.Lore", defaultGuideLore);
                List<String> formattedGuideLore = new ArrayList<>();
                // Only %claims% and %max% are substituted here; the guide lore has no price or
                // balance.
                for (String line : rawGuideLore) {
                    formattedGuideLore.add(line.replace("%claims%", String.valueOf(currentClaims))
                            .replace("%max%", maxClaims == 0 ? "Unlimited" : String.valueOf(maxClaims)));
                }
                iMeta.lore(MessageUtils.parseGuiList(formattedGuideLore));
                infoItem.setItemMeta(iMeta);
            }
            inv.setItem(INFO_SLOT, infoItem);

            // Slot 53: Back Arrow Button - Configurable
            ItemStack backItem = new ItemStack(Material.ARROW);
            ItemMeta backMeta = backItem.getItemMeta();
            if (backMeta != null) {
                String backName = LanguageUtils.getMessage("Insurance.GUI.BackButton.Name", "<red>< Back</red>");
                backMeta.displayName(MessageUtils.parseGui(backName));

                // The lore matches where the back click handler will send the player: the cleric
                // menu when a context exists, otherwise the info menu.
                String loreKey = clericContext == null
                        ? "Insurance.GUI.BackButton.Lore"
                        : "Insurance.GUI.BackButton.ClericLore";
                List<String> defaultBackLore = Collections.singletonList(
                        clericContext == null
                                ? "<gray>Return to Death Info menu (/dp info)</gray>"
                                : "<gray>Return to the Cleric sanctuary.</gray>"
                );
                List<String> backLore = LanguageUtils.getStringList(loreKey, defaultBackLore);
                backMeta.lore(MessageUtils.parseGuiList(backLore));
                backItem.setItemMeta(backMeta);
            }
            inv.setItem(BACK_SLOT, backItem);

            player.openInventory(inv);
        });
    }

    /**
     * A red pane tagged gui_placeholder, used for an empty active slot, both when the menu opens
     * and when updateQueueFromInventory finds no policies at all. The click handler lets a held
     * policy replace it and refuses every other interaction with it.
     */
    public static ItemStack createActiveEmptyPlaceholder(DeathPenaltyPlugin plugin) {
        ItemStack emptyActive = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta eMeta = emptyActive.getItemMeta();
        if (eMeta != null) {
            String title = LanguageUtils.getMessage("Insurance.GUI.ActiveEmpty.Name", "<red>Active Slot (Empty)</red>");
            eMeta.displayName(MessageUtils.parseGui(title));

            List<String> defaultLore = Arrays.asList(
                    "<dark_gray>------------------------</dark_gray>",
                    "<gray>No insurance is currently active.</gray>",
                    "<gray>Buy claims using the button below or</gray>",
                    "<gray>use an Insurance Scroll / Policy item.</gray>",
                    "<dark_gray>------------------------</dark_gray>"
            );
            List<String> lore = LanguageUtils.getStringList("Insurance.GUI.ActiveEmpty.Lore", defaultLore);

            eMeta.lore(MessageUtils.parseGuiList(lore));
            eMeta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_placeholder"), PersistentDataType.BYTE, (byte) 1);
            emptyActive.setItemMeta(eMeta);
        }
        return emptyActive;
    }

    /**
     * Policy items are recognised only by a STRING value under policy_instance_id. Without that
     * tag, physical insurance items and ordinary items return false.
     */
    public static boolean isPolicyGuiItem(DeathPenaltyPlugin plugin, ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        NamespacedKey idKey = new NamespacedKey(plugin, "policy_instance_id");
        return item.getItemMeta().getPersistentDataContainer().has(idKey, PersistentDataType.STRING);
    }

    /**
     * Builds its key from DeathPenaltyPlugin.getInstance() rather than a parameter, so it matches
     * tags written by createActiveEmptyPlaceholder when that method is given the same plugin
     * instance.
     */
    public static boolean isPlaceholder(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(new NamespacedKey(DeathPenaltyPlugin.getInstance(), "gui_placeholder"), PersistentDataType.BYTE);
    }

    public static boolean isBorder(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(new NamespacedKey(DeathPenaltyPlugin.getInstance(), "gui_border"), PersistentDataType.BYTE);
    }

    /**
     * Synchronize the policies in the open inventory to the player's queue state
     */
    public static void updateQueueFromInventory(Player player, Inventory inv, InsuranceHolder holder) {
        // Builds the new order as: the active slot, then the queue slots in slot order, then a
        // policy on the cursor, then any remaining saved policies. It then repairs the active
        // slot, renumbers the reserve labels and saves the whole list.
        DeathPenaltyPlugin plugin = holder.getPlugin();
        List<InsurancePolicy> newOrder = new ArrayList<>();
        // seenIds.add returns false for an id already collected, so each policy is kept once at
        // its first position. A policy found both in a slot and on the cursor keeps its slot
        // position.
        Set<String> seenIds = new HashSet<>();

        // 1. First look at what is currently in the ACTIVE SLOT (13)
        ItemStack activeItem = inv.getItem(ACTIVE_SLOT);
        InsurancePolicy activePolicy = null;
        // Air, placeholders and border panes are skipped. A stack that fromGuiItem cannot turn
        // into a policy (null) is skipped too.
        if (activeItem != null && !activeItem.getType().isAir() && !isPlaceholder(activeItem) && !isBorder(activeItem)) {
            activePolicy = InsurancePolicy.fromGuiItem(plugin, activeItem);
            if (activePolicy != null && seenIds.add(activePolicy.getId())) {
                newOrder.add(activePolicy);
            }
        }

        // 2. Scan scrolling QUEUE_SLOTS looking for dragged/moved policies
        Map<Integer, InsurancePolicy> queueFound = new LinkedHashMap<>();
        // queueFound is a LinkedHashMap, so its entries follow QUEUE_SLOTS order. Both the
        // promotion search and the renumbering below depend on that order.
        for (int slot : QUEUE_SLOTS) {
            ItemStack item = inv.getItem(slot);
            if (item != null && !item.getType().isAir() && !isPlaceholder(item) && !isBorder(item)) {
                InsurancePolicy p = InsurancePolicy.fromGuiItem(plugin, item);
                if (p != null && seenIds.add(p.getId())) {
                    newOrder.add(p);
                    queueFound.put(slot, p);
                }
            }
        }

        // 3. Also check if they are currently holding a policy item on their cursor
        ItemStack cursorItem = player.getItemOnCursor();
        // A policy held mid-move on the cursor is added after the slotted ones, so it stays in the
        // saved order instead of vanishing until it is put down.
        if (cursorItem != null && !cursorItem.getType().isAir() && isPolicyGuiItem(plugin, cursorItem)) {
            InsurancePolicy p = InsurancePolicy.fromGuiItem(plugin, cursorItem);
            if (p != null && seenIds.add(p.getId())) {
                newOrder.add(p);
            }
        }

        // 4. Policies that have no slot here (past the 21 queue slots, or added to the service
        // after this menu was drawn) are kept after the shown ones, in their saved order.
        for (InsurancePolicy p : holder.getService().getPolicies(player)) {
            if (seenIds.add(p.getId())) {
                newOrder.add(p);
            }
        }

        // If the Active Slot is empty, promote the first queued policy into it
        if (activePolicy == null && !newOrder.isEmpty()) {
            // Promotion example: the active slot is emptied, and slot 19 holds B while slot 20
            // holds C. B becomes active, slot 19 is cleared, and C keeps slot 20 but is relabelled
            // 2.
            activePolicy = newOrder.get(0);
            inv.setItem(ACTIVE_SLOT, activePolicy.toGuiItem(plugin, 1));
            // Remove it from its old slot
            Iterator<Map.Entry<Integer, InsurancePolicy>> it = queueFound.entrySet().iterator();
            // Only the first matching entry is cleared. If the promoted policy came from the
            // cursor or from the saved list, it is in no queue slot and nothing is cleared.
            while (it.hasNext()) {
                Map.Entry<Integer, InsurancePolicy> entry = it.next();
                if (entry.getValue().getId().equals(activePolicy.getId())) {
                    inv.setItem(entry.getKey(), null);
                    it.remove();
                    break;
                }
            }
        } else if (activePolicy != null) {
            // Render updated Active Slot clean
            inv.setItem(ACTIVE_SLOT, activePolicy.toGuiItem(plugin, 1));
        } else {
            // Reached only when the menu and the service hold no policies at all.
            inv.setItem(ACTIVE_SLOT, createActiveEmptyPlaceholder(plugin));
        }

        // Fill other queue slots with the remaining policies in their slot order
        int reserveIndex = 1;
        // Labels restart at 2 and follow slot order, but items stay in the slots the player chose;
        // gaps are not closed. For example, policies in slots 19 and 25 become labels 2 and 3 and
        // stay in slots 19 and 25.
        for (Map.Entry<Integer, InsurancePolicy> entry : queueFound.entrySet()) {
            int slot = entry.getKey();
            InsurancePolicy p = entry.getValue();
            inv.setItem(slot, p.toGuiItem(plugin, reserveIndex + 1));
            reserveIndex++;
        }

        // Saves the full order, including the cursor policy and policies that have no slot in the
        // menu.
        holder.getService().setPolicies(player, newOrder);
    }

    /**
     * Marks a chest as this menu and carries the player, plugin, service and optional cleric
     * context that the listener needs for each event.
     */
    public static class InsuranceHolder implements InventoryHolder {
        private final Player player;
        private final DeathPenaltyPlugin plugin;
        private final InsuranceService service;
        private final ClericContext clericContext;
        /**
         * Null until setInventory runs, because the inventory can only be created after this
         * holder exists.
         */
        private Inventory inventory;

        public InsuranceHolder(Player player, DeathPenaltyPlugin plugin, InsuranceService service) {
            this(player, plugin, service, null);
        }

        public InsuranceHolder(Player player, DeathPenaltyPlugin plugin, InsuranceService service, ClericContext clericContext) {
            this.player = player;
            this.plugin = plugin;
            this.service = service;
            this.clericContext = clericContext;
        }

        public Player getPlayer() { return player; }
        public DeathPenaltyPlugin getPlugin() { return plugin; }
        public InsuranceService getService() { return service; }
        public ClericContext getClericContext() { return clericContext; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    /**
     * A single listener instance handles every player's insurance menu. Each handler first checks
     * the holder type and ignores all other inventories.
     */
    public static class QueueListener implements Listener {
        private final DeathPenaltyPlugin plugin;

        public QueueListener(DeathPenaltyPlugin plugin) {
            this.plugin = plugin;
        }

        @EventHandler(priority = EventPriority.HIGH)
        public void onInventoryClick(InventoryClickEvent event) {
            // Clicks in any inventory not owned by an InsuranceHolder pass through untouched.
            if (!(event.getInventory().getHolder() instanceof InsuranceHolder)) return;
            InsuranceHolder holder = (InsuranceHolder) event.getInventory().getHolder();
            Player player = (Player) event.getWhoClicked();
            LanguageUtils.withContext(player, () -> {

                // Drop keys, number-key hotbar swaps and double-click stack gathering are all
                // cancelled outright, because each can move items between this menu and the
                // player's inventory or the world.
                if (event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP) {
                    event.setCancelled(true);
                    return;
                }

                if (event.getClick() == ClickType.NUMBER_KEY) {
                    event.setCancelled(true);
                    return;
                }

                if (event.getClick() == ClickType.DOUBLE_CLICK) {
                    event.setCancelled(true);
                    return;
                }

                int rawSlot = event.getRawSlot();
                // Negative raw slots (clicks outside the window) are cancelled.
                if (rawSlot < 0 || rawSlot == -999 || event.getSlotType() == InventoryType.SlotType.OUTSIDE) {
                    event.setCancelled(true);
                    return;
                }

                // Raw slots from 54 upward belong to the player's own inventory below the 54-slot
                // chest. Every click there is cancelled. A shift-click on a physical insurance
                // item converts the whole stack, and a shift-click on any other non-empty item
                // gets the rejection message.
                if (rawSlot >= 54) {
                    event.setCancelled(true);
                    ItemStack current = event.getCurrentItem();
                    if (event.isShiftClick() && holder.getService().getInsuranceItem().isInsuranceItem(current)) {
                        convertPhysical(player, holder, current, current.getAmount(), false);
                    } else if (event.isShiftClick() && current != null && !current.getType().isAir()) {
                        reject(player);
                    }
                    return;
                }

                // Left-click buys 1 claim and right-click buys 5. In a cleric menu this slot holds
                // the barrier and the click does nothing. A successful purchase reopens the menu
                // so counts, balance and queue are redrawn.
                if (rawSlot == BUY_SLOT) {
                    event.setCancelled(true);
                    if (holder.getClericContext() != null) return;
                    int amount = event.isRightClick() ? 5 : 1;
                    if (holder.getService().buyInsurance(player, amount, holder.getClericContext())) {
                        open(player, holder.getPlugin(), holder.getService(), holder.getClericContext());
                    }
                    return;
                }
                // The menu is closed before the next one opens. Any Throwable from playing the
                // sound is swallowed, so a sound failure cannot stop the navigation.
                if (rawSlot == BACK_SLOT) {
                    event.setCancelled(true);
                    player.closeInventory();
                    try {
                        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                    } catch (Throwable ignored) {}
                    if (holder.getClericContext() != null) {
                        ClericGUI.open(player, holder.getClericContext());
                    } else {
                        InfoGUI.setupInfo(player);
                    }
                    return;
                }
                // Decoration and the guide button are read-only.
                if (BORDER_SLOTS.contains(rawSlot) || ACTIVE_FRAME_SLOTS.contains(rawSlot) || rawSlot == INFO_SLOT) {
                    event.setCancelled(true);
                    return;
                }

                // Only the active slot and the queue slots can pass this check.
                if (rawSlot != ACTIVE_SLOT && !QUEUE_SLOTS.contains(rawSlot)) {
                    event.setCancelled(true);
                    return;
                }

                ItemStack current = event.getCurrentItem();
                ItemStack cursor = event.getCursor();

                // A physical insurance item on the cursor dropped on a queue or active slot
                // converts exactly one item, taken from the cursor.
                if (holder.getService().getInsuranceItem().isInsuranceItem(cursor)) {
                    event.setCancelled(true);
                    convertPhysical(player, holder, cursor, 1, true);
                    return;
                }
                // A shift-click or off-hand swap would move the policy out into the player's own
                // inventory, so it is refused.
                if (event.isShiftClick() || event.getClick() == ClickType.SWAP_OFFHAND) {
                    event.setCancelled(true);
                    return;
                }
                if (isBorder(current)) {
                    event.setCancelled(true);
                    return;
                }

                // When the player holds a policy, the placeholder is removed so the click drops
                // the policy into the now-empty slot. Without a policy on the cursor, the click is
                // cancelled, so the placeholder can never be picked up.
                if (isPlaceholder(current)) {
                    if (cursor != null && !cursor.getType().isAir() && isPolicyGuiItem(plugin, cursor)) {
                        event.setCurrentItem(null);
                    } else {
                        event.setCancelled(true);
                        return;
                    }
                }
                // Ordinary items cannot be placed into the queue. An empty cursor or a policy on
                // the cursor continues, so a pickup or a swap goes through.
                if (cursor != null && !cursor.getType().isAir() && !isPolicyGuiItem(plugin, cursor)) {
                    event.setCancelled(true);
                    reject(player);
                    return;
                }
                // While this handler runs, the click's item move has not yet been applied, so the
                // read-back is handed to the plugin scheduler instead of running inline. The check
                // inside skips the update if the player has since left the menu.
                plugin.getPluginScheduler().runEntity(player, () -> {
                    if (player.getOpenInventory().getTopInventory().getHolder() instanceof InsuranceHolder) {
                        updateQueueFromInventory(player, player.getOpenInventory().getTopInventory(), holder);
                    }
                });
            });
        }

        /**
         * Claims added = max(1, itemCount) × claims per item. If multiplyExact overflows, the
         * method returns without consuming anything. It also refuses, again consuming nothing,
         * when a positive cap would be exceeded. For example, with a cap of 10 and 8 claims held,
         * a stack of 2 items worth 2 claims each adds 4, and 12 > 10 is refused.
         */
        private void convertPhysical(Player player, InsuranceHolder holder, ItemStack physical, int itemCount, boolean cursor) {
            InsuranceItem insuranceItem = holder.getService().getInsuranceItem();
            int claimsPerItem = insuranceItem.getClaims(physical);
            int policiesToAdd;
            try {
                policiesToAdd = Math.multiplyExact(Math.max(1, itemCount), claimsPerItem);
            } catch (ArithmeticException ignored) {
                return;
            }
            int max = holder.getPlugin().getInsuranceConfig().getInt("MaxClaimsPerPlayer", 10);
            if (max > 0 && holder.getService().getClaims(player) + policiesToAdd > max) {
                String message = LanguageUtils.getMessage("Insurance.Queue.MaxClaims", "<red>That stack would exceed the maximum of <yellow>%max%</yellow> claims.</red>");
                player.sendMessage(MessageUtils.colorAll(message.replace("%max%", String.valueOf(max))));
                return;
            }
            // Uses the item's own policy data when fromItemStack can read it, and otherwise builds
            // a policy from config using the item's id.
            InsurancePolicy template = InsurancePolicy.fromItemStack(holder.getPlugin(), physical);
            if (template == null) {
                template = InsurancePolicy.fromConfig(holder.getPlugin(), insuranceItem.getItemId(physical));
            }
            List<InsurancePolicy> additions = new ArrayList<>(policiesToAdd);
            for (int i = 0; i < policiesToAdd; i++) {
                // Each added claim is a separate copy of the template.
                additions.add(template.copy());
            }
            if (cursor) {
                // Cursor mode always consumes a single item: the cursor is cleared when it holds
                // the last item, otherwise its amount drops by one.
                if (physical.getAmount() <= 1) {
                    player.setItemOnCursor(null);
                } else {
                    physical.setAmount(physical.getAmount() - 1);
                }
            } else {
                // Shift-click mode consumes itemCount items, clamped so the amount never goes
                // below zero.
                physical.setAmount(Math.max(0, physical.getAmount() - itemCount));
            }
            holder.getService().addPolicies(player, additions);
            String message = LanguageUtils.getMessage("Insurance.Queue.Inserted", "<green>Added <yellow>%claims%</yellow> insurance claims to your queue.</green>");
            player.sendMessage(MessageUtils.colorAll(message.replace("%claims%", String.valueOf(policiesToAdd))));
            // Reopening redraws the whole menu so the new policies appear in their slots.
            open(player, holder.getPlugin(), holder.getService(), holder.getClericContext());
        }

        /**
         * The shared refusal message for non-insurance items.
         */
        private void reject(Player player) {
            String onlyPoliciesMsg = LanguageUtils.getMessage("Insurance.OnlyPoliciesAllowed", "<red>Only physical insurance items or queued policies are allowed here!</red>");
            player.sendMessage(MessageUtils.colorAll(onlyPoliciesMsg));
        }

        @EventHandler(priority = EventPriority.HIGH)
        public void onInventoryDrag(InventoryDragEvent event) {
            // Drags outside an InsuranceHolder menu are ignored.
            if (!(event.getInventory().getHolder() instanceof InsuranceHolder)) return;
            InsuranceHolder holder = (InsuranceHolder) event.getInventory().getHolder();
            Player player = (Player) event.getWhoClicked();

            // Ensure all affected slots are the active slot or queue slots
            for (int rawSlot : event.getRawSlots()) {
                // One disallowed slot cancels the whole drag, including any slot in the player's
                // own inventory (raw slot 54 or above).
                if (rawSlot != ACTIVE_SLOT && !QUEUE_SLOTS.contains(rawSlot)) {
                    event.setCancelled(true);
                    return;
                }
            }

            // getOldCursor is the stack as it was before the drag spread it. Only policy items, or
            // air, may be dragged.
            ItemStack draggedItem = event.getOldCursor();
            if (draggedItem != null && !draggedItem.getType().isAir() && !isPolicyGuiItem(plugin, draggedItem)) {
                event.setCancelled(true);
                return;
            }

            // Deferred for the same reason as in the click handler: the drag has not yet been
            // applied while this handler runs.
            plugin.getPluginScheduler().runEntity(player, () -> {
                if (player.getOpenInventory().getTopInventory().getHolder() instanceof InsuranceHolder) {
                    updateQueueFromInventory(player, player.getOpenInventory().getTopInventory(), holder);
                }
            });
        }

        /**
         * Runs at MONITOR, after other listeners. It still changes the closing inventory and saves
         * the queue.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getInventory().getHolder() instanceof InsuranceHolder)) return;
            InsuranceHolder holder = (InsuranceHolder) event.getInventory().getHolder();
            Player player = (Player) event.getPlayer();

            // Safely recover picked up policy if the player cursor had one while closing
            ItemStack cursor = event.getView().getCursor();
            // A policy still on the cursor at close goes into the first empty queue slot, with a
            // provisional label that updateQueueFromInventory then rewrites. Failing that, it goes
            // into an active slot that is empty or holds the placeholder. If neither is free, it
            // is not placed, and step 4 keeps it only if the service still lists it.
            if (cursor != null && !cursor.getType().isAir() && isPolicyGuiItem(plugin, cursor)) {
                InsurancePolicy orphan = InsurancePolicy.fromGuiItem(plugin, cursor);
                // The cursor is cleared before placement, so the policy is neither left with the
                // player nor counted twice when updateQueueFromInventory reads the cursor.
                event.getView().setCursor(null);
                if (orphan != null) {
                    boolean placed = false;
                    // First try the empty queue slots
                    for (int slot : QUEUE_SLOTS) {
                        ItemStack slotItem = event.getInventory().getItem(slot);
                        if (slotItem == null || slotItem.getType().isAir()) {
                            event.getInventory().setItem(slot, orphan.toGuiItem(plugin, 99));
                            placed = true;
                            break;
                        }
                    }
                    if (!placed) {
                        ItemStack activeItem = event.getInventory().getItem(ACTIVE_SLOT);
                        if (activeItem == null || activeItem.getType().isAir() || isPlaceholder(activeItem)) {
                            event.getInventory().setItem(ACTIVE_SLOT, orphan.toGuiItem(plugin, 1));
                        }
                    }
                }
            }

            // Save the current queue state
            updateQueueFromInventory(player, event.getInventory(), holder);
        }
    }
}
