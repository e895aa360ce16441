/*
 * Builds a five-row menu for the random item removal and EXP drop settings. Rows 1, 3 and 5 hold
 * border panes, row 2 the item removal controls and row 4 the EXP controls, with the back button
 * at row 5, column 9. Each slot reads its settings while the menu is built, and each effective
 * click writes a setting and calls expInvGUI again, so the new menu shows the change. The Action
 * and Drop As Item slots depend on EXPDropModifier.Enable and on the Action value, and ignore
 * clicks while their conditions are not met.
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
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ExpInvGUI {

    /**
     * Builds and opens the menu; it is also the refresh target that the click handlers in this
     * class call after changing a setting.
     */
    public static void expInvGUI(Player player) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Death Penalty - EXP & Item Drop</blue>"))
                .rows(5)
                .create();

        // Row 2: RandomRemoveItem settings
        slotToggle(gui, player, "RandomRemoveItem.Enable", "Random Item Drop",
                "Drop or delete items on death", 2, 2);
        // The inputs in row 2 and the custom slot at column 8 all pass RandomRemoveItem.Enable as
        // their parent keys.
        SlotBuilder.slotInputChild("int", gui, player, "Remove Slot", "Input number",
                "RandomRemoveItem.RemoveSlot", "Remove Slot", 2, 4,
                "RandomRemoveItem.Enable", "RandomRemoveItem.Enable", "expInvConfig", 41, null);
        SlotBuilder.slotInputChild("int", gui, player, "Stack Item Remove", "Input number",
                "RandomRemoveItem.StackItemRemove", "Stack Item Remove", 2, 6,
                "RandomRemoveItem.Enable", "RandomRemoveItem.Enable", "expInvConfig", 64, null);
        SlotBuilder.slotInputChildCustom(gui, player, "RandomRemoveItem.OnKeepInventoryTrue", "KeepInventory Action",
                2, 8, "RandomRemoveItem.Enable", "RandomRemoveItem.Enable", "expInvConfig");

        // Row 4: EXPDropModifier settings
        slotToggle(gui, player, "EXPDropModifier.Enable", "EXP Modifier",
                "Modify EXP lost/dropped on death", 4, 1);
        slotExpAction(gui, player, 4, 3);
        SlotBuilder.slotInputChild("int", gui, player, "EXP Drop %", "Input number",
                "EXPDropModifier.EXPDropPercent", "EXP Drop %", 4, 5,
                "EXPDropModifier.Enable", "EXPDropModifier.Enable", "expInvConfig", 100, null);
        slotDropAsItem(gui, player, 4, 7);
        // A plain toggle: unlike the Action and Drop As Item slots, it stays clickable while
        // EXPDropModifier.Enable is off.
        slotToggle(gui, player, "EXPDropModifier.KeepRemainingExp", "Keep Remaining EXP",
                "Keep EXP not dropped/lost on death", 4, 9);

        // Background borders
        atas(gui);
        tengah(gui);
        bawah(gui);

        // Navigation
        SlotBuilder.backButton(gui, player, 5, 9);

        // Cancels clicks on slots without their own handler, so nothing can be taken from the
        // menu.
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }

    /**
     * Standard Boolean Toggle Button
     */
    private static void slotToggle(Gui gui, Player player, String config, String label,
                                   String description, int row, int col) {
        // current only picks the icon and status text; the click handler flips the key through
        // SettingsGUI.setBooleanSettings and the rebuilt menu reads the new value.
        boolean current = SettingsGUI.checkSettingsBoolean(config);
        ItemStack item = new ItemStack(current ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>" + label + "</light_purple>"));
            List<String> loreDesc = new ArrayList<>();
            // A null or empty description drops both the grey line and the blank spacer, so the
            // status line comes first.
            if (description != null && !description.isEmpty()) {
                loreDesc.add("<gray>" + description + "</gray>");
                loreDesc.add("");
            }
            loreDesc.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            loreDesc.add("");
            loreDesc.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(loreDesc));
            item.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            SettingsGUI.setBooleanSettings(config);
            expInvGUI(player);
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * EXP Action Toggle
     */
    private static void slotExpAction(Gui gui, Player player, int row, int col) {
        // parentEnabled is captured by the click handler below, so it reflects the setting as it
        // was when this menu was built.
        boolean parentEnabled = SettingsGUI.checkSettingsBoolean("EXPDropModifier.Enable");
        String action = Settings.getConfigString("EXPDropModifier.Action");

        // A missing or empty Action counts as drop, so the slot shows the drop icon and text.
        if (action == null || action.isEmpty()) {
            action = "drop";
        }

        // Any value other than drop, compared ignoring case, takes the delete branch: "Delete"
        // gives a lava bucket and Current Action : DELETE, while "remove" would show REMOVE above
        // the same DELETE bullet.
        boolean isDrop = action.equalsIgnoreCase("drop");
        ItemStack item;
        if (!parentEnabled) {
            item = new ItemStack(Material.BOOK);
        } else {
            item = new ItemStack(isDrop ? Material.EXPERIENCE_BOTTLE : Material.LAVA_BUCKET);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>EXP Action</light_purple>"));
            List<Component> lore = new ArrayList<>();

            if (!parentEnabled) {
                lore.add(MessageUtils.parseGui("<gold>Status : <red>Disable</red></gold>"));
            } else {
                // Locale.ROOT makes the shown action name independent of the server's default
                // locale.
                lore.add(MessageUtils.parseGui("<gold>Current Action : <aqua>" + action.toUpperCase(Locale.ROOT) + "</aqua></gold>"));
                lore.add(MessageUtils.parseGui("<gray>Action when player dies:</gray>"));
                if (isDrop) {
                    lore.add(MessageUtils.parseGui("<green>• DROP (Dropped on death)</green>"));
                } else {
                    lore.add(MessageUtils.parseGui("<red>• DELETE (Permanently removed)</red>"));
                }
                lore.add(Component.empty());
                lore.add(MessageUtils.parseGui("<yellow>▶ Click to toggle mode</yellow>"));
            }
            meta.lore(lore);
            item.setItemMeta(meta);
        }

        // While the modifier is off the click does nothing beyond the default cancel; when on, the
        // Action key is changed by SettingsGUI.setBooleanSettingsCustom and the menu is rebuilt.
        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            if (parentEnabled) {
                SettingsGUI.setBooleanSettingsCustom("EXPDropModifier.Action");
                expInvGUI(player);
            }
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * Drop As Item Toggle
     */
    private static void slotDropAsItem(Gui gui, Player player, int row, int col) {
        // Drop As Item only applies when the EXP modifier is on and the Action is drop. Modifier
        // on with Action "delete" gives a book, Disable and the hint line; modifier off gives a
        // book and Disable without the hint; modifier on, Action drop and DropAsItem on gives a
        // nether star.
        boolean expEnabled = SettingsGUI.checkSettingsBoolean("EXPDropModifier.Enable");
        String action = Settings.getConfigString("EXPDropModifier.Action");
        // A null or empty Action counts as drop, the same as in slotExpAction.
        boolean isDropAction = action == null || action.isEmpty() || action.equalsIgnoreCase("drop");
        boolean current = SettingsGUI.checkSettingsBoolean("EXPDropModifier.DropAsItem.Enable");

        ItemStack item;
        if (!expEnabled || !isDropAction) {
            item = new ItemStack(Material.BOOK);
        } else {
            item = new ItemStack(current ? Material.NETHER_STAR : Material.EXPERIENCE_BOTTLE);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Drop As Item</light_purple>"));
            List<Component> lore = new ArrayList<>();

            if (!expEnabled || !isDropAction) {
                lore.add(MessageUtils.parseGui("<gold>Status : <red>Disable</red></gold>"));
                if (!isDropAction && expEnabled) {
                    lore.add(MessageUtils.parseGui("<gray>(Only active when Action is DROP)</gray>"));
                }
            } else {
                lore.add(MessageUtils.parseGui("<gold>Status : " + (current ? "<green>Enable</green>" : "<red>Disable</red>") + "</gold>"));
                lore.add(MessageUtils.parseGui("<gray>EXP drop format:</gray>"));
                if (current) {
                    lore.add(MessageUtils.parseGui("<green>• Physical Item (pickup to restore)</green>"));
                } else {
                    lore.add(MessageUtils.parseGui("<yellow>• Vanilla Experience Orbs</yellow>"));
                }
                lore.add(Component.empty());
                lore.add(MessageUtils.parseGui("<yellow>▶ Click to toggle</yellow>"));
            }
            meta.lore(lore);
            item.setItemMeta(meta);
        }

        // Clicks are ignored under the same condition that shows the book, so a disabled slot
        // never flips EXPDropModifier.DropAsItem.Enable.
        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            if (expEnabled && isDropAction) {
                SettingsGUI.setBooleanSettings("EXPDropModifier.DropAsItem.Enable");
                expInvGUI(player);
            }
        });
        gui.setItem(row, col, guiItem);
    }

    // GUI Borders

    private static void atas(final Gui gui) {
        int[] slots = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        for (int slot : slots) {
            ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = pane.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                pane.setItemMeta(meta);
            }
            gui.setItem(1, slot, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
        }
    }

    /**
     * Same for row 3, which separates the item removal row from the EXP row.
     */
    private static void tengah(final Gui gui) {
        int[] slots = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        for (int slot : slots) {
            ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = pane.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                pane.setItemMeta(meta);
            }
            gui.setItem(3, slot, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
        }
    }

    /**
     * Row 5, columns 1 to 8; column 9 is left for the back button.
     */
    private static void bawah(final Gui gui) {
        int[] slots = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        for (int slot : slots) {
            ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = pane.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                pane.setItemMeta(meta);
            }
            gui.setItem(5, slot, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
        }
    }
}
