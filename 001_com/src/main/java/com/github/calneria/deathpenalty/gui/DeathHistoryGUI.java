/*
 * Builds and opens a five-row menu that lists the player's recent deaths from the recovery service
 * and sends clicks on them to marking or teleporting. open reads the recovery timeout, teleport
 * cost, bypass permissions and money symbol once. It then draws the border, one item per death (or
 * a barrier when there are none) and a close button. Each death item captures its record and
 * expiry state at build time, and its click handler later uses that state and the configured click
 * action to choose markDeathLocation or startRecoveryTeleportTo. getTimeAgo and getDistanceText
 * supply the relative time and distance text in each item's lore.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.recovery.DeathRecord;
import com.github.calneria.deathpenalty.recovery.RecoveryClickAction;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for viewing a player's death history.
 * Shows up to 14 recent death locations (2 rows × 7 columns inside the border).
 * Clicking an entry marks the death location or teleports to it, depending on the configured click action.
 */
public class DeathHistoryGUI {

    public static void open(Player player) {
        LanguageUtils.withContext(player, () -> {
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();

            // Without a recovery service the player gets a fixed-text message and no menu opens.
            if (plugin.getRecoveryService() == null) {
                MessageUtils.sendMessage(player, "<red>Recovery system is unavailable.</red>");
                return;
            }

            // When the keys are absent, the timeout defaults to 300 seconds and the cost to 50. A
            // timeout of 0 or less turns expiry off below.
            int timeoutSeconds = plugin.getConfig().getInt("RecoverySystem.TimeoutSeconds", 300);
            double teleportCost = plugin.getConfig().getDouble("RecoverySystem.Cost", 50);
            // Permissions are read once here, so a change while the menu is open takes effect only
            // when it is reopened.
            boolean hasTimeoutBypass = player.hasPermission("deathpenalty.recovery.bypass.timeout");
            boolean hasCostBypass = player.hasPermission("deathpenalty.recovery.bypass.cost");
            String symbol = plugin.getMsgConfig().getString("MoneySymbol", "$");

            String guiTitle = LanguageUtils.getMessage("Recovery.GUI.Title", "<blue>Death Penalty - Past Deaths</blue>");

            Gui gui = Gui.gui()
                    .title(MessageUtils.parse(guiTitle))
                    .rows(5)
                    .create();
            gui.setDefaultClickAction(e -> e.setCancelled(true));

            ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta pMeta = pane.getItemMeta();
            if (pMeta != null) {
                pMeta.displayName(MessageUtils.parseGui(" "));
                pane.setItemMeta(pMeta);
            }
            // One shared GuiItem fills all 24 edge slots of the 5x9 grid.
            GuiItem borderItem = ItemBuilder.from(pane).asGuiItem(e -> e.setCancelled(true));
            for (int c = 1; c <= 9; c++) {
                gui.setItem(1, c, borderItem);
                gui.setItem(5, c, borderItem);
            }
            for (int r = 2; r <= 4; r++) {
                gui.setItem(r, 1, borderItem);
                gui.setItem(r, 9, borderItem);
            }

            // Fourteen inner slots in rows 2 and 3, columns 2 to 8, are filled left to right; row
            // 4 holds only the close button at (4,5).
            int[][] availableSlots = {
                    {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {2, 7}, {2, 8},
                    {3, 2}, {3, 3}, {3, 4}, {3, 5}, {3, 6}, {3, 7}, {3, 8}
            };

            // The list is used in the order returned: the first record is labelled as the latest
            // death and shown as #1.
            List<DeathRecord> deaths = plugin.getRecoveryService().getRecentDeaths(player);

            if (deaths.isEmpty()) {
                ItemStack emptyItem = new ItemStack(Material.BARRIER);
                ItemMeta meta = emptyItem.getItemMeta();
                if (meta != null) {
                    String noRecTitle = LanguageUtils.getMessage("Recovery.GUI.NoRecordsTitle",
                            "<red>No Death Records Found</red>");
                    meta.displayName(MessageUtils.parseGui(noRecTitle));

                    List<String> defLore = Arrays.asList(
                            "<gray>You have no recorded death locations.",
                            "<gray>When you die, your death locations will appear here."
                    );
                    List<String> lore = LanguageUtils.getStringList("Recovery.GUI.NoRecordsLore", defLore);
                    meta.lore(MessageUtils.parseGuiList(lore));
                    emptyItem.setItemMeta(meta);
                }
                // The barrier goes in the centre slot (3,5).
                gui.setItem(3, 5, ItemBuilder.from(emptyItem).asGuiItem(e -> e.setCancelled(true)));
            } else {
                // The loop stops at the smaller of the record count and 14, so records beyond the
                // fourteenth are not shown.
                for (int i = 0; i < deaths.size() && i < availableSlots.length; i++) {
                    DeathRecord record = deaths.get(i);
                    int index = i + 1;

                    // Expiry applies only when a positive timeout is set and the player lacks the
                    // timeout bypass; a timeout of 0 or the bypass permission makes every record
                    // active.
                    boolean isExpired = timeoutSeconds > 0 && !hasTimeoutBypass && record.isExpired(timeoutSeconds);

                    Material itemMat;
                    if (isExpired) {
                        itemMat = Material.SKELETON_SKULL;
                    } else if (i == 0) {
                        // Material.valueOf throws IllegalArgumentException when the running server
                        // has no RECOVERY_COMPASS constant, and in that case a plain compass is
                        // used.
                        try {
                            itemMat = Material.valueOf("RECOVERY_COMPASS");
                        } catch (IllegalArgumentException e) {
                            itemMat = Material.COMPASS;
                        }
                    } else {
                        itemMat = Material.PLAYER_HEAD;
                    }

                    ItemStack deathItem = new ItemStack(itemMat);
                    ItemMeta meta = deathItem.getItemMeta();
                    if (meta != null) {
                        String title;
                        if (isExpired) {
                            title = LanguageUtils.getMessage("Recovery.GUI.ExpiredTitle", "<gray>#%index% <red>Expired Death</red></gray>")
                                    .replace("%index%", String.valueOf(index));
                        } else if (i == 0) {
                            // The latest title has "#1" written into its default text, so no
                            // %index% replacement is applied to it.
                            title = LanguageUtils.getMessage("Recovery.GUI.LatestTitle", "<gold>#1 <red>Latest Death </red><green>[Active]</green></gold>");
                        } else {
                            title = LanguageUtils.getMessage("Recovery.GUI.PastTitle", "<gold>#%index% <red>Past Death </red><yellow>[Active]</yellow></gold>")
                                    .replace("%index%", String.valueOf(index));
                        }
                        meta.displayName(MessageUtils.parseGui(title));

                        List<String> lore = new ArrayList<>();

                        lore.add("<dark_gray>------------------------</dark_gray>");

                        String worldLine = LanguageUtils.getMessage("Recovery.GUI.WorldFormat", "<aqua>World : </aqua><white>%world%</white> <gray>(%distance%)</gray>")
                                .replace("%world%", record.getWorldName())
                                .replace("%distance%", getDistanceText(player, record));
                        lore.add(worldLine);

                        // The fee shows the configured teleport cost, not the record's own cost.
                        // Locale.ROOT keeps a dot as the decimal separator, so a cost of 50 with
                        // symbol "$" reads "$50.00".
                        String feeText = hasCostBypass
                                ? LanguageUtils.getMessage("Recovery.GUI.FreeCost", "<green>FREE</green>")
                                : "<gold>" + symbol + String.format(Locale.ROOT, "%.2f", teleportCost) + "</gold>";
                        String feeLine = LanguageUtils.getMessage("Recovery.GUI.CostFormat", "<aqua>Cost  : </aqua>%cost%")
                                .replace("%cost%", feeText);

                        // The record's own cost is appended as a "Lost" note only when it is above
                        // zero.
                        if (record.getCost() > 0) {
                            String lostPart = LanguageUtils.getMessage("Recovery.GUI.CostLostFormat", " <gray>(Lost: <red>%symbol%%cost%</red>)</gray>")
                                    .replace("%symbol%", symbol)
                                    .replace("%cost%", String.format(Locale.ROOT, "%.2f", record.getCost()));
                            feeLine += lostPart;
                        }
                        lore.add(feeLine);

                        String timeLine = LanguageUtils.getMessage("Recovery.GUI.TimeFormat", "<aqua>Time  : </aqua><white>%time%</white>")
                                .replace("%time%", getTimeAgo(record.getDeathTime()));
                        lore.add(timeLine);

                        lore.add("<dark_gray>------------------------</dark_gray>");

                        if (isExpired) {
                            lore.add(LanguageUtils.getMessage("Recovery.GUI.StatusExpired", "<red>✖ Expired</red>"));
                        } else {
                            // Active entries take their action hints from the click action that is
                            // configured when the menu is built.
                            RecoveryClickAction clickAction = RecoveryClickAction.fromConfig(plugin.getConfig());
                            lore.addAll(clickAction.historyGuiLore());
                        }

                        meta.lore(MessageUtils.parseGuiList(lore));
                        deathItem.setItemMeta(meta);
                    }

                    // The handler runs on click, using the record and isExpired values captured
                    // when the menu was built.
                    GuiItem deathGuiItem = ItemBuilder.from(deathItem).asGuiItem(event -> {
                        event.setCancelled(true);

                        LanguageUtils.withContext(player, () -> {
                            if (isExpired) {
                                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);

                                String expNotice = LanguageUtils.getMessage(player, "Recovery.ExpiredDeathNotice",
                                        "<red>This death location has already expired!</red>");
                                MessageUtils.sendMessage(player, expNotice);
                                return;
                            }

                            if (event.isLeftClick() || event.isRightClick()) {
                                RecoveryClickAction clickAction = RecoveryClickAction.fromConfig(plugin.getConfig());
                                // A right click shows the path only if the action allows paths; a
                                // left click shows it only when teleporting is not allowed. Traced
                                // through: with teleport only, both clicks teleport; with path
                                // only, both clicks mark; with both allowed, a left click
                                // teleports and a right click marks.
                                boolean showPath = event.isRightClick()
                                        ? clickAction.allowsPath()
                                        : !clickAction.allowsTeleport();

                                // The inventory closes before either action starts, on every left
                                // or right click on an active entry.
                                player.closeInventory();

                                if (showPath) {
                                    plugin.getRecoveryService().markDeathLocation(player, record);
                                } else if (clickAction.allowsTeleport()) {
                                    plugin.getRecoveryService().startRecoveryTeleportTo(player, record);
                                }
                            }
                        });
                    });

                    int row = availableSlots[i][0];
                    int col = availableSlots[i][1];
                    gui.setItem(row, col, deathGuiItem);
                }
            }

            ItemStack close = new ItemStack(Material.BARRIER);
            ItemMeta closeMeta = close.getItemMeta();
            if (closeMeta != null) {
                String closeText = LanguageUtils.getMessage("Recovery.GUI.CloseButton", "<red>Close</red>");
                closeMeta.displayName(MessageUtils.parseGui(closeText));
                close.setItemMeta(closeMeta);
            }
            // The close button sits inside the border at (4,5), below the two rows of entries.
            gui.setItem(4, 5, ItemBuilder.from(close).asGuiItem(e -> player.closeInventory()));

            gui.open(player);
        });
    }

    private static String getTimeAgo(long timestamp) {
        // Elapsed time is clamped to zero, so a timestamp in the future reads "Just now". Integer
        // division truncates each unit: 119 s gives "1m ago", and 7199 s is 119 minutes, which
        // gives "1h ago". Hours are the largest unit, so two days read "48h ago".
        long diffSeconds = Math.max(0L, (System.currentTimeMillis() - timestamp) / 1000L);

        if (diffSeconds < 5) {
            return LanguageUtils.getMessage("Recovery.GUI.TimeJustNow", "Just now");
        }
        if (diffSeconds < 60) {
            return LanguageUtils.getMessage("Recovery.GUI.TimeSecondsAgo", "%seconds%s ago")
                    .replace("%seconds%", String.valueOf(diffSeconds));
        }

        long diffMinutes = diffSeconds / 60;
        if (diffMinutes < 60) {
            return LanguageUtils.getMessage("Recovery.GUI.TimeMinutesAgo", "%minutes%m ago")
                    .replace("%minutes%", String.valueOf(diffMinutes));
        }

        long diffHours = diffMinutes / 60;
        return LanguageUtils.getMessage("Recovery.GUI.TimeHoursAgo", "%hours%h ago")
                .replace("%hours%", String.valueOf(diffHours));
    }

    /**
     * Distance is computed only when the player's world name matches the record's, compared
     * case-insensitively; otherwise the different-world text is returned.
     */
    private static String getDistanceText(Player player, DeathRecord record) {
        if (player.getWorld().getName().equalsIgnoreCase(record.getWorldName())) {
            Location loc = record.toLocation();

            // A null location from toLocation yields a fixed "Unknown World" text that is not
            // looked up in the language file.
            if (loc == null) {
                return "<red>Unknown World</red>";
            }

            double dist = player.getLocation().distance(loc);

            // The distance is truncated to whole blocks for display. The bands are under 50 for
            // near, 50 up to under 200 for mid, and 200 or more for far: 49.9 shows "~49m (Near)",
            // and 50.0 falls in the mid band.
            if (dist < 50) {
                return LanguageUtils.getMessage("Recovery.GUI.DistanceNear", "<green>~%dist%m (Near)</green>")
                        .replace("%dist%", String.valueOf((int) dist));
            } else if (dist < 200) {
                return LanguageUtils.getMessage("Recovery.GUI.DistanceMid", "<yellow>~%dist%m</yellow>")
                        .replace("%dist%", String.valueOf((int) dist));
            } else {
                return LanguageUtils.getMessage("Recovery.GUI.DistanceFar", "<red>~%dist%m (Far)</red>")
                        .replace("%dist%", String.valueOf((int) dist));
            }
        } else {
            return LanguageUtils.getMessage("Recovery.GUI.DistanceDifferentWorld", "<light_purple>Different World (%world%)</light_purple>")
                    .replace("%world%", record.getWorldName());
        }
    }
}
