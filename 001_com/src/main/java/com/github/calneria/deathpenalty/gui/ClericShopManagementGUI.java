/*
 * Builds a paged six-row admin menu listing every insurance item key found directly under the
 * insurance config's "Items" section, sorted alphabetically, so an admin can choose which items
 * one cleric sells and at what price. Every click handler changes state through the cleric NPC
 * manager and then calls open again on the same page, so the menu is rebuilt from fresh data after
 * each change instead of being edited in place. A right click hands off to a text prompt whose
 * callback also reopens the menu. listPage is passed through every reopen so that Back can return
 * to the cleric detail view at the same list position.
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
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ClericShopManagementGUI {
    /**
     * 28 entries per page matches the 7 columns by 4 rows left inside the glass border that fill
     * draws.
     */
    private static final int PAGE_SIZE = 28;
    private ClericShopManagementGUI() {}

    public static void open(Player player, String clericId, int listPage) {
        open(player, clericId, listPage, 0);
    }

    /**
     * The permission check runs on every call, including the reopens made by click handlers, so
     * losing permission takes effect on the next click.
     */
    public static void open(Player player, String clericId, int listPage, int requestedPage) {
        LanguageUtils.withContext(player, () -> {
            if (!ClericAdminGUI.hasPermission(player)) { player.sendMessage(GetMessageConfig.noPermissionMessage(player)); return; }
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            ClericNPCManager manager = plugin.getCurseManager().getClericNPCManager();
            manager.cleanupDeletedInsuranceItemKeys(clericId);
            ClericNPCManager.ClericDefinition cleric = manager.getCleric(clericId).orElse(null);
            // A cleric that no longer exists sends the admin to the detail view instead of showing
            // an empty menu.
            if (cleric == null) { ClericDetailGUI.open(player, clericId, listPage); return; }
            ConfigurationSection items = plugin.getInsuranceConfig().getConfigurationSection("Items");
            // Sorting gives a stable order across reopens, so a page number keeps pointing at the
            // same keys after a toggle. A missing "Items" section gives an empty list and a single
            // empty page.
            List<String> keys = items == null ? List.of() : items.getKeys(false).stream().sorted(Comparator.naturalOrder()).toList();
            // Java integer division truncates toward zero, so 0 keys gives (-1)/28 = 0 and still
            // one page. 28 keys gives 27/28 = 0, and 29 keys gives 28/28 = 1, which means two
            // pages.
            int maxPage = Math.max(0, (keys.size() - 1) / PAGE_SIZE);
            // Clamping means a stale page number, such as one past the end after keys were
            // removed, opens the nearest valid page.
            int page = Math.max(0, Math.min(requestedPage, maxPage));
            Gui gui = Gui.gui().title(MessageUtils.parse(apply(l("ClericShopAdmin.Title", "<dark_purple>Shop Items: %name%</dark_purple>"), Map.of("%name%", cleric.name())))).rows(6).create();
            // Slots without their own action cancel the click, so border panes and items cannot be
            // taken out of the menu.
            gui.setDefaultClickAction(event -> event.setCancelled(true));
            fill(gui);
            int from = page * PAGE_SIZE;
            int to = Math.min(keys.size(), from + PAGE_SIZE);
            for (int index = from; index < to; index++) {
                String key = keys.get(index);
                int offset = index - from;
                // Items fill the 7x4 inner area inside the border
                int row = 2 + offset / 7;
                // For example, offset 9 gives row 2 + 9/7 = 3 and column 2 + 9%7 = 4.
                int column = 2 + offset % 7;
                ItemStack item = item(plugin, manager, cleric, key);
                gui.setItem(row, column, ItemBuilder.from(item).asGuiItem(event -> {
                    event.setCancelled(true);
                    // Shift-right has to be tested first, because a shift-right click also counts
                    // as a right click and would otherwise open the price prompt.
                    if (event.getClick() == ClickType.SHIFT_RIGHT) {
                        manager.clearItemPriceOverride(clericId, key);
                        open(player, clericId, listPage, page);
                    } else if (event.isRightClick()) {
                        promptOverride(player, clericId, key, listPage, page);
                    } else if (event.isLeftClick()) {
                        // The current state is read again from the manager instead of the captured
                        // cleric, so the toggle acts on the latest data. If the cleric has
                        // vanished, it counts as not sold and the click enables the item.
                        boolean enabled = !manager.getCleric(clericId).map(c -> c.insuranceItemKeys().contains(key)).orElse(false);
                        manager.setInsuranceItemEnabled(clericId, key, enabled);
                        open(player, clericId, listPage, page);
                    }
                }));
            }
            if (page > 0) gui.setItem(6, 3, nav(Material.ARROW, l("ClericShopAdmin.Previous", "<yellow>Previous</yellow>"), event -> open(player, clericId, listPage, page - 1)));
            // The page numbers shown are 1-based, so internal page 0 of maxPage 2 reads "Page
            // 1/3".
            gui.setItem(6, 5, ItemBuilder.from(ClericAdminGUI.item(Material.NAME_TAG, l("ClericShopAdmin.PageIndicator", "<gray>Page %page%/%max%</gray>").replace("%page%", String.valueOf(page + 1)).replace("%max%", String.valueOf(maxPage + 1)), List.of())).asGuiItem(event -> event.setCancelled(true)));
            if (page < maxPage) gui.setItem(6, 7, nav(Material.ARROW, l("ClericShopAdmin.Next", "<yellow>Next</yellow>"), event -> open(player, clericId, listPage, page + 1)));
            gui.setItem(6, 9, nav(Material.ARROW, l("ClericShopAdmin.Back", "<red>Back</red>"), event -> ClericDetailGUI.open(player, clericId, listPage)));
            gui.open(player);
        });
    }

    private static ItemStack item(DeathPenaltyPlugin plugin, ClericNPCManager manager, ClericNPCManager.ClericDefinition cleric, String key) {
        // A Claims value that is missing, zero or negative becomes 1.
        int claims = Math.max(1, plugin.getInsuranceConfig().getInt("Items." + key + ".Claims", 1));
        ItemStack item = plugin.getInsuranceService().createInsuranceItem(key, claims);
        // Without item meta, the item is returned without the admin lore lines.
        ItemMeta meta = item.getItemMeta(); if (meta == null) return item;
        boolean sold = cleric.insuranceItemKeys().contains(key);
        Double override = cleric.itemPriceOverrides().get(key);
        // The global base price reads BaseShopPrice, then ShopPrice, then 150.0, and negative
        // values are clamped to 0.0. For example, a key with only ShopPrice: -5 shows 0.00.
        double globalBase = Math.max(0.0D, plugin.getInsuranceConfig().getDouble("Items." + key + ".BaseShopPrice", plugin.getInsuranceConfig().getDouble("Items." + key + ".ShopPrice", 150.0D)));
        double resolvedBase = manager.resolveClericBasePrice(cleric, key);
        double effective = manager.effectivePrice(cleric, resolvedBase);
        // The existing lore from the created insurance item is copied so that the admin lines are
        // appended after it rather than replacing it.
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        for (String line : LanguageUtils.getStringList("ClericShopAdmin.Item.Lore", List.of("", "<aqua>Sale: %status%</aqua>", "<gray>Global base: <white>%global%</white></gray>", "<gray>Cleric override: <white>%override%</white></gray>", "<gold>Effective price: <white>%effective%</white></gold>", "", "<yellow>Left click: toggle sale</yellow>", "<yellow>Right click: set override</yellow>", "<yellow>Shift-right: clear override</yellow>"))) {
            lore.add(MessageUtils.parseGui(line
                    .replace("%status%", sold ? l("ClericShopAdmin.Status.Enabled", "<green>Enabled</green>") : l("ClericShopAdmin.Status.Disabled", "<red>Disabled</red>"))
                    .replace("%global%", money(globalBase))
                    .replace("%override%", override == null ? l("ClericShopAdmin.Inherit", "<gray>Inherited</gray>") : money(override))
                    .replace("%effective%", money(effective))));
        }
        meta.lore(lore); item.setItemMeta(meta); return item;
    }

    /**
     * The prompt is prefilled with the cleric's resolved base price. If the cleric was deleted in
     * the meantime, nothing opens and no message is sent.
     */
    private static void promptOverride(Player player, String clericId, String key, int listPage, int page) {
        ClericNPCManager manager = DeathPenaltyPlugin.getInstance().getCurseManager().getClericNPCManager();
        ClericNPCManager.ClericDefinition current = manager.getCleric(clericId).orElse(null); if (current == null) return;
        double currentValue = manager.resolveClericBasePrice(current, key);
        InputGUI.prompt(player, apply(l("ClericShopAdmin.OverridePrompt", "Price override for %item%"), Map.of("%item%", key)), money(currentValue), -1, (admin, input) -> {
            if (InputGUI.isCancel(input)) { open(admin, clericId, listPage, page); return; }
            double value;
            // Unparseable input becomes NaN and still goes to the setter, so its false result is
            // the single path that reports a rejected price. The menu reopens whether the setter
            // succeeds or fails.
            try { value = Double.parseDouble(input.trim()); } catch (NumberFormatException error) { value = Double.NaN; }
            if (!manager.setItemPriceOverride(clericId, key, value)) MessageUtils.sendMessage(admin, l("ClericShopAdmin.InvalidPrice", "<red>Enter a finite nonnegative price.</red>"));
            open(admin, clericId, listPage, page);
        });
    }

    private static GuiItem nav(Material material, String name, GuiAction<InventoryClickEvent> action) { return ItemBuilder.from(ClericAdminGUI.item(material, name, List.of())).asGuiItem(action); }
    /**
     * The top and bottom rows and the outer columns get cancelled panes. The bottom-row navigation
     * buttons are set afterwards and replace panes in their slots.
     */
    private static void fill(Gui gui) { ItemStack pane = ClericAdminGUI.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()); for (int c=1;c<=9;c++) { gui.setItem(1,c,ItemBuilder.from(pane).asGuiItem(e->e.setCancelled(true))); gui.setItem(6,c,ItemBuilder.from(pane).asGuiItem(e->e.setCancelled(true))); } for (int r=2;r<=5;r++) { gui.setItem(r,1,ItemBuilder.from(pane).asGuiItem(e->e.setCancelled(true))); gui.setItem(r,9,ItemBuilder.from(pane).asGuiItem(e->e.setCancelled(true))); } }
    private static String l(String path, String fallback) { return LanguageUtils.getMessage(path, fallback); }
    /**
     * Each placeholder is replaced with a plain literal replace in the map's iteration order.
     */
    private static String apply(String value, Map<String,String> replacements) { String result=value; for (var e: replacements.entrySet()) result=result.replace(e.getKey(),e.getValue()); return result; }
    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale. For example,
     * 150 becomes "150.00".
     */
    private static String money(double value) { return String.format(Locale.ROOT, "%.2f", value); }
}
