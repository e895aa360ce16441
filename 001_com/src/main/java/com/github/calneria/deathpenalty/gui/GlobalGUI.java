/*
 * Builds and opens a six-row menu for editing global death-penalty settings, rebuilt from scratch
 * on every call. Boolean switches, number inputs, the child inputs and the back button come from
 * SlotBuilder; the group switch is built here, and black glass panes are laid over fixed border
 * slots last. The group switch works in two steps: itemConfigBooleanGroup writes the shared
 * typeItem field, then slotConfigBooleanGroup wraps it at once, so the two calls must stay in that
 * order. Clicking the group switch flips the setting and reopens the menu, so every item shows the
 * new state.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.config.SettingsGUI;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GlobalGUI {
    /**
     * Holds the dye last built by itemConfigBooleanGroup; it is static, so it is overwritten on
     * each build and read right after by slotConfigBooleanGroup.
     */
    private static ItemStack typeItem;

    public static void globalGUI(Player player) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Death Penalty Config - GLOBAL</blue>"))
                .rows(6)
                .create();

        // Boolean settings
        SlotBuilder.slotConfigBoolean(gui, "IsPercent", "Is Percent", 2, 1);
        SlotBuilder.slotConfigBoolean(gui, "CheckUpdate", "Check update", 2, 3);
        SlotBuilder.slotConfigBoolean(gui, "Debug", "Debug", 2, 5);

        // Integer inputs
        SlotBuilder.slotIntInput(gui, player, "MoneyLost", "Death Money Lost", "Input Death Money", "Input", 9999999, Material.WRITABLE_BOOK, 4, 2, "globalConfig");
        SlotBuilder.slotIntInput(gui, player, "DeathMoneyMin", "Death Money Min", "Input Death Money Min", "Input", 9999999, Material.WRITABLE_BOOK, 4, 4, "globalConfig");

        // Group toggle
        slotConfigBooleanGroup(gui, player,"ModifyFoodandHealth", "Modify Food and Health", 8);

        // Child configs
        SlotBuilder.slotInputChild("int", gui, player, "Debuff Duration (sec)", "Duration in seconds (0 = permanent)", "DebuffDuration", "Debuff Duration",2, 7, "ModifyFoodandHealth",  "ModifyFoodandHealth",  "globalConfig", 3600, null);
        // Each child input passes ModifyFoodandHealth twice, which ties it to the group switch in
        // column 8. The health, food and saturation inputs take their number argument from
        // Settings limits, where the duration input passes 3600.
        SlotBuilder.slotInputChild("int", gui, player,"Health Penalty", "Input number", "DeathRemoveHealthBar", "Health Penalty",3, 8, "ModifyFoodandHealth",  "ModifyFoodandHealth",  "globalConfig", Settings.getMaxHealthLimit(), null);
        SlotBuilder.slotInputChild("int", gui, player,"Food Penalty", "Input number", "DeathRemoveFoodBar", "Food Penalty",4, 8, "ModifyFoodandHealth",  "ModifyFoodandHealth",  "globalConfig", Settings.getMaxFoodLimit(), null);
        SlotBuilder.slotInputChild("int", gui, player,"Saturation Penalty", "Input number", "DeathsetSaturation", "Saturation Penalty",5, 8, "ModifyFoodandHealth",  "ModifyFoodandHealth",  "globalConfig", Settings.getMaxSaturationLimit(), null);

        // Navigation
        SlotBuilder.backButton(gui, player, 6, 9);

        // Border fills
        tengah(gui);
        // No content item sits in column 6 or row 1, and row 6 is covered only in columns 1 to 8,
        // so the fills cover no setting or the back button at (6, 9).
        bawah(gui);
        atas(gui);

        // Cancels clicks on any slot with no handler of its own, so players cannot take or drop
        // items in the menu.
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }

    // === Fill layers ===
    private static void atas(Gui gui) {
        // Covers all nine columns of the top row.
        int[] slots = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        for (int i : slots) {
            ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // A blank name and empty lore make the pane show nothing when hovered.
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }
            item.setItemMeta(meta);
            // Each pane also cancels its own click.
            GuiItem guiItem = dev.triumphteam.gui.builder.item.ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(1, i, guiItem);
        }
    }

    private static void tengah(Gui gui) {
        // Fills column 6 down all six rows, splitting the left settings from the column 7 and 8
        // group inputs.
        int[] slots = {1, 2, 3, 4, 5, 6};
        for (int i : slots) {
            ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }
            item.setItemMeta(meta);
            GuiItem guiItem = dev.triumphteam.gui.builder.item.ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(i, 6, guiItem);
        }
    }

    private static void bawah(Gui gui) {
        // Stops at column 8 so the back button at (6, 9) stays visible.
        int[] slots = {1, 2, 3, 4, 5, 6, 7, 8};
        for (int i : slots) {
            ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }
            item.setItemMeta(meta);
            GuiItem guiItem = dev.triumphteam.gui.builder.item.ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(6, i, guiItem);
        }
    }

    // === Boolean toggle for groups ===
    private static void slotConfigBooleanGroup(Gui gui, Player player, String config, String label, int col) {
        // Must run first, since the next line reads typeItem as it was just set.
        itemConfigBooleanGroup(label, config);
        GuiItem item = ItemBuilder.from(typeItem).asGuiItem(event -> {
            SettingsGUI.setBooleanSettings(config);
            // Reopening rebuilds the whole menu, so the dye colour and status line match the
            // flipped value.
            globalGUI(player);
        });
        gui.setItem(2, col, item);
    }

    private static void itemConfigBooleanGroup(String label, String config) {
        // Lime dye means the setting is on, gray means off.
        if (SettingsGUI.checkSettingsBoolean(config)) {
            typeItem = new ItemStack(Material.LIME_DYE);
        } else {
            typeItem = new ItemStack(Material.GRAY_DYE);
        }
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>" + label + "</light_purple>"));
            List<String> loreDesc = new ArrayList<>();
            // The status line shows the text from checkSettings, while the dye comes from
            // checkSettingsBoolean.
            loreDesc.add("<gold>Status : <aqua>" + SettingsGUI.checkSettings(config) + "</aqua></gold>");
            loreDesc.add("");
            loreDesc.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(loreDesc));

        }
        typeItem.setItemMeta(meta);
    }
}
