/*
 * Shows and edits one cleric through a chest menu. open checks permission and that the plugin is
 * ready, looks up the cleric, and takes a ClericSnapshot. It then loads lifetime revenue
 * asynchronously and calls render on the player's entity scheduler once that future completes.
 * render lays out a five-row menu and binds each button to a handler. Each handler changes the
 * cleric through ClericNPCManager, sends a result message and then calls open again, so the menu
 * is rebuilt from fresh data. listPage is never used here except to pass it along, so Back and
 * Delete return the admin to the same page of the cleric list.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.curse.ClericNPCManager;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.components.GuiAction;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Detail and management menu for one cleric. */
public final class ClericDetailGUI {

    /**
     * Only static members follow, so the class is never instantiated.
     */
    private ClericDetailGUI() {
    }

    /**
     * Entry point for every path into this menu, including the reopen after each edit. Without
     * permission the player only gets the no-permission message. If the plugin, curse manager or
     * transaction repository is missing, it returns without any message. If the cleric id no
     * longer resolves, the player is sent back to the cleric list at listPage.
     */
    public static void open(final Player player,
                            final String clericId,
                            final int listPage) {
        // Runs the checks inside LanguageUtils.withContext for this player. The revenue callback
        // below runs later, outside this call, so it wraps itself in the same context again.
        LanguageUtils.withContext(player, () -> {
            if (!ClericAdminGUI.hasPermission(player)) {
                player.sendMessage(GetMessageConfig.noPermissionMessage(player));
                return;
            }
            final DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            if (plugin == null || plugin.getCurseManager() == null
                    || plugin.getClericTransactionRepository() == null) {
                return;
            }
            final ClericNPCManager manager = plugin.getCurseManager()
                    .getClericNPCManager();
            final ClericNPCManager.ClericDefinition definition =
                    manager.getCleric(clericId).orElse(null);
            if (definition == null) {
                MessageUtils.sendMessage(player, ClericAdminGUI.l(
                        "ClericAdmin.Messages.Missing",
                        "<red>That cleric no longer exists.</red>"));
                ClericAdminGUI.open(player, listPage);
                return;
            }
            // The snapshot is taken before the revenue query starts, so render shows cleric values
            // from this moment, even if they change while the query is running.
            final ClericAdminGUI.ClericSnapshot cleric =
                    ClericAdminGUI.ClericSnapshot.from(definition);
            // whenComplete may run on whatever thread completes the future. Handing the result to
            // runEntity for this player keeps all message and inventory work on the player's
            // scheduler.
            plugin.getClericTransactionRepository()
                    .getLifetimeRevenueByCleric(clericId)
                    .whenComplete((revenue, throwable) ->
                            plugin.getPluginScheduler().runEntity(player, () -> {
                                // The player may have logged out while the query was running, so
                                // nothing is sent or opened in that case.
                                if (!player.isOnline()) {
                                    return;
                                }
                                LanguageUtils.withContext(player, () -> {
                                    // On failure the player only gets a message and no menu is
                                    // opened, which leaves the previous inventory state as it was.
                                    if (throwable != null) {
                                        MessageUtils.sendMessage(player, ClericAdminGUI.l(
                                                "ClericAdmin.Messages.LoadFailed",
                                                "<red>Could not load cleric statistics.</red>"));
                                        return;
                                    }
                                    render(player, cleric,
                                            ClericAdminGUI.RevenueSnapshot.from(revenue),
                                            listPage);
                                });
                            }));
        });
    }

    /**
     * Builds the detail menu from a snapshot and revenue figures. gui.setItem(row, column) is
     * 1-based here: row 1 is the top row and column 9 is the right edge.
     */
    private static void render(final Player player,
                               final ClericAdminGUI.ClericSnapshot cleric,
                               final ClericAdminGUI.RevenueSnapshot revenue,
                               final int listPage) {
        final Gui gui = Gui.gui()
                .title(MessageUtils.parse(ClericAdminGUI.apply(ClericAdminGUI.l(
                        "ClericAdmin.Detail.Title",
                        "<dark_purple>Manage %name%</dark_purple>"),
                        Map.of("%name%", cleric.name()))))
                .rows(5)
                .create();
        // Cancelling every click by default stops items from being taken out of the menu. Each
        // button's own action still runs.
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        // fill must run before the buttons are placed, because it writes a pane into all 45 slots.
        // Calling it afterwards would cover every button.
        fill(gui);

        final String status = cleric.spawned()
                ? ClericAdminGUI.l("ClericAdmin.Status.Spawned", "<green>Spawned</green>")
                : ClericAdminGUI.l("ClericAdmin.Status.Despawned", "<red>Despawned</red>");
        // Each placeholder used in the summary lore. Map.entry and Map.ofEntries reject null, so
        // every snapshot field used here must be non-null or render throws NullPointerException.
        final Map<String, String> values = Map.ofEntries(
                Map.entry("%name%", cleric.name()),
                Map.entry("%id%", cleric.id()),
                Map.entry("%world%", cleric.world()),
                Map.entry("%x%", String.valueOf(cleric.x())),
                Map.entry("%y%", String.valueOf(cleric.y())),
                Map.entry("%z%", String.valueOf(cleric.z())),
                Map.entry("%status%", status),
                Map.entry("%price_multiplier%",
                        ClericAdminGUI.format(cleric.priceMultiplier())),
                Map.entry("%discount_percent%",
                        ClericAdminGUI.format(cleric.discountPercent())),
                Map.entry("%curse_levels%",
                        ClericAdminGUI.join(cleric.allowedCurseLevels())),
                Map.entry("%shop_status%", cleric.shopEnabled()
                        ? "<green>Enabled</green>" : "<red>Disabled</red>"),
                Map.entry("%insurance_items%", cleric.insuranceItemKeys().isEmpty()
                        ? "<gray>None</gray>" : String.join(", ", cleric.insuranceItemKeys())),
                Map.entry("%cleanse_count%", String.valueOf(revenue.cleanseCount())),
                Map.entry("%cleanse_revenue%",
                        ClericAdminGUI.amount(revenue.cleanseRevenue())),
                Map.entry("%insurance_count%", String.valueOf(revenue.insuranceCount())),
                Map.entry("%insurance_revenue%",
                        ClericAdminGUI.amount(revenue.insuranceRevenue())),
                Map.entry("%total_revenue%", ClericAdminGUI.amount(revenue.totalRevenue())));

        // The lore list comes from the language config, with the listed lines as the default.
        // ClericAdminGUI.replace fills in the placeholders from values.
        final ItemStack summary = ClericAdminGUI.item(
                ClericAdminGUI.material("GUI.ClericAdmin.Materials.Cleric",
                        Material.PLAYER_HEAD), cleric.name(), ClericAdminGUI.replace(
                LanguageUtils.getStringList("ClericAdmin.Detail.SummaryLore", List.of(
                        "<gray>ID: %id%</gray>",
                        "<aqua>Location: <white>%world% (%x%, %y%, %z%)</white></aqua>",
                        "<aqua>Status: %status%</aqua>",
                        "<aqua>Price multiplier: <white>%price_multiplier%x</white></aqua>",
                        "<aqua>Discount: <white>%discount_percent%%</white></aqua>",
                        "<aqua>Curse levels: <white>%curse_levels%</white></aqua>",
                        "<aqua>Shop: %shop_status%</aqua>",
                        "<aqua>Items: <white>%insurance_items%</white></aqua>",
                        "<gold>Cleanses: %cleanse_count% (%cleanse_revenue%)</gold>",
                        "<gold>Insurance: %insurance_count% (%insurance_revenue%)</gold>",
                        "<yellow>Total: %total_revenue%</yellow>")), values));
        // The summary head sits in the centre of the top row. Its click is cancelled and does
        // nothing else.
        gui.setItem(1, 5, ItemBuilder.from(summary)
                .asGuiItem(event -> event.setCancelled(true)));

        // Row 2 holds the location and identity actions in columns 2, 4, 6 and 8.
        gui.setItem(2, 2, action("Rename", Material.NAME_TAG,
                event -> rename(player, cleric, listPage)));
        gui.setItem(2, 4, action("Relocate", Material.COMPASS,
                event -> relocate(player, cleric.id(), listPage)));
        gui.setItem(2, 6, action("Teleport", Material.ENDER_PEARL,
                event -> teleport(player, cleric.id())));
        // The label and material follow the snapshot's spawned flag. A spawned cleric shows
        // Despawn with a barrier, otherwise Spawn with a villager egg.
        final String spawnAction = cleric.spawned() ? "Despawn" : "Spawn";
        final Material spawnMaterial = cleric.spawned()
                ? Material.BARRIER : Material.VILLAGER_SPAWN_EGG;
        gui.setItem(2, 8, action(spawnAction, spawnMaterial,
                event -> toggleSpawn(player, cleric, listPage)));
        // History opens the transaction view at page 0 and carries listPage along, so that menu
        // can lead back toward the same list page.
        gui.setItem(4, 3, action("History", Material.BOOK,
                event -> ClericTransactionGUI.open(player, cleric.id(),
                        cleric.name(), 0, listPage)));
        gui.setItem(4, 5, action("Delete", Material.LAVA_BUCKET,
                event -> confirmDelete(player, cleric, listPage)));
        gui.setItem(4, 7, action("Multiplier", Material.GOLD_INGOT,
                event -> editMultiplier(player, cleric, listPage)));
        gui.setItem(4, 9, action("Discount", Material.EMERALD,
                event -> editDiscount(player, cleric, listPage)));

        // Row 3 centres the read-only pricing preview, with Levels, Items and the shop toggle
        // around it.
        gui.setItem(3, 5, ItemBuilder.from(pricingItem(cleric))
                .asGuiItem(event -> event.setCancelled(true)));
        gui.setItem(3, 1, action("Levels", Material.EXPERIENCE_BOTTLE,
                event -> editLevels(player, cleric, listPage)));
        gui.setItem(3, 3, action("Items", Material.CHEST,
                event -> ClericShopManagementGUI.open(player, cleric.id(), listPage)));
        gui.setItem(3, 7, shopToggleItem(cleric,
                event -> toggleShop(player, cleric.id(), listPage)));

        // The bottom-right slot returns to the cleric list at the page the admin came from.
        gui.setItem(5, 9, action("Back", Material.ARROW,
                event -> ClericAdminGUI.open(player, listPage)));
        gui.open(player);
    }

    /**
     * Builds a button whose config paths both come from key. For example, "Rename" reads its name
     * from ClericAdmin.Detail.Actions.Rename.Name (default "<yellow>Rename</yellow>"), its lore
     * from ClericAdmin.Detail.Actions.Rename.Lore (default empty), and its material from
     * GUI.ClericAdmin.Materials.Rename (default fallback).
     */
    private static GuiItem action(final String key,
                                  final Material fallback,
                                  final GuiAction<InventoryClickEvent> click) {
        final String base = "ClericAdmin.Detail.Actions." + key;
        final ItemStack item = ClericAdminGUI.item(
                ClericAdminGUI.material("GUI.ClericAdmin.Materials." + key, fallback),
                ClericAdminGUI.l(base + ".Name", "<yellow>" + key + "</yellow>"),
                LanguageUtils.getStringList(base + ".Lore", List.of()));
        return ItemBuilder.from(item).asGuiItem(click);
    }

    /**
     * Prompts for a new name prefilled with the current one. Every outcome, including cancel,
     * reopens this menu.
     */
    private static void rename(final Player player,
                               final ClericAdminGUI.ClericSnapshot cleric,
                               final int listPage) {
        InputGUI.prompt(player, ClericAdminGUI.l(
                "ClericAdmin.Messages.RenamePrompt", "Cleric name"),
                cleric.name(), -1, (admin, input) -> {
                    if (InputGUI.isCancel(input)) {
                        open(admin, cleric.id(), listPage);
                        return;
                    }
                    // Trimming first means an input of only spaces counts as empty and is rejected
                    // before the manager is called.
                    final String name = input.trim();
                    if (name.isEmpty()) {
                        MessageUtils.sendMessage(admin, ClericAdminGUI.l(
                                "ClericAdmin.Messages.NameEmpty",
                                "<red>The cleric name cannot be empty.</red>"));
                        open(admin, cleric.id(), listPage);
                        return;
                    }
                    // renameCleric returning false is reported as the cleric having been removed
                    // in the meantime.
                    final boolean renamed = DeathPenaltyPlugin.getInstance()
                            .getCurseManager().getClericNPCManager()
                            .renameCleric(cleric.id(), name);
                    MessageUtils.sendMessage(admin, ClericAdminGUI.l(
                            renamed
                                    ? "ClericAdmin.Messages.Renamed"
                                    : "ClericAdmin.Messages.Missing",
                            renamed
                                    ? "<green>Cleric renamed.</green>"
                                    : "<red>That cleric no longer exists.</red>"));
                    open(admin, cleric.id(), listPage);
                });
    }

    private static void editMultiplier(final Player player,
                                       final ClericAdminGUI.ClericSnapshot cleric,
                                       final int listPage) {
        promptNumber(player, cleric, listPage, true);
    }

    private static void editDiscount(final Player player,
                                     final ClericAdminGUI.ClericSnapshot cleric,
                                     final int listPage) {
        promptNumber(player, cleric, listPage, false);
    }

    /**
     * Shared prompt for both pricing fields: multiplier picks the prompt key, the prefilled value
     * and the setter. Parsing only checks that the text is a number. Range checking is left to
     * setPriceMultiplier or setDiscountPercent, and a false result from either shows the
     * InvalidPricing message. For example, "1.5" is parsed to 1.5 and handed to the setter, while
     * "abc" fails parsing and goes to invalidNumber.
     */
    private static void promptNumber(final Player player,
                                     final ClericAdminGUI.ClericSnapshot cleric,
                                     final int listPage,
                                     final boolean multiplier) {
        final String promptKey = multiplier ? "MultiplierPrompt" : "DiscountPrompt";
        final double current = multiplier
                ? cleric.priceMultiplier() : cleric.discountPercent();
        InputGUI.prompt(player, ClericAdminGUI.l(
                "ClericAdmin.Messages." + promptKey,
                multiplier ? "Price multiplier (0-100)" : "Discount percent (0-100)"),
                ClericAdminGUI.format(current), -1, (admin, input) -> {
                    if (InputGUI.isCancel(input)) {
                        open(admin, cleric.id(), listPage);
                        return;
                    }
                    final double value;
                    try {
                        value = Double.parseDouble(input.trim());
                    } catch (final NumberFormatException exception) {
                        invalidNumber(admin, cleric.id(), listPage);
                        return;
                    }
                    // The setter's boolean alone decides which message is shown. The menu is
                    // reopened in both cases so the new value, or the old one, is displayed.
                    final boolean changed = multiplier
                            ? manager().setPriceMultiplier(cleric.id(), value)
                            : manager().setDiscountPercent(cleric.id(), value);
                    MessageUtils.sendMessage(admin, ClericAdminGUI.l(
                            changed
                                    ? "ClericAdmin.Messages.PricingUpdated"
                                    : "ClericAdmin.Messages.InvalidPricing",
                            changed
                                    ? "<green>Cleric pricing updated.</green>"
                                    : "<red>Enter a finite value from 0 to 100.</red>"));
                    open(admin, cleric.id(), listPage);
                });
    }

    /**
     * Shown when the input is not a number. It sends the same text as a rejected value, then
     * reopens the menu.
     */
    private static void invalidNumber(final Player player,
                                      final String clericId,
                                      final int listPage) {
        MessageUtils.sendMessage(player, ClericAdminGUI.l(
                "ClericAdmin.Messages.InvalidPricing",
                "<red>Enter a finite value from 0 to 100.</red>"));
        open(player, clericId, listPage);
    }

    /**
     * Prompts for the allowed curse levels, prefilled with the current list as joined by
     * ClericAdminGUI.join. A parse error and a false result from setAllowedCurseLevels show the
     * same InvalidLevels message.
     */
    private static void editLevels(final Player player,
                                   final ClericAdminGUI.ClericSnapshot cleric,
                                   final int listPage) {
        InputGUI.prompt(player, ClericAdminGUI.l(
                "ClericAdmin.Messages.LevelsPrompt",
                "Allowed curse levels (comma-separated)"),
                ClericAdminGUI.join(cleric.allowedCurseLevels()), -1,
                (admin, input) -> {
                    if (InputGUI.isCancel(input)) {
                        open(admin, cleric.id(), listPage);
                        return;
                    }
                    // A LinkedHashSet keeps the typed order and drops repeats. For example, "3,
                    // 1,3" becomes [3, 1].
                    final Set<Integer> levels = new LinkedHashSet<>();
                    try {
                        // Blank input skips parsing and passes an empty set to the manager, whose
                        // result decides whether that is accepted.
                        if (!input.isBlank()) {
                            // String.split drops trailing empty pieces, so "1,2," parses as [1,
                            // 2]. An empty piece in the middle, as in "1,,2", reaches parseInt as
                            // "" and throws.
                            for (final String part : input.split(",")) {
                                levels.add(Integer.parseInt(part.trim()));
                            }
                        }
                    } catch (final NumberFormatException exception) {
                        capabilityError(admin, cleric.id(), listPage,
                                "InvalidLevels", "<red>Use comma-separated levels "
                                        + "within the configured range.</red>");
                        return;
                    }
                    if (!manager().setAllowedCurseLevels(cleric.id(), levels)) {
                        capabilityError(admin, cleric.id(), listPage,
                                "InvalidLevels", "<red>Use comma-separated levels "
                                        + "within the configured range.</red>");
                        return;
                    }
                    capabilityUpdated(admin, cleric.id(), listPage);
                });
    }

    /**
     * The dye colour and the status line show the snapshot's shop flag: lime dye when enabled,
     * gray dye when disabled.
     */
    private static GuiItem shopToggleItem(
            final ClericAdminGUI.ClericSnapshot cleric,
            final GuiAction<InventoryClickEvent> click) {
        final boolean enabled = cleric.shopEnabled();
        final ItemStack item = ClericAdminGUI.item(
                enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                ClericAdminGUI.l("ClericAdmin.Detail.Actions.Shop.Name",
                        "<green>Toggle Insurance Shop</green>"),
                ClericAdminGUI.replace(LanguageUtils.getStringList(
                        "ClericAdmin.Detail.Actions.Shop.Lore",
                        List.of("<gray>Current: %shop_status%</gray>",
                                "<yellow>▶ Click to toggle</yellow>")),
                        Map.of("%shop_status%", enabled
                                ? "<green>Enabled</green>" : "<red>Disabled</red>")));
        return ItemBuilder.from(item).asGuiItem(click);
    }

    /**
     * Reads the cleric's current definition instead of the snapshot, so the toggle flips the
     * stored value even if it changed after the menu was drawn. A missing cleric and a false
     * result from setShopEnabled both show the Missing message.
     */
    private static void toggleShop(final Player player,
                                   final String clericId,
                                   final int listPage) {
        final ClericNPCManager.ClericDefinition current =
                manager().getCleric(clericId).orElse(null);
        if (current == null) {
            capabilityError(player, clericId, listPage, "Missing",
                    "<red>That cleric no longer exists.</red>");
            return;
        }
        final boolean changed = manager().setShopEnabled(clericId,
                !current.shopEnabled());
        if (!changed) {
            capabilityError(player, clericId, listPage, "Missing",
                    "<red>That cleric no longer exists.</red>");
            return;
        }
        capabilityUpdated(player, clericId, listPage);
    }

    /**
     * Common success tail for the levels and shop edits: it sends one message, then reopens the
     * menu.
     */
    private static void capabilityUpdated(final Player player,
                                          final String clericId,
                                          final int listPage) {
        MessageUtils.sendMessage(player, ClericAdminGUI.l(
                "ClericAdmin.Messages.CapabilitiesUpdated",
                "<green>Cleric capabilities updated.</green>"));
        open(player, clericId, listPage);
    }

    /**
     * key is appended to ClericAdmin.Messages., so callers pass only the last part, such as
     * "Missing" or "InvalidLevels".
     */
    private static void capabilityError(final Player player,
                                        final String clericId,
                                        final int listPage,
                                        final String key,
                                        final String fallback) {
        MessageUtils.sendMessage(player, ClericAdminGUI.l(
                "ClericAdmin.Messages." + key, fallback));
        open(player, clericId, listPage);
    }

    /**
     * Builds the pricing preview from the snapshot's multiplier and discount, plus one line per
     * entry under Items in the insurance config.
     */
    private static ItemStack pricingItem(
            final ClericAdminGUI.ClericSnapshot cleric) {
        final DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        final List<String> lore = new ArrayList<>();
        lore.add(ClericAdminGUI.apply(ClericAdminGUI.l(
                "ClericAdmin.Detail.Pricing.Multiplier",
                "<aqua>Multiplier: <white>%multiplier%x</white></aqua>"),
                Map.of("%multiplier%", ClericAdminGUI.format(cleric.priceMultiplier()))));
        lore.add(ClericAdminGUI.apply(ClericAdminGUI.l(
                "ClericAdmin.Detail.Pricing.Discount",
                "<aqua>Discount: <white>%discount%%</white></aqua>"),
                Map.of("%discount%", ClericAdminGUI.format(cleric.discountPercent()))));
        final ConfigurationSection items = plugin.getInsuranceConfig()
                .getConfigurationSection("Items");
        // Without an Items section the preview holds only the multiplier and discount lines.
        if (items != null) {
            // getKeys(false) lists only the direct children of Items, so each key is one insurance
            // item.
            for (final String key : items.getKeys(false)) {
                final String path = "Items." + key;
                // The base price comes from BaseShopPrice, then ShopPrice, then 150. Negative
                // values are raised to 0.
                final double base = Math.max(0.0D, plugin.getInsuranceConfig().getDouble(
                        path + ".BaseShopPrice",
                        plugin.getInsuranceConfig().getDouble(path + ".ShopPrice", 150.0D)));
                // For example, a base of 150 with a 1.2 multiplier and a 25 percent discount gives
                // 150 × 1.2 × 0.75 = 135.00.
                final double effective = base * cleric.priceMultiplier()
                        * (1.0D - cleric.discountPercent() / 100.0D);
                // A discount above 100 would make the price negative, so it is clamped to 0.
                // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is.
                lore.add(ClericAdminGUI.apply(ClericAdminGUI.l(
                        "ClericAdmin.Detail.Pricing.Item",
                        "<gold>%item%: <white>%price%</white></gold>"),
                        Map.of("%item%", key, "%price%",
                                String.format(Locale.ROOT, "%.2f",
                                        Math.max(0.0D, effective)))));
            }
        }
        return ClericAdminGUI.item(Material.GOLD_NUGGET, ClericAdminGUI.l(
                "ClericAdmin.Detail.Pricing.Name",
                "<gold>Effective Shop Prices</gold>"), lore);
    }

    /**
     * Moves the cleric to the admin's current position. A false result from relocateCleric is
     * reported as a missing cleric, and the menu is reopened either way.
     */
    private static void relocate(final Player player,
                                 final String clericId,
                                 final int listPage) {
        final boolean moved = manager().relocateCleric(clericId, player.getLocation());
        MessageUtils.sendMessage(player, ClericAdminGUI.l(
                moved ? "ClericAdmin.Messages.Relocated" : "ClericAdmin.Messages.Missing",
                moved ? "<green>Cleric relocated to your location.</green>"
                        : "<red>That cleric no longer exists.</red>"));
        open(player, clericId, listPage);
    }

    /**
     * Closes the menu before the asynchronous teleport starts, and does not reopen it afterwards.
     * Only a message reports the result.
     */
    private static void teleport(final Player player, final String clericId) {
        final DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        player.closeInventory();
        manager().teleportToCleric(clericId, player).whenComplete((success, throwable) ->
                plugin.getPluginScheduler().runEntity(player, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    // Boolean.TRUE.equals treats a null result the same as false, so only an
                    // explicit true with no exception counts as success.
                    MessageUtils.sendMessage(player, ClericAdminGUI.l(
                            throwable == null && Boolean.TRUE.equals(success)
                                    ? "ClericAdmin.Messages.Teleported"
                                    : "ClericAdmin.Messages.TeleportFailed",
                            throwable == null && Boolean.TRUE.equals(success)
                                    ? "<green>Teleported to the cleric.</green>"
                                    : "<red>Could not teleport to the cleric.</red>"));
                }));
    }

    /**
     * Acts on the snapshot's spawned flag. Spawning needs a saved location: if getClericLocation
     * returns null, spawnCleric is skipped and the result is reported as the Missing message.
     */
    private static void toggleSpawn(final Player player,
                                    final ClericAdminGUI.ClericSnapshot cleric,
                                    final int listPage) {
        final boolean changed;
        if (cleric.spawned()) {
            changed = manager().despawnCleric(cleric.id());
        } else {
            final Location saved = manager().getClericLocation(cleric.id());
            changed = saved != null && manager().spawnCleric(cleric.id(), saved);
        }
        // The outer condition picks success or Missing. On success the snapshot flag picks the
        // text, so a cleric that was spawned reports Despawned.
        MessageUtils.sendMessage(player, ClericAdminGUI.l(
                changed ? cleric.spawned()
                                ? "ClericAdmin.Messages.Despawned"
                                : "ClericAdmin.Messages.Spawned" :
                        "ClericAdmin.Messages.Missing",
                changed ? cleric.spawned()
                                ? "<yellow>Cleric despawned.</yellow>"
                                : "<green>Cleric spawned.</green>" :
                        "<red>That cleric no longer exists.</red>"));
        open(player, cleric.id(), listPage);
    }

    /**
     * A separate three-row confirmation menu. Confirm deletes and goes to the list, because the
     * detail menu can no longer load. Cancel reopens the detail menu.
     */
    private static void confirmDelete(
            final Player player,
            final ClericAdminGUI.ClericSnapshot cleric,
            final int listPage) {
        final Gui gui = Gui.gui()
                .title(MessageUtils.parse(ClericAdminGUI.l(
                        "ClericAdmin.ConfirmDelete.Title",
                        "<red>Confirm Cleric Deletion</red>")))
                .rows(3)
                .create();
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        // The confirm and cancel buttons read their text and material under the ConfirmDelete and
        // CancelDelete keys through action.
        gui.setItem(2, 3, action("ConfirmDelete", Material.LIME_WOOL,
                event -> {
                    final boolean deleted = manager().deleteCleric(cleric.id());
                    MessageUtils.sendMessage(player, ClericAdminGUI.l(
                            deleted
                                    ? "ClericAdmin.Messages.Deleted"
                                    : "ClericAdmin.Messages.Missing",
                            deleted ? "<yellow>Cleric deleted. Its transaction "
                                            + "history was preserved.</yellow>"
                                    : "<red>That cleric no longer exists.</red>"));
                    ClericAdminGUI.open(player, listPage);
                }));
        gui.setItem(2, 7, action("CancelDelete", Material.RED_WOOL,
                event -> open(player, cleric.id(), listPage)));
        gui.open(player);
    }

    /**
     * Unlike open, this does not check for a missing plugin or curse manager, so it depends on
     * open's earlier checks having passed.
     */
    private static ClericNPCManager manager() {
        return DeathPenaltyPlugin.getInstance().getCurseManager()
                .getClericNPCManager();
    }

    /**
     * Covers every slot of the five-row menu with the border pane: 5 rows × 9 columns gives flat
     * indexes 0 to 44. Only render uses it, so the confirmation menu stays unfilled.
     */
    private static void fill(final Gui gui) {
        final ItemStack pane = ClericAdminGUI.item(
                ClericAdminGUI.material("GUI.ClericAdmin.Materials.Border",
                        Material.BLACK_STAINED_GLASS_PANE), " ", List.of());
        for (int slot = 0; slot < 45; slot++) {
            gui.setItem(slot, ItemBuilder.from(pane)
                    .asGuiItem(event -> event.setCancelled(true)));
        }
    }
}
