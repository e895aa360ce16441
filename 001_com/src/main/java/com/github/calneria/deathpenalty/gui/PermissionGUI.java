/*
 * Provides the permission-group menus: a list of groups read from the config's Group section, an
 * editor for one group, and a yes/no delete confirmation. perPermGUI edits one group, and its
 * delete button opens confirmDelete; Yes removes the section and returns to the list, while No
 * returns to the editor. Every menu cancels clicks by default and is rebuilt from the current
 * config each time it opens. That is why handlers that change a setting reopen their menu to show
 * the new state.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.config.SettingsGUI;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.components.GuiType;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PermissionGUI {
    /**
     * Lists each top-level key of the Group section in row 2, starting at column 1, in the order
     * getKeys returns them.
     */
    public static void getPermGui(Player player) {

        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Death Penalty - Permission</blue>"))
                .rows(6)
                .create();

        // Column counter for the group slots, incremented after each placement.
        int i = 1;
        SlotBuilder.slotConfigBooleanPermission(gui,"UserPerPermission", "Use PerPermission",1,5);
        // getKeys(false) returns only direct children. requireNonNull throws NullPointerException
        // when the config has no Group section, so the menu does not open.
        for (String section : Objects.requireNonNull(Settings.getConfig().getConfigurationSection("Group")).getKeys(false)) {
                    SlotBuilder.slotPermission(gui, section, player, 2, i++);
        }

        // Back goes at 6,9 and the add-group button at 6,1. The bottom border covers only columns
        // 2-8, so neither button is overwritten.
        SlotBuilder.backButton(gui,player,6,9);
        SlotBuilder.addPermission(gui,player,6,1);
        atas(gui);
        bawah(gui);

        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }

    /**
     * Three-row editor for one group. Every slot reads and writes keys under Group.<groupName>.
     */
    public static void perPermGUI(Player player,String groupName) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Permission : "+groupName+"</blue>"))
                .rows(3)
                .create();

        // Config paths are "Group.<name>.<key>", so groupName must be the exact section key. The
        // numeric argument is 100 for the percentage and 3600 seconds (one hour) for the debuff.
        // Health, food and saturation take theirs from Settings.
        SlotBuilder.slotIntInputPerm(gui,player,"Group."+groupName+".MoneyLost","Death Money Lost","Input Death Money","Input",9999999, Material.WRITABLE_BOOK, 1,1,groupName);
        SlotBuilder.slotIntInputPerm(gui,player,"Group."+groupName+".DeathMoneyMin","Death Money Min","Input Death Money Min","Input",9999999, Material.WRITABLE_BOOK, 1,2,groupName);
        SlotBuilder.slotIntInputPerm(gui,player,"Group."+groupName+".DeathRemoveHealthBar","Death Health","Input Death Health","Input", Settings.getMaxHealthLimit(), Material.WRITABLE_BOOK, 1,3,groupName);
        SlotBuilder.slotIntInputPerm(gui,player,"Group."+groupName+".DeathRemoveFoodBar","Death Food","Input Death Food","Input", Settings.getMaxFoodLimit(), Material.WRITABLE_BOOK, 1,4,groupName);
        SlotBuilder.slotIntInputPerm(gui,player,"Group."+groupName+".DeathsetSaturation","Death Saturation","Input Death Saturation","Input", Settings.getMaxSaturationLimit(), Material.WRITABLE_BOOK, 1,5, groupName);
        SlotBuilder.slotIntInputPerm(gui,player,"Group."+groupName+".EXPDropPercent","LV EXP Drop %","Input LV EXPDropPercent","Input", 100, Material.WRITABLE_BOOK, 1,6, groupName);
        // Death coordinates is an on/off toggle rather than a number input, so it uses the local
        // builder.
        slotDeathCoordinates(gui, player, groupName, 1, 7);
        SlotBuilder.slotIntInputPerm(gui,player,"Group."+groupName+".DebuffDuration","Debuff Duration (sec)","Input Debuff Duration","Input", 3600, Material.CLOCK, 1,8, groupName);

        // Back at 3,9 and delete at 3,1 take the bottom corners of the three rows.
        backButton(gui,player);
        deletedButton(gui,player,3,1,groupName);

        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }

    /**
     * A dispenser-type confirmation, so a group is removed only after a second click.
     */
    public static void confirmDelete(Player player,String groupName) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Are you sure ?</blue>"))
                .type(GuiType.DISPENSER)
                .create();

        yesButton(gui,player,groupName);
        noButton(gui,player,groupName);

        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }

    /**
     * No returns to the same group's editor without changing anything.
     */
    private static void noButton(Gui gui, Player player, String section) {
        ItemStack typeItem = new ItemStack(Material.BARRIER);
        ItemMeta meta = typeItem.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>No</light_purple>"));
            meta.lore(new ArrayList<>());
        }

        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem)
                .asGuiItem(event -> perPermGUI(player,section));

        gui.setItem(1, 6, guiItem);
    }

    /**
     * Yes deletes the section through SettingsGUI, then reopens the group list, which is rebuilt
     * from the config.
     */
    private static void yesButton(Gui gui, Player player, String section) {
        ItemStack typeItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = typeItem.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Yes</light_purple>"));
            meta.lore(new ArrayList<>());
        }

        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem)
                .asGuiItem(event ->{
                    SettingsGUI.deletePermSection(section);
                    getPermGui(player);
                });

        gui.setItem(1, 4, guiItem);

    }

    /**
     * Returns from the group editor to the group list.
     */
    private static void backButton(Gui gui, Player player) {
        ItemStack typeItem = new ItemStack(Material.ARROW);
        ItemMeta meta = typeItem.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Back</light_purple>"));
            meta.lore(new ArrayList<>());
        }

        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem)
                .asGuiItem(event -> getPermGui(player));

        gui.setItem(3, 9, guiItem);
    }

    /**
     * Opens confirmDelete instead of deleting straight away.
     */
    private static void deletedButton(Gui gui, Player player,int row, int col,String section) {
        ItemStack typeItem = new ItemStack(Material.BARRIER);
        ItemMeta meta = typeItem.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Deleted this node ?</light_purple>"));
            meta.lore(new ArrayList<>());
        }

        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem)
                .asGuiItem(event -> confirmDelete(player,section));
        gui.setItem(row, col, guiItem);
    }

    /**
     * A missing DeathCoordinates key counts as true, both here and in the click handler, so groups
     * without the key show as enabled.
     */
    private static void slotDeathCoordinates(Gui gui, Player player, String groupName, int row, int col) {
        boolean current = Settings.getConfig().getBoolean("Group." + groupName + ".DeathCoordinates", true);

        ItemStack item = new ItemStack(current ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Death Coordinates</light_purple>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>Allow members of this group to use /dp back & compass.</gray>");
            lore.add("");
            lore.add("<yellow>\u25b6 Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            // Toggle and save immediately, then reload and refresh GUI
            boolean cur = Settings.getConfig().getBoolean("Group." + groupName + ".DeathCoordinates", true);
            Settings.getConfig().set("Group." + groupName + ".DeathCoordinates", !cur);
            // Saving before reloading keeps the change; reloading first would read back the value
            // still in the file.
            DeathPenaltyPlugin.getInstance().saveConfig();
            DeathPenaltyPlugin.getInstance().reloadConfig();
            // Any failure while playing the sound is swallowed so the menu still refreshes.
            try {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            } catch (Throwable ignore) {}
            // Reopening rebuilds the dye and lore from the new value.
            perPermGUI(player, groupName);
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * Covers row 6 columns 2-8 only. Columns 1 and 9 hold the add and back buttons.
     */
    private static void bawah(Gui gui) {
        int[] slots = {2,3,4,5,6,7,8};

        for(int slot : slots) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = typeItem.getItemMeta();

            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }

            typeItem.setItemMeta(meta);

            GuiItem guiItem = ItemBuilder.from(typeItem)
                    .asGuiItem(event -> event.setCancelled(true));

            gui.setItem(6,slot,guiItem);
        }
    }

    /**
     * Covers row 1 except column 5, which holds the UserPerPermission toggle.
     */
    private static void atas(Gui gui) {
        int[] slots = {1,2,3,4,6,7,8,9};

        for(int slot : slots) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = typeItem.getItemMeta();

            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" " ));
                meta.lore(new ArrayList<>());
            }

            typeItem.setItemMeta(meta);

            GuiItem guiItem = ItemBuilder.from(typeItem)
                    .asGuiItem(event -> event.setCancelled(true));

            gui.setItem(1,slot,guiItem);
        }
    }
}
