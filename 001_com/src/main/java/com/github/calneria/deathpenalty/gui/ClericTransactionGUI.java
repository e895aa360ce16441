/*
 * Shows a paged, read-only history of one cleric's recorded transactions in a six-row inventory.
 * Opening asks the transaction repository for the total count and for one page of rows together,
 * combines both into a snapshot, and then moves back onto the player's scheduler context before it
 * checks the page number and renders. Each transaction becomes a head item whose name and lore are
 * filled from language templates with values taken from the record. Every navigation button calls
 * open again, so each page change runs new queries. Item building, text lookup and placeholder
 * replacement are borrowed from ClericAdminGUI helpers.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.database.cleric.ClericTransaction;
import com.github.calneria.deathpenalty.database.cleric.ClericTransactionRepository;
import com.github.calneria.deathpenalty.database.cleric.ClericTransactionType;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public final class ClericTransactionGUI {
    /**
     * 28 rows per page fill the 7 by 4 area inside the border, and the same number is sent to the
     * repository as the page size.
     */
    private static final int PAGE_SIZE = 28;

    private ClericTransactionGUI() {}

    /**
     * Only the lower bound of the page is clamped here. The upper bound is known only after the
     * count arrives. If the repository is null, the method returns without opening anything or
     * sending a message.
     */
    public static void open(Player player, String clericId, String clericName, int requestedPage, int listPage) {
        LanguageUtils.withContext(player, () -> {
            if (!ClericAdminGUI.hasPermission(player)) {
                player.sendMessage(GetMessageConfig.noPermissionMessage(player));
                return;
            }
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            int page = Math.max(0, requestedPage);
            ClericTransactionRepository repository = plugin.getClericTransactionRepository();
            if (repository == null) return;
            // thenCombine waits for both the count and the page query. If either one fails, the
            // snapshot is null and the error is set in whenComplete.
            repository.countByCleric(clericId)
                    .thenCombine(repository.findByCleric(clericId, page, PAGE_SIZE), (count, rows) -> new HistorySnapshot(count, List.copyOf(rows)))
                    // Results arrive asynchronously; switch back to the player's thread before touching the GUI
                    .whenComplete((snapshot, error) -> plugin.getPluginScheduler().runEntity(player, () -> {
                        // The player may log out while the queries are running. In that case the
                        // result is dropped.
                        if (!player.isOnline()) return;
                        // The language context is set again because this callback runs later,
                        // outside the outer withContext call.
                        LanguageUtils.withContext(player, () -> {
                            if (error != null) {
                                plugin.getLogger().warning(
                                        "Could not load cleric transaction history: " + error.getMessage());
                                MessageUtils.sendMessage(player, ClericAdminGUI.l(
                                        "ClericAdmin.Messages.HistoryLoadFailed",
                                        "<red>Could not load transaction history.</red>"));
                                return;
                            }
                            // For example, a count of 0 gives (-1)/28 = 0 and still one page. A
                            // count of 56 gives 55/28 = 1, which is two pages, and a count of 57
                            // gives 2.
                            int maxPage = Math.max(0, (int) ((snapshot.count() - 1L) / PAGE_SIZE));
                            // A page past the end, for example after rows were deleted, discards
                            // the rows just fetched and opens the last page, which runs both
                            // queries again.
                            if (page > maxPage) {
                                open(player, clericId, clericName, maxPage, listPage);
                                return;
                            }
                            render(player, clericId, clericName, page, maxPage, listPage, snapshot.rows());
                        });
                    }));
        });
    }

    /**
     * This must be called on the player's context, as open does after the queries finish. rows is
     * one page of at most PAGE_SIZE entries, placed left to right and then top to bottom.
     */
    private static void render(Player player, String clericId, String clericName, int page, int maxPage,
                               int listPage, List<ClericTransaction> rows) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse(ClericAdminGUI.apply(
                        ClericAdminGUI.l("ClericAdmin.History.Title", "<dark_purple>History: %name%</dark_purple>"),
                        Map.of("%name%", clericName))))
                .rows(6)
                .create();
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        fill(gui);
        int index = 0;
        for (ClericTransaction transaction : rows) {
            // For example, index 8 is placed at row 2 + 8/7 = 3 and column 2 + 8%7 = 3.
            int row = 2 + index / 7;
            int column = 2 + index % 7;
            gui.setItem(row, column, ItemBuilder.from(transactionItem(transaction)).asGuiItem(event -> event.setCancelled(true)));
            index++;
        }
        if (rows.isEmpty()) {
            // Row 3, column 5 puts the empty-history marker near the middle of the grid.
            gui.setItem(3, 5, ItemBuilder.from(ClericAdminGUI.item(
                    ClericAdminGUI.material("GUI.ClericAdmin.Materials.Empty", Material.BARRIER),
                    ClericAdminGUI.l("ClericAdmin.History.Empty.Name", "<gray>No transactions</gray>"),
                    LanguageUtils.getStringList("ClericAdmin.History.Empty.Lore", List.of("<gray>This cleric has no recorded sales.</gray>"))
            )).asGuiItem(event -> event.setCancelled(true)));
        }
        if (page > 0) {
            gui.setItem(6, 3, ItemBuilder.from(ClericAdminGUI.item(ClericAdminGUI.material("GUI.ClericAdmin.Materials.Previous", Material.ARROW),
                    ClericAdminGUI.l("ClericAdmin.Navigation.Previous", "<yellow>Previous Page</yellow>"), List.of()))
                    .asGuiItem(event -> open(player, clericId, clericName, page - 1, listPage)));
        }
        // The page indicator is 1-based and cancels its click, so it only shows the position.
        gui.setItem(6, 5, ItemBuilder.from(ClericAdminGUI.item(ClericAdminGUI.material("GUI.ClericAdmin.Materials.Page", Material.PAPER),
                ClericAdminGUI.apply(ClericAdminGUI.l("ClericAdmin.Navigation.Page", "<aqua>Page %page% / %pages%</aqua>"),
                        Map.of("%page%", String.valueOf(page + 1), "%pages%", String.valueOf(maxPage + 1))),
                List.of())).asGuiItem(event -> event.setCancelled(true)));
        if (page < maxPage) {
            gui.setItem(6, 7, ItemBuilder.from(ClericAdminGUI.item(ClericAdminGUI.material("GUI.ClericAdmin.Materials.Next", Material.ARROW),
                    ClericAdminGUI.l("ClericAdmin.Navigation.Next", "<yellow>Next Page</yellow>"), List.of()))
                    .asGuiItem(event -> open(player, clericId, clericName, page + 1, listPage)));
        }
        gui.setItem(6, 9, ItemBuilder.from(ClericAdminGUI.item(ClericAdminGUI.material("GUI.ClericAdmin.Materials.Back", Material.BARRIER),
                ClericAdminGUI.l("ClericAdmin.Navigation.Back", "<red>Back</red>"), List.of()))
                .asGuiItem(event -> {
                    // Back checks whether the cleric still exists when it is clicked. If the
                    // cleric was deleted, the admin goes to the cleric list instead of a detail
                    // view that has nothing to show.
                    if (DeathPenaltyPlugin.getInstance().getCurseManager().getClericNPCManager().getCleric(clericId).isPresent())
                        ClericDetailGUI.open(player, clericId, listPage);
                    else
                        ClericAdminGUI.open(player, listPage);
                }));
        gui.open(player);
    }

    private static ItemStack transactionItem(ClericTransaction transaction) {
        // Any type other than CURSE_CLEANSE is labelled and detailed as an insurance sale.
        String typeKey = transaction.type() == ClericTransactionType.CURSE_CLEANSE ? "Cleanse" : "Insurance";
        String type = ClericAdminGUI.l("ClericAdmin.History.Types." + typeKey,
                transaction.type() == ClericTransactionType.CURSE_CLEANSE ? "Curse Cleanse" : "Insurance Sale");
        String detailLine = transaction.type() == ClericTransactionType.CURSE_CLEANSE
                ? ClericAdminGUI.apply(ClericAdminGUI.l("ClericAdmin.History.CleanseDetail", "<aqua>Curse: <white>%detail%</white> <yellow>Level %level%</yellow></aqua>"),
                Map.of("%detail%", transaction.detail(), "%level%", String.valueOf(transaction.curseLevel())))
                : ClericAdminGUI.apply(ClericAdminGUI.l("ClericAdmin.History.InsuranceDetail", "<aqua>Purchase: <white>%detail%</white> <yellow>x%quantity%</yellow></aqua>"),
                Map.of("%detail%", transaction.detail(), "%quantity%", String.valueOf(transaction.quantity())));
        // Map.entry does not accept null values, so every field used here has to be non-null for
        // the item to be built.
        Map<String,String> values = Map.ofEntries(
                Map.entry("%player%", transaction.playerName()),
                Map.entry("%uuid%", transaction.playerUuid().toString()),
                Map.entry("%type%", type),
                Map.entry("%detail_line%", detailLine),
                Map.entry("%amount%", ClericAdminGUI.amount(transaction.amount())),
                Map.entry("%timestamp%", formatTimestamp(transaction.timestamp()))
        );
        // %detail_line% is already built from its own template before this step, so one lore line
        // holds either the curse or the purchase detail, depending on the type.
        ItemStack item = ClericAdminGUI.item(ClericAdminGUI.material("GUI.ClericAdmin.Materials.Transaction", Material.PLAYER_HEAD),
                ClericAdminGUI.apply(ClericAdminGUI.l("ClericAdmin.History.Entry.Name", "<gold>%player%</gold>"), values),
                ClericAdminGUI.replace(LanguageUtils.getStringList("ClericAdmin.History.Entry.Lore", List.of(
                        "<gray>UUID: %uuid%</gray>", "<aqua>Type: <white>%type%</white></aqua>", "%detail_line%",
                        "<gold>Amount: <white>%amount%</white></gold>", "<gray>Time: <white>%timestamp%</white></gray>")), values));
        // The owner is set only when the configured material yields skull meta. With any other
        // material, the item keeps its plain look.
        if (item.getItemMeta() instanceof SkullMeta skull) {
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(transaction.playerUuid()));
            item.setItemMeta(skull);
        }
        return item;
    }

    /**
     * The timestamp is treated as epoch milliseconds and shown in the server's default time zone
     * using the pattern from the curse config.
     */
    private static String formatTimestamp(long timestamp) {
        String pattern = DeathPenaltyPlugin.getInstance().getCurseConfig().getString("GUI.ClericAdmin.TimestampFormat", "yyyy-MM-dd HH:mm:ss z");
        try {
            return DateTimeFormatter.ofPattern(pattern, Locale.ROOT)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(timestamp));
        } catch (IllegalArgumentException | DateTimeParseException ignored) {
            // A pattern that cannot be used falls back to the ISO-8601 UTC text from
            // Instant.toString, so a bad config value never stops the menu from rendering.
            return Instant.ofEpochMilli(timestamp).toString();
        }
    }

    private static void fill(Gui gui) {
        // The border material can be set in config. One pane stack is built once and turned into a
        // separate cancelled GuiItem for each slot.
        ItemStack pane = ClericAdminGUI.item(ClericAdminGUI.material("GUI.ClericAdmin.Materials.Border", Material.BLACK_STAINED_GLASS_PANE), " ", List.of());
        for (int column = 1; column <= 9; column++) {
            gui.setItem(1, column, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
            gui.setItem(6, column, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
        }
        for (int row = 2; row <= 5; row++) {
            gui.setItem(row, 1, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
            gui.setItem(row, 9, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
        }
    }

    /**
     * Holds the total count together with a copy of the page's rows, so the one completion
     * callback receives both results.
     */
    private record HistorySnapshot(long count, List<ClericTransaction> rows) {}
}
