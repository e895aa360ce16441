package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.curse.ClericNPCManager;
import com.github.calneria.deathpenalty.database.cleric.ClericRevenue;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;
import dev.triumphteam.gui.guis.PaginatedGui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Admin list of every configured cleric, 28 per page; a click opens ClericDetailGUI. Also holds
 * the text, item and number helpers the other cleric admin menus share.
 */
public final class ClericAdminGUI {
    private static final int PAGE_SIZE = 28;

    private ClericAdminGUI() {}

    public static boolean hasPermission(Player player) {
        return player.hasPermission("deathpenalty.cleric.admin") || player.hasPermission("deathpenalty.admin");
    }

    public static void open(Player player) {
        open(player, 0);
    }

    /** listPage counts from 0 and is clamped to the pages that exist. */
    public static void open(Player player, int listPage) {
        LanguageUtils.withContext(player, () -> {
            if (!hasPermission(player)) { player.sendMessage(GetMessageConfig.noPermissionMessage(player)); return; }
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            if (plugin == null || plugin.getCurseManager() == null) return;
            List<ClericNPCManager.ClericDefinition> clerics = plugin.getCurseManager().getClericNPCManager().getClerics().values()
                    .stream().sorted(Comparator.comparing(ClericNPCManager.ClericDefinition::id)).toList();
            PaginatedGui gui = Gui.paginated()
                    .title(MessageUtils.parse(l("ClericAdmin.List.Title", "<dark_purple>Cleric Administration</dark_purple>")))
                    .rows(6)
                    .pageSize(PAGE_SIZE)
                    .create();
            gui.setDefaultClickAction(event -> event.setCancelled(true));
            // The border leaves exactly the 7x4 inner area free, which is where page items go.
            ItemStack pane = item(material("GUI.ClericAdmin.Materials.Border", Material.BLACK_STAINED_GLASS_PANE), " ", List.of());
            for (int c = 1; c <= 9; c++) {
                gui.setItem(1, c, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
                gui.setItem(6, c, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
            }
            for (int r = 2; r <= 5; r++) {
                gui.setItem(r, 1, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
                gui.setItem(r, 9, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
            }
            for (ClericNPCManager.ClericDefinition cleric : clerics) {
                Map<String, String> values = Map.of(
                        "%id%", cleric.id(),
                        "%name%", cleric.name(),
                        "%world%", String.valueOf(cleric.worldName()),
                        "%x%", String.valueOf((long) Math.floor(cleric.x())),
                        "%y%", String.valueOf((long) Math.floor(cleric.y())),
                        "%z%", String.valueOf((long) Math.floor(cleric.z())),
                        "%status%", cleric.spawned()
                                ? l("ClericAdmin.Status.Spawned", "<green>Spawned</green>")
                                : l("ClericAdmin.Status.Despawned", "<red>Despawned</red>"));
                ItemStack entry = item(material("GUI.ClericAdmin.Materials.Cleric", Material.PLAYER_HEAD),
                        apply(l("ClericAdmin.List.Entry.Name", "<gold>%name%</gold>"), values),
                        replace(LanguageUtils.getStringList("ClericAdmin.List.Entry.Lore", List.of(
                                "<gray>ID: %id%</gray>",
                                "<aqua>Location: <white>%world% (%x%, %y%, %z%)</white></aqua>",
                                "<aqua>Status: %status%</aqua>",
                                "",
                                "<yellow>▶ Click to manage</yellow>")), values));
                // The page shown at click time is carried on, so Back in the detail menu returns here.
                gui.addItem(ItemBuilder.from(entry).asGuiItem(event ->
                        ClericDetailGUI.open(player, cleric.id(), gui.getCurrentPageNum() - 1)));
            }
            if (clerics.isEmpty()) {
                gui.setItem(3, 5, ItemBuilder.from(item(material("GUI.ClericAdmin.Materials.Empty", Material.BARRIER),
                        l("ClericAdmin.List.Empty.Name", "<gray>No clerics</gray>"),
                        LanguageUtils.getStringList("ClericAdmin.List.Empty.Lore", List.of("<gray>Create one from the Death Curse menu.</gray>"))))
                        .asGuiItem(event -> event.setCancelled(true)));
            }
            int maxPage = Math.max(0, (clerics.size() - 1) / PAGE_SIZE);
            int page = Math.max(0, Math.min(listPage, maxPage));
            gui.setItem(6, 3, ItemBuilder.from(item(material("GUI.ClericAdmin.Materials.Previous", Material.ARROW),
                    l("ClericAdmin.Navigation.Previous", "<yellow>Previous Page</yellow>"), List.of()))
                    .asGuiItem(event -> LanguageUtils.withContext(player, () -> {
                        if (gui.previous()) gui.updateItem(6, 5, pageItem(gui.getCurrentPageNum() - 1, maxPage));
                    })));
            gui.setItem(6, 5, pageItem(page, maxPage));
            gui.setItem(6, 7, ItemBuilder.from(item(material("GUI.ClericAdmin.Materials.Next", Material.ARROW),
                    l("ClericAdmin.Navigation.Next", "<yellow>Next Page</yellow>"), List.of()))
                    .asGuiItem(event -> LanguageUtils.withContext(player, () -> {
                        if (gui.next()) gui.updateItem(6, 5, pageItem(gui.getCurrentPageNum() - 1, maxPage));
                    })));
            gui.setItem(6, 9, ItemBuilder.from(item(material("GUI.ClericAdmin.Materials.Back", Material.BARRIER),
                    l("ClericAdmin.Navigation.Back", "<red>Back</red>"), List.of()))
                    .asGuiItem(event -> CurseGUI.open(player)));
            gui.open(player, page + 1);
        });
    }

    private static GuiItem pageItem(int page, int maxPage) {
        return ItemBuilder.from(item(material("GUI.ClericAdmin.Materials.Page", Material.PAPER),
                apply(l("ClericAdmin.Navigation.Page", "<aqua>Page %page% / %pages%</aqua>"),
                        Map.of("%page%", String.valueOf(page + 1), "%pages%", String.valueOf(maxPage + 1))),
                List.of())).asGuiItem(event -> event.setCancelled(true));
    }

    public static String l(String key, String fallback) {
        return LanguageUtils.getMessage(key, fallback);
    }

    public static String apply(String template, Map<String, String> values) {
        String result = template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static List<String> replace(List<String> lines, Map<String, String> values) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            result.add(apply(line, values));
        }
        return result;
    }

    /** An item with a MiniMessage name and lore. */
    public static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(name));
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** A material named at configPath in curses.yml; fallback when it is missing or unknown. */
    public static Material material(String configPath, Material fallback) {
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        FileConfiguration config = plugin == null ? null : plugin.getCurseConfig();
        String name = config == null ? null : config.getString(configPath);
        Material material = name == null ? null : Material.matchMaterial(name);
        return material == null ? fallback : material;
    }

    /** Plain number with a dot decimal and no trailing zeros (1.5, 20), parseable by Double.parseDouble. */
    public static String format(double value) {
        return Double.isFinite(value) ? BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    /** Levels in ascending order, comma separated, as the levels prompt reads them back. */
    public static String join(Collection<Integer> levels) {
        return levels.stream().sorted().map(String::valueOf).collect(Collectors.joining(", "));
    }

    /** Money with two decimals. */
    public static String amount(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A copy of a cleric taken before asynchronous work, so a menu shows one consistent state. */
    public record ClericSnapshot(String id, String name, String world, double x, double y, double z, boolean spawned,
                                 double priceMultiplier, double discountPercent, Set<Integer> allowedCurseLevels,
                                 boolean shopEnabled, List<String> insuranceItemKeys) {

        public static ClericSnapshot from(ClericNPCManager.ClericDefinition definition) {
            return new ClericSnapshot(definition.id(), definition.name(), definition.worldName(),
                    definition.x(), definition.y(), definition.z(), definition.spawned(),
                    definition.priceMultiplier(), definition.discountPercent(),
                    Collections.unmodifiableSet(new LinkedHashSet<>(definition.allowedCurseLevels())),
                    definition.shopEnabled(), List.copyOf(definition.insuranceItemKeys()));
        }
    }

    /** Lifetime revenue of one cleric; a missing result reads as zero. */
    public record RevenueSnapshot(long cleanseCount, BigDecimal cleanseRevenue, long insuranceCount,
                                  BigDecimal insuranceRevenue, BigDecimal totalRevenue) {

        public static RevenueSnapshot from(ClericRevenue revenue) {
            if (revenue == null) {
                return new RevenueSnapshot(0L, BigDecimal.ZERO, 0L, BigDecimal.ZERO, BigDecimal.ZERO);
            }
            return new RevenueSnapshot(revenue.cleanseCount(), revenue.cleanseRevenue(), revenue.insuranceCount(),
                    revenue.insuranceRevenue(), revenue.combinedRevenue());
        }
    }
}
