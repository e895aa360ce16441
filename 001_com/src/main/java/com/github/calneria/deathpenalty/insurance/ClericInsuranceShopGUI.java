/*
 * Builds and runs a 54-slot chest shop where a player buys insurance items from a cleric. open
 * checks permissions and the cleric, covers every slot with glass panes, then places each
 * configured item that the cleric sells with price lore, plus queue, pricing-info and back buttons
 * in the bottom row. A ShopHolder tags the inventory with its cleric context, so the single
 * ShopListener, registered on the first open, can recognise shop clicks, cancel them and send them
 * to the queue GUI, the cleric GUI or purchase. purchase checks everything again, takes money
 * through Vault, rechecks the cleric, hands out the items, records the sale and reopens the shop.
 */
package com.github.calneria.deathpenalty.insurance;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.curse.ClericContext;
import com.github.calneria.deathpenalty.curse.ClericNPCManager;
import com.github.calneria.deathpenalty.database.cleric.ClericTransaction;
import com.github.calneria.deathpenalty.gui.ClericGUI;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ClericInsuranceShopGUI {
    /**
     * Six rows of nine slots. Raw slots 0 to 53 are the shop itself, and the listener ignores
     * clicks outside that range.
     */
    private static final int SIZE = 54;
    /**
     * The bottom row starts here. Item slots at or above this value are skipped, so configured
     * items can never cover the queue, info or back buttons.
     */
    private static final int QUEUE_SLOT = 45;
    private static final int INFO_SLOT = 49;
    private static final int BACK_SLOT = 53;
    // Players with a purchase in progress, so repeated clicks are ignored
    private static final Set<UUID> PURCHASES = ConcurrentHashMap.newKeySet();
    /**
     * Guarded by the synchronized register, so only one ShopListener is ever added however many
     * times the shop opens.
     */
    private static boolean registered;

    private ClericInsuranceShopGUI() {
    }

    public static synchronized void register(DeathPenaltyPlugin plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new ShopListener(plugin), plugin);
            registered = true;
        }
    }

    /**
     * Returns without a message if the plugin, its insurance service or the context is missing.
     * Permission failures, a vanished cleric and a disabled shop each send their own message
     * instead.
     */
    public static void open(Player player, ClericContext context) {
        LanguageUtils.withContext(player, () -> {
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            if (plugin == null || plugin.getInsuranceService() == null || context == null) return;
            if (!player.hasPermission("deathpenalty.insurance.use")
                    || !player.hasPermission("deathpenalty.insurance.buy")) {
                player.sendMessage(GetMessageConfig.noPermissionMessage(player));
                return;
            }
            // Stale item keys are cleared before the cleric is read, so the listing below only
            // sees keys that still exist.
            plugin.getCurseManager().getClericNPCManager().cleanupDeletedInsuranceItemKeys(context.id());
            ClericNPCManager.ClericDefinition cleric = currentCleric(plugin, context);
            if (cleric == null) {
                player.sendMessage(MessageUtils.colorAll(message("Insurance.Shop.ClericUnavailable",
                        "<red>This cleric is no longer available.</red>")));
                return;
            }
            if (!cleric.shopEnabled()) {
                player.sendMessage(MessageUtils.colorAll(message("Insurance.Shop.Disabled.Message",
                        "<red>This cleric's insurance shop is disabled.</red>")));
                return;
            }
            // Registration happens lazily here, before any shop inventory exists that the listener
            // would need to catch.
            register(plugin);
            ShopHolder holder = new ShopHolder(context);
            Inventory inventory = Bukkit.createInventory(holder, SIZE,
                    MessageUtils.parse(message("Insurance.Shop.Title", "<gold>Cleric Insurance Shop</gold>")));
            // The holder must exist before createInventory, so its inventory reference can only be
            // filled in afterwards.
            holder.inventory = inventory;
            // Panes go in first; every later setItem overwrites a pane in its slot.
            fill(inventory);
            ConfigurationSection items = plugin.getInsuranceConfig().getConfigurationSection("Items");
            // Slot 22 is the middle of the third row, where a single barrier shows that nothing is
            // for sale.
            if (cleric.insuranceItemKeys().isEmpty() || items == null) {
                inventory.setItem(22, button(Material.BARRIER,
                        message("Insurance.Shop.Empty.Name", "<red>No Insurance Items Sold</red>"),
                        LanguageUtils.getStringList(player, "Insurance.Shop.Empty.Lore",
                                List.of("<gray>This cleric has no insurance items available.</gray>"))));
            } else {
                // Counts every item the cleric sells, even one with an explicit slot. With no
                // ShopSlot or Slot set, the first sold item lands at 10 and the third at 12.
                int fallbackSlot = 10;
                for (String key : items.getKeys(false)) {
                    if (!cleric.insuranceItemKeys().contains(key.toLowerCase(java.util.Locale.ROOT))) continue;
                    String path = "Items." + key;
                    // ShopSlot wins over Slot, which wins over the running fallback.
                    int slot = plugin.getInsuranceConfig().getInt(path + ".ShopSlot",
                            plugin.getInsuranceConfig().getInt(path + ".Slot", fallbackSlot));
                    fallbackSlot++;
                    if (slot < 0 || slot >= QUEUE_SLOT) continue;
                    // Zero or negative Claims values become 1.
                    int claims = Math.max(1, plugin.getInsuranceConfig().getInt(path + ".Claims", 1));
                    double base = plugin.getCurseManager().getClericNPCManager().resolveClericBasePrice(cleric, key);
                    double effective = plugin.getCurseManager().getClericNPCManager().effectivePrice(cleric, base);
                    ItemStack display = plugin.getInsuranceService().createInsuranceItem(key, claims);
                    appendShopLore(display, key, claims, base, effective, cleric);
                    inventory.setItem(slot, display);
                }
            }
            inventory.setItem(QUEUE_SLOT, button(Material.CHEST,
                    message("Insurance.Shop.Queue.Name", "<aqua>Insurance Queue</aqua>"),
                    LanguageUtils.getStringList(player, "Insurance.Shop.Queue.Lore",
                            List.of("<gray>Insert or reorder purchased policies.</gray>"))));
            inventory.setItem(INFO_SLOT, button(Material.GOLD_INGOT,
                    message("Insurance.Shop.Info.Name", "<gold>Cleric Pricing</gold>"),
                    localizedPricingLore(cleric)));
            inventory.setItem(BACK_SLOT, button(Material.ARROW,
                    message("Insurance.Shop.Back.Name", "<red>Back</red>"), List.of()));
            player.openInventory(inventory);
        });
    }

    /**
     * Appends the template lines after any lore the item already has. The copied list keeps the
     * original lines in place.
     */
    private static void appendShopLore(ItemStack item, String key, int claims, double base, double effective,
                                       ClericNPCManager.ClericDefinition cleric) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        for (String line : LanguageUtils.getStringList("Insurance.Shop.ItemLore", List.of(
                "",
                "<gray>Item key: <white>%item%</white></gray>",
                "<gray>Claims each: <yellow>%claims%</yellow></gray>",
                "<gray>Base price: <white>%base%</white></gray>",
                "<gold>Price each: <yellow>%price%</yellow></gold>",
                "<green>Left click: buy 1</green>",
                "<green>Right click: buy 5</green>"))) {
            lore.add(MessageUtils.parseGui(line
                    .replace("%item%", key)
                    .replace("%claims%", String.valueOf(claims))
                    .replace("%base%", money(base))
                    .replace("%price%", money(effective))
                    .replace("%multiplier%", money(cleric.priceMultiplier()))
                    .replace("%discount%", money(cleric.discountPercent()))));
        }
        meta.lore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Returns raw strings with placeholders filled in. button turns them into components.
     */
    private static List<String> localizedPricingLore(ClericNPCManager.ClericDefinition cleric) {
        List<String> result = new ArrayList<>();
        for (String line : LanguageUtils.getStringList("Insurance.Shop.Info.Lore", List.of(
                "<gray>Price multiplier: <yellow>%multiplier%x</yellow></gray>",
                "<gray>Discount: <green>%discount%%</green></gray>"))) {
            result.add(line.replace("%multiplier%", money(cleric.priceMultiplier()))
                    .replace("%discount%", money(cleric.discountPercent())));
        }
        return result;
    }

    /**
     * Rechecks permission, cleric and item on every click, because the shop may have been open
     * while things changed. Messages the player on each failure, except when the cleric context is
     * gone or the item is not an insurance item.
     */
    private static void purchase(Player player, ShopHolder holder, ItemStack clicked, int quantity) {
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        // add returns false while another purchase by this player is running. That call returns
        // before the try, so it never removes the other call's marker.
        if (!PURCHASES.add(player.getUniqueId())) return;
        try {
            if (!player.hasPermission("deathpenalty.insurance.use")
                    || !player.hasPermission("deathpenalty.insurance.buy")) {
                player.sendMessage(GetMessageConfig.noPermissionMessage());
                return;
            }
            ClericNPCManager.ClericDefinition cleric = currentCleric(plugin, holder.context);
            InsuranceItem insuranceItem = plugin.getInsuranceService().getInsuranceItem();
            if (cleric == null || !insuranceItem.isInsuranceItem(clicked)) return;
            String key = insuranceItem.getItemId(clicked);
            if (!cleric.shopEnabled() || !cleric.insuranceItemKeys().contains(key)) {
                tell(player, "Insurance.Shop.ItemUnavailable",
                        "<red>This cleric does not sell that insurance item.</red>");
                return;
            }
            String path = "Items." + key;
            int claims = Math.max(1, plugin.getInsuranceConfig().getInt(path + ".Claims", 1));
            double base = plugin.getCurseManager().getClericNPCManager().resolveClericBasePrice(cleric, key);
            // Left click at an effective price of 12.5 gives 12.5, and right click gives 62.5.
            double total = plugin.getCurseManager().getClericNPCManager().effectivePrice(cleric, base)
                    * quantity;
            ItemStack physical = insuranceItem.create(key, claims);
            physical.setAmount(quantity);
            // Checked before any money moves, so a full inventory costs nothing.
            if (!hasCapacity(player, physical)) {
                tell(player, "Insurance.Shop.InventoryFull",
                        "<red>Your inventory does not have enough space.</red>");
                return;
            }

            Economy economy = plugin.getEco();
            // A free item skips the economy entirely, so it works even when no Vault economy is
            // present.
            if (total > 0.0D && (economy == null || economy.getBalance(player) < total)) {
                tell(player, "Insurance.Shop.NotEnoughMoney", "<red>You need <yellow>%cost%</yellow> for this purchase.</red>",
                        "%cost%", money(total));
                return;
            }

            // null stands for no withdrawal, and that is accepted only when the total is free.
            EconomyResponse withdrawal = total <= 0.0D ? null : economy.withdrawPlayer(player, total);
            if (total > 0.0D && (withdrawal == null || !withdrawal.transactionSuccess())) {
                tell(player, "Insurance.Shop.TransactionFailed", "<red>The transaction failed.</red>");
                return;
            }
            // The cleric may have despawned or stopped selling the key while the money was taken.
            // A paid amount is deposited back before refusing.
            if (!currentClericStillValid(plugin, cleric.id(), key)) {
                if (total > 0.0D) economy.depositPlayer(player, total);
                tell(player, "Insurance.Shop.ClericUnavailable", "<red>This cleric is no longer available.</red>");
                return;
            }
            player.getInventory().addItem(physical);
            tell(player, "Insurance.Shop.Purchased",
                    "<green>Purchased <yellow>%quantity%x %item%</yellow> for <gold>%cost%</gold>.</green>",
                    "%quantity%", String.valueOf(quantity), "%item%", key, "%cost%", money(total));
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8F, 1.3F);
            if (plugin.getClericTransactionRepository() != null) {
                ClericTransaction transaction = ClericTransaction.insuranceSale(cleric.id(), cleric.name(),
                        player.getUniqueId(), player.getName(), key, quantity, BigDecimal.valueOf(total),
                        System.currentTimeMillis());
                // A failed insert is only logged. The player already has the items and the money
                // is already taken.
                plugin.getClericTransactionRepository().insert(transaction).exceptionally(error -> {
                    plugin.getLogger().warning("Could not record cleric insurance sale: " + error.getMessage());
                    return null;
                });
            }
            // Reopening rebuilds the shop from the current cleric definition.
            open(player, new ClericContext(cleric.id(), cleric.name()));
        } finally {
            // Runs on every path, including early returns and exceptions, so the player can buy
            // again.
            PURCHASES.remove(player.getUniqueId());
        }
    }

    /**
     * Simulates the insert without changing anything: each empty slot absorbs a full stack and
     * each matching stack absorbs its free room. Adding 5 next to a matching stack of 62 with a
     * maximum of 64 leaves 3, so it needs one empty slot as well. Armour and offhand slots are not
     * counted.
     */
    private static boolean hasCapacity(Player player, ItemStack added) {
        int remaining = added.getAmount();
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType().isAir()) {
                remaining -= added.getMaxStackSize();
            } else if (item.isSimilar(added)) {
                remaining -= Math.max(0, item.getMaxStackSize() - item.getAmount());
            }
            if (remaining <= 0) return true;
        }
        return false;
    }

    /**
     * Returns null when the curse manager is missing, the context is no longer valid or no cleric
     * has that id.
     */
    private static ClericNPCManager.ClericDefinition currentCleric(DeathPenaltyPlugin plugin, ClericContext context) {
        if (plugin.getCurseManager() == null
                || !plugin.getCurseManager().isValidClericContext(context)) return null;
        return plugin.getCurseManager().getClericNPCManager().getCleric(context.id()).orElse(null);
    }

    /**
     * Stricter than currentCleric: the cleric must also be spawned, have its shop enabled and
     * still sell the key.
     */
    private static boolean currentClericStillValid(DeathPenaltyPlugin plugin, String id, String key) {
        return plugin.getCurseManager() != null && plugin.getCurseManager().getClericNPCManager()
                .getCleric(id)
                .map(definition -> definition.spawned() && definition.shopEnabled()
                        && definition.insuranceItemKeys().contains(key))
                .orElse(false);
    }

    private static double boundedPrice(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(value, 1_000_000_000_000.0D)) : 0.0D;
    }

    /**
     * ROOT keeps the decimal point a dot whatever the server locale. 12.5 prints as 12.50.
     */
    private static String money(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * Replacements come as placeholder and value pairs. A trailing unpaired entry is ignored.
     */
    private static void tell(Player player, String path, String fallback, String... replacements) {
        String value = LanguageUtils.getMessage(player, path, fallback);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            value = value.replace(replacements[i], replacements[i + 1]);
        }
        player.sendMessage(MessageUtils.colorAll(value));
    }

    private static String message(String path, String fallback) {
        return LanguageUtils.getMessage(path, fallback);
    }

    private static ItemStack button(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(name));
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static void fill(Inventory inv) {
        ItemStack pane = button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int slot = 0; slot < SIZE; slot++) inv.setItem(slot, pane);
    }

    /**
     * Lets the listener tell shop inventories apart from all others and carries the cleric the
     * shop was opened for.
     */
    private static final class ShopHolder implements InventoryHolder {
        private final ClericContext context;
        private Inventory inventory;

        private ShopHolder(ClericContext context) {
            this.context = context;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private static final class ShopListener implements Listener {
        private final DeathPenaltyPlugin plugin;

        private ShopListener(DeathPenaltyPlugin plugin) {
            this.plugin = plugin;
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            if (!(event.getInventory().getHolder() instanceof ShopHolder holder)) return;
            // Cancelled before any other check, so no click anywhere in the shop view can move
            // items.
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player)
                    || event.getRawSlot() < 0 || event.getRawSlot() >= SIZE) return;
            LanguageUtils.withContext(player, () -> {
                if (event.getRawSlot() == QUEUE_SLOT) {
                    InsuranceGUI.open(player, plugin, plugin.getInsuranceService(), holder.context);
                } else if (event.getRawSlot() == BACK_SLOT) {
                    ClericGUI.open(player, holder.context);
                } else {
                    ItemStack clicked = event.getCurrentItem();
                    if (plugin.getInsuranceService().getInsuranceItem().isInsuranceItem(clicked)) {
                        // Any right click buys five, and every other click type buys one.
                        purchase(player, holder, clicked, event.isRightClick() ? 5 : 1);
                    }
                }
            });
        }
    }
}
