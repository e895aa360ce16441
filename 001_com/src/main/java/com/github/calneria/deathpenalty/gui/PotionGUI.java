/*
 * Builds the chest-menu screens a player uses to edit the respawn potion settings held in the
 * plugin configuration. potionConfig is the hub: it lays out an on/off toggle, one item per key
 * under RespawnPotionEffect, border panes, an add button and a back button. The other screens
 * return to it after a change, so the menu is rebuilt from the current config. Several item
 * builders share the static typeItem: each one overwrites it and its caller wraps it into a
 * GuiItem right away, so a build and its use must stay next to each other. Every screen cancels
 * clicks by default, so items cannot be taken out.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.config.SettingsGUI;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import com.github.calneria.deathpenalty.utils.TitleCase;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.components.GuiType;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;
import dev.triumphteam.gui.guis.PaginatedGui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;

public class PotionGUI {

    /**
     * Scratch stack shared by the builder helpers. It holds whatever the last helper wrote, so
     * read it right after the helper that filled it.
     */
    private static ItemStack typeItem;

    /**
     * Picks a filled potion when the named boolean setting is on and an empty bottle when it is
     * off. itemPotion calls it before adding meta.
     */
    public static void setBottle(String config) {
        if (SettingsGUI.checkSettingsBoolean(config)) {
            typeItem = new ItemStack(Material.POTION);
        } else {
            typeItem = new ItemStack(Material.GLASS_BOTTLE);
        }
    }

    public static void potionConfig(Player player) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Death Penalty - Potions</blue>"))
                .rows(6)
                .create();

        // The toggle goes in row 1, column 5, which atas leaves free.
        slotConfigBooleanGroup(gui, player);
        // Keys are laid out in row 2 from column 1, in the order the config section returns them.
        // For example, keys speed and regeneration land at columns 1 and 2.
        int i = 1;
        // If the config has no RespawnPotionEffect section, requireNonNull throws a
        // NullPointerException before the menu opens.
        for (String potion : Objects.requireNonNull(Settings.getConfig().getConfigurationSection("RespawnPotionEffect")).getKeys(false)) {
            slotPotions(gui, potion, player, 2, i++);
        }

        bawah(gui);
        atas(gui);
        SlotBuilder.backButton(gui, player, 6, 9);
        // This runs after bawah, so the add button replaces the pane that bawah put at row 6,
        // column 1.
        addPotion(gui, player);
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }

    /**
     * Add button at row 6, column 1. Its look comes from itemPotionLore, and it opens the effect
     * list only while ApplyPotionOnRespawn is on.
     */
    private static void addPotion(Gui gui, Player player) {
        itemPotionLore();
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            // The setting is read when the player clicks, not when the button was built.
            if (SettingsGUI.checkSettingsBoolean("ApplyPotionOnRespawn")) {
                itemPotionLore();
                getPotionEffectList(player);
            } else {
                event.setCancelled(true);
            }
        });
        gui.setItem(6, 1, guiItem);
    }

    /**
     * Lists the name of each PotionEffectType as a clickable potion. A page size of 45 fills rows
     * 1 to 5 and leaves row 6 for the Previous, Next and Back controls.
     */
    private static void getPotionEffectList(Player player) {
        PaginatedGui gui = Gui.paginated()
                .title(MessageUtils.parse("<blue>Death Penalty - Effect List</blue>"))
                .rows(6)
                .pageSize(45)
                .create();
        ArrayList<String> effectNames = new ArrayList<>();
        for (PotionEffectType value : PotionEffectType.values()) {
            effectNames.add(value.getName());
        }
        // Items are added in the order PotionEffectType.values returns them, and the paginated
        // menu spreads them over pages of 45.
        for (String effectName : effectNames) {
            slotPaginateItems(gui, effectName, player);
        }

        gui.setItem(6, 3, ItemBuilder.from(MessageUtils.createGuiItem(Material.PAPER,
                "Previous")).asGuiItem(event -> gui.previous()));
        gui.setItem(6, 7, ItemBuilder.from(MessageUtils.createGuiItem(Material.PAPER,
                "Next")).asGuiItem(event -> gui.next()));
        // Back builds a new main menu instead of reopening an earlier one, so it shows any effect
        // inserted since.
        gui.setItem(6, 9, ItemBuilder.from(MessageUtils.createGuiItem(Material.ARROW,
                "Back")).asGuiItem(event -> potionConfig(player)));

        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);

    }

    private static void slotPaginateItems(PaginatedGui gui, String effectName, Player player) {
        itemEffect(effectName);
        // itemEffect() has just rebuilt typeItem for this name. The lambda captures the name, so a
        // click inserts that effect and then reopens the main menu to show it.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            SettingsGUI.insertPotionEffect(effectName);
            potionConfig(player);
        });
        gui.addItem(guiItem);
    }

    /**
     * Gives an effect-list entry a gold name and empty lore. It uses a filled potion whatever the
     * setting, unlike setBottle.
     */
    private static void itemEffect(String effectName) {
        typeItem = new ItemStack(Material.POTION);
        ItemMeta itemMeta = typeItem.getItemMeta();
        if (itemMeta != null) {
            itemMeta.displayName(MessageUtils.parseGui("<gold>"+effectName+"</gold>"));
            itemMeta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            itemMeta.lore(new ArrayList<>());
        }
        typeItem.setItemMeta(itemMeta);
    }

    /**
     * Builds the add button. When ApplyPotionOnRespawn is on it is a potion named Add Potion; when
     * off it is an empty bottle named Add Potion Disable.
     */
    private static void itemPotionLore() {
        if (SettingsGUI.checkSettingsBoolean("ApplyPotionOnRespawn")) {
            typeItem = new ItemStack(Material.POTION);
        } else {
            typeItem = new ItemStack(Material.GLASS_BOTTLE);
        }
        ItemMeta itemMeta = typeItem.getItemMeta();
        if (SettingsGUI.checkSettingsBoolean("ApplyPotionOnRespawn")) {
            if (itemMeta != null) {
                itemMeta.displayName(MessageUtils.parseGui("<gold>Add Potion</gold>"));
                itemMeta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
                itemMeta.lore(new ArrayList<>());
            }
        } else {
            if (itemMeta != null) {
                itemMeta.displayName(MessageUtils.parseGui("<red>Add Potion Disable</red>"));
                itemMeta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
                itemMeta.lore(new ArrayList<>());
            }
        }
        typeItem.setItemMeta(itemMeta);
    }

    /**
     * Places one configured potion at the given cell. With the setting on, a click opens
     * perPotionGUI for that key; with it off, the click is only cancelled.
     */
    public static void slotPotions(Gui gui, String section, Player player, int row, int col) {
        itemPotion(section, "ApplyPotionOnRespawn");
        GuiItem guiItem;
        if (Settings.getBoolean("ApplyPotionOnRespawn")) {
            guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> perPotionGUI(player, section));
        }else {
            guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
        }
        gui.setItem(row, col, guiItem);
    }

    public static void itemPotion(String section, String config) {
        setBottle(config);
        ItemMeta itemMeta = typeItem.getItemMeta();
        assert itemMeta != null;
        // The key is title-cased for display only; the later config paths still use the raw key.
        itemMeta.displayName(MessageUtils.parseGui("<light_purple>" + TitleCase.toTitleCase(section) + "</light_purple>"));

        List<String> loreDesc = new ArrayList<>();
        if (Settings.getBoolean("ApplyPotionOnRespawn")) {
            // The path is built from the raw key. For example, section speed reads
            // RespawnPotionEffect.speed.Duration, and getInt gives 0 when that path is absent.
            loreDesc.add("<aqua>Duration : <white>" + Settings.getConfig().getInt("RespawnPotionEffect." + section + ".Duration") + "</white></aqua>");
            loreDesc.add("<aqua>Amplifier : <white>" + Settings.getConfig().getInt("RespawnPotionEffect." + section + ".Amplifier") + "</white></aqua>");
        }else {
            // With the setting off, the lore shows a single Disable line instead of the two
            // values.
            loreDesc.add("<gold>Disable</gold>");
        }

        itemMeta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        itemMeta.lore(MessageUtils.parseGuiList(loreDesc));
        typeItem.setItemMeta(itemMeta);
    }

    /**
     * Editor for one potion key in a 3-row menu. It has two numeric inputs in row 1, delete at row
     * 3 column 1 and back at row 3 column 9.
     */
    public static void perPotionGUI(Player player, String potionName) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Potion : " + potionName + "</blue>"))
                .rows(3)
                .create();


        // The path is built from the section key, so potionName must match a key under
        // RespawnPotionEffect exactly.
        SlotBuilder.slotIntInputpotion(gui, player, "RespawnPotionEffect."+potionName+".Duration", "Duration", "Input Duration", "second", 9999999, Material.WRITABLE_BOOK, 1, 1, potionName);
        // Same call as the Duration input, with a different path, label, unit word, bound argument
        // and column.
        SlotBuilder.slotIntInputpotion(gui, player, "RespawnPotionEffect."+potionName+".Amplifier","Amplifier", "Input Amplifier", "level", 20, Material.WRITABLE_BOOK, 1, 2, potionName);
        backButton(gui, player);
        deletedButton(gui, player, potionName);

        gui.setDefaultClickAction(event -> event.setCancelled(true));

        gui.open(player);
    }

    /**
     * Builds a local stack instead of using the shared typeItem, so other builders' output is left
     * alone. The No, Yes and Back buttons do the same.
     */
    private static void deletedButton(Gui gui, Player player, String section) {
        ItemStack typeItem = new ItemStack(Material.BARRIER);
        ItemMeta itemMeta = typeItem.getItemMeta();
        if (itemMeta != null) {
            itemMeta.displayName(MessageUtils.parseGui("<light_purple>Deleted this node ?</light_purple>"));
            itemMeta.lore(new ArrayList<>());
        }
        typeItem.setItemMeta(itemMeta);
        // A click opens a confirmation screen instead of deleting at once.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> confirmDelete(player, section));
        gui.setItem(3, 1, guiItem);
    }

    /**
     * Yes/No prompt in a dispenser-type menu. Yes deletes the section and returns to the main
     * menu; No goes back to the editor for the same key.
     */
    public static void confirmDelete(Player player, String potionName) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Are you sure ?</blue>"))
                .type(GuiType.DISPENSER)
                .create();
        yesButton(gui, player, potionName);
        noButton(gui, player, potionName);

        gui.setDefaultClickAction(event -> event.setCancelled(true));

        gui.open(player);
    }

    private static void noButton(Gui gui, Player player, String section) {
        ItemStack typeItem = new ItemStack(Material.BARRIER);
        ItemMeta itemMeta = typeItem.getItemMeta();
        if (itemMeta != null) {
            itemMeta.displayName(MessageUtils.parseGui("<light_purple>No</light_purple>"));
            itemMeta.lore(new ArrayList<>());
        }
        typeItem.setItemMeta(itemMeta);
        // Returns to the editor of the same key, leaving the config unchanged.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> perPotionGUI(player, section));
        gui.setItem(1, 6, guiItem);
    }

    private static void yesButton(Gui gui, Player player, String section) {
        ItemStack typeItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta itemMeta = typeItem.getItemMeta();
        if (itemMeta != null) {
            itemMeta.displayName(MessageUtils.parseGui("<light_purple>Yes</light_purple>"));
            itemMeta.lore(new ArrayList<>());
        }
        typeItem.setItemMeta(itemMeta);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            // Deletes first, then rebuilds the main menu so the removed key no longer shows.
            SettingsGUI.deletePotionSection(section);
            potionConfig(player);
        });
        gui.setItem(1, 4, guiItem);
    }

    private static void backButton(Gui gui, Player player) {
        ItemStack typeItem = new ItemStack(Material.ARROW);
        ItemMeta itemMeta = typeItem.getItemMeta();
        if (itemMeta != null) {
            itemMeta.displayName(MessageUtils.parseGui("<light_purple>Back</light_purple>"));
            itemMeta.lore(new ArrayList<>());
        }
        typeItem.setItemMeta(itemMeta);
        // Opens a fresh main menu, so values changed in this editor appear in the potion lore.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> potionConfig(player));
        gui.setItem(3, 9, guiItem);
    }

    /**
     * Toggle at row 1, column 5. A click flips ApplyPotionOnRespawn and reopens the main menu,
     * which rebuilds every item so materials, names and lore follow the new state.
     */
    private static void slotConfigBooleanGroup(Gui gui, Player player) {
        itemConfigBooleanGroup();
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            SettingsGUI.setBooleanSettings("ApplyPotionOnRespawn");
            potionConfig(player);
        });
        gui.setItem(1, 5, guiItem);
    }

    /**
     * Lime dye when the setting is on and gray dye when it is off. The status line shows whatever
     * checkSettings returns for the key.
     */
    private static void itemConfigBooleanGroup() {
        if (SettingsGUI.checkSettingsBoolean("ApplyPotionOnRespawn")) {
            typeItem = new ItemStack(Material.LIME_DYE);
        } else {
            typeItem = new ItemStack(Material.GRAY_DYE);
        }
        ItemMeta itemMeta = typeItem.getItemMeta();
        if (itemMeta != null) {
            itemMeta.displayName(MessageUtils.parseGui("<light_purple>Add Potion Effect</light_purple>"));
            List<String> loreDesc = new ArrayList<>();
            loreDesc.add("<green>Add Potion Effect</green>");
            loreDesc.add("<green>when Player Respawn</green>");
            loreDesc.add("<gold>Status : <aqua>" + SettingsGUI.checkSettings("ApplyPotionOnRespawn") + "</aqua></gold>");
            itemMeta.lore(MessageUtils.parseGuiList(loreDesc));
        }

        typeItem.setItemMeta(itemMeta);
    }

    // Fills the bottom row with glass panes, leaving column 9 for the back button.
    private static void bawah(Gui gui) {
        int[] bottomSlots = {1, 2, 3, 4, 5, 6, 7, 8};
        for (int slot : bottomSlots) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta itemMeta = typeItem.getItemMeta();
            if (itemMeta != null) {
                itemMeta.displayName(MessageUtils.parseGui(" "));
                itemMeta.lore(new ArrayList<>());
            }
            typeItem.setItemMeta(itemMeta);
            // Each pane also cancels its own click, on top of the menu-wide default.
            GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(6, slot, guiItem);
        }
    }

    // Fills the top row with glass panes, leaving column 5 for the toggle.
    private static void atas(Gui gui) {
        int[] topSlots = {1, 2, 3, 4, 6, 7, 8, 9};
        for (int slot : topSlots) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta itemMeta = typeItem.getItemMeta();
            if (itemMeta != null) {
                itemMeta.displayName(MessageUtils.parseGui(" "));
                itemMeta.lore(new ArrayList<>());
            }
            typeItem.setItemMeta(itemMeta);
            // Column 5 is skipped here because slotConfigBooleanGroup puts the toggle there.
            GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(1, slot, guiItem);
        }
    }
}
