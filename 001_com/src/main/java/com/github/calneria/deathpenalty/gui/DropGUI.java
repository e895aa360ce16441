/*
 * Builds the money-drop settings menus for a player: a six-row main menu with an enable toggle, a
 * material button and input slots, plus a paginated picker of item materials. Each effective click
 * writes a setting through SettingsGUI and then calls itemDropGUI again, so the menu is rebuilt
 * and its icons show the new values. Item builders share the static typeItem field: each builder
 * fills it and the slot method that called it wraps it right away, so a builder and its read must
 * stay paired.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.config.SettingsGUI;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;
import dev.triumphteam.gui.guis.PaginatedGui;

import java.util.ArrayList;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DropGUI {
    /**
     * Scratch item shared by the builder methods; it holds a useful value only right after
     * itemConfigBooleanGroup, itemMaterial or items has run.
     */
    private static ItemStack typeItem;
    /**
     * Entry point and refresh target, since the click handlers in this class end by calling it.
     * Row 1 has border panes around the toggle at column 5, row 6 has panes in columns 1 to 8 and
     * the back button at column 9, and the settings sit in rows 2 and 4.
     */
    public static void itemDropGUI(Player player) {
        // Lore lines passed only to the Custom Drop Name input, listing the placeholders a drop
        // name may use under a heading line.
        var dropname = new ArrayList<String>() {{
            add("<gold>Placeholder</gold>");
            addAll(Arrays.asList(
                    "<green>%money%</green><aqua>: total drop money</aqua>",
                    "<green>%symbol%</green><aqua>: money symbol from message.yml</aqua>",
                    "<green>%player%</green><aqua>: name player whose drop money</aqua>"));
        }};
        var gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Death Penalty - Money Drop</blue>"))
                .rows(6)
                .create();
        slotConfigBooleanGroup(gui, player);
        slotOpenMaterial(gui, player);
        // Every input passes DropMoney.Enable as its first key; the two boolean inputs pass their
        // own key (Enchanted, UseDecimals) as the second, where the number and string inputs
        // repeat DropMoney.Enable.
        SlotBuilder.slotInputChild("int",gui,player, "Percent", "Input number", "DropMoney.Percent", "Money On Ground %",2, 4,"DropMoney.Enable","DropMoney.Enable" ,"dropMoney",100, null);
        SlotBuilder.slotInputChild("string",gui,player, "Custom Drop Name", "Input Name", "DropMoney.CustomNameDrop", "Item name",2, 8,"DropMoney.Enable","DropMoney.Enable" ,"dropMoney", 0, dropname);
        SlotBuilder.slotInputChild("int",gui,player, "Custom Model", "Input number", "DropMoney.CustomModelData", "Custom Model",2, 6,"DropMoney.Enable","DropMoney.Enable" ,"dropMoney",999999, null);
        SlotBuilder.slotInputChild("boolean",gui,player, null, null, "DropMoney.Enchanted", "Is Enchantment",4,4,"DropMoney.Enable","DropMoney.Enchanted","dropMoney",0 ,null );
        SlotBuilder.slotInputChild("boolean",gui,player, null, null, "DropMoney.UseDecimals", "Decimals on drop name",4,6,"DropMoney.Enable","DropMoney.UseDecimals","dropMoney",0 ,null );
        SlotBuilder.backButton(gui, player, 6,9);
        atas(gui);
        bawah(gui);
        // Cancels clicks on slots without their own handler, so nothing can be taken out of the
        // menu.
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }

    /**
     * Fills row 6, columns 1 to 8, with blank black panes; column 9 is left for the back button.
     */
    private static void bawah(final Gui gui) {
        int[] slots = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        for (int slot : slots) {
            ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            final ItemMeta meta = pane.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }
            pane.setItemMeta(meta);
            final GuiItem guiItem = ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(6, slot, guiItem);
        }
    }

    /**
     * Fills row 1 with blank panes except column 5, where slotConfigBooleanGroup puts the enable
     * toggle.
     */
    private static void atas(final Gui gui) {
        int[] slots = new int[]{1, 2, 3, 4, 6, 7, 8, 9};
        for (int slot : slots) {
            ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            final ItemMeta meta = pane.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }
            pane.setItemMeta(meta);
            final GuiItem guiItem = ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(1, slot, guiItem);
        }
    }
    /**
     * A click flips DropMoney.Enable and rebuilds the menu, so the dye colour and status line
     * change at once.
     */
    private static void slotConfigBooleanGroup(Gui gui, Player player) {
        itemConfigBooleanGroup();
        final GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {

            SettingsGUI.setBooleanSettings("DropMoney.Enable");
            itemDropGUI(player);
        });
        gui.setItem(1,5, guiItem);

    }
    /**
     * Lime dye when DropMoney.Enable is on, gray otherwise; the status line shows the raw value
     * from SettingsGUI.checkSettings for the same key.
     */
    private static void itemConfigBooleanGroup() {
        if (SettingsGUI.checkSettingsBoolean("DropMoney.Enable")) {
            typeItem = new ItemStack(Material.LIME_DYE);
        }else  {
            typeItem = new ItemStack(Material.GRAY_DYE);
        }
        final ItemMeta meta = typeItem.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<light_purple>Money Drop</light_purple>"));
                var loreDesc = new ArrayList<String>();
                loreDesc.add("<gold>Status : <aqua>"+SettingsGUI.checkSettings("DropMoney.Enable")+"</aqua></gold>");
                meta.lore(MessageUtils.parseGuiList(loreDesc));
            }

        typeItem.setItemMeta(meta);
    }
    /**
     * Picker of every item Material; a page size of 45 is 5 rows of 9, which keeps row 6 for the
     * navigation buttons.
     */
    private static void getItemList(Player player) {
        final PaginatedGui gui = Gui.paginated()
                .title(MessageUtils.parse("<blue>Death Penalty - Item List</blue>"))
                .rows(6)
                .pageSize(45)
                .create();
        // Names are stored as strings and turned back into Materials in items(); String.valueOf
        // gives the enum constant name, which Material.valueOf accepts.
        var materialNames = new ArrayList<String>();
        for (final Material value : Material.values()) {
            // Only what can be held as an item: no air, legacy names, liquids or fire.
            if (value.isItem() && !value.isAir() && !value.isLegacy()) materialNames.add(String.valueOf(value));
        }
        // One page entry per name, in Material.values() order; with 45 per page, entry 46 is the
        // first one on page 2.
        for (String materialName : materialNames) slotPaginateItems(gui, materialName,player);
        gui.setItem(6,3, ItemBuilder.from(MessageUtils.createGuiItem(Material.PAPER,"Previous")).asGuiItem(event -> gui.previous()));
        gui.setItem(6,7, ItemBuilder.from(MessageUtils.createGuiItem(Material.PAPER,"Next")).asGuiItem(event -> gui.next()));
        // Back builds a new main menu from the current settings.
        gui.setItem(6,9, ItemBuilder.from(MessageUtils.createGuiItem(Material.ARROW,"Back")).asGuiItem(event -> itemDropGUI(player)));
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }
    /**
     * materialName holds a Material name; clicking saves it to DropMoney.Item and returns to
     * the main menu.
     */
    private static void slotPaginateItems(PaginatedGui gui, String materialName,Player player) {
        // items() overwrites the shared typeItem, so it must run right before ItemBuilder.from
        // reads it.
        items(materialName);
        final GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            SettingsGUI.setString("DropMoney.Item",materialName);
            itemDropGUI(player);
        });
        gui.addItem(guiItem);

    }
    /**
     * Icon for one material: the material itself, named in gold, with empty lore. valueOf throws
     * IllegalArgumentException for a name that is not a Material constant; the names from
     * getItemList come from Material.values().
     */
    private static void items(String materialName) {

            typeItem = new ItemStack(Material.valueOf(materialName));

        final ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>"+materialName+"</gold>"));
            meta.lore(new ArrayList<>());
        }
        typeItem.setItemMeta(meta);
    }
    /**
     * The check runs at click time: while DropMoney.Enable is off the click is only cancelled and
     * the picker does not open.
     */
    private static void slotOpenMaterial(Gui gui, Player player) {
        itemMaterial();
        final GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            if (SettingsGUI.checkSettingsBoolean("DropMoney.Enable")) {
                getItemList(player);
            }else  {
                event.setCancelled(true);
            }
        });
        gui.setItem(2,2, guiItem);

    }
    /**
     * Writable book with the stored DropMoney.Item value when enabled, plain book with a Disable
     * status otherwise; the display name is the same either way.
     */
    private static void itemMaterial() {
        if (SettingsGUI.checkSettingsBoolean("DropMoney.Enable")) {
            typeItem = new ItemStack(Material.WRITABLE_BOOK);
        }else  {
            typeItem = new ItemStack(Material.BOOK);
        }
        final ItemMeta meta = typeItem.getItemMeta();
        if (SettingsGUI.checkSettingsBoolean("DropMoney.Enable")) {
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<light_purple>Material type</light_purple>"));
                var loreDesc = new ArrayList<String>();
                loreDesc.add("<gold>Value : <aqua>"+SettingsGUI.checkStringSettings("DropMoney.Item")+"</aqua></gold>");
                meta.lore(MessageUtils.parseGuiList(loreDesc));
            }
        }else {
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<light_purple>Material type</light_purple>"));
                var loreDesc = new ArrayList<String>();
                loreDesc.add("<gold>Status : <red>Disable</red></gold>");
                meta.lore(MessageUtils.parseGuiList(loreDesc));
            }
        }
        typeItem.setItemMeta(meta);
    }
}
