/*
 * Builds the mob-spawn settings menu and a paged picker of living entity types. Both are chest
 * inventories whose clicks are cancelled by default. mobConfig lays out a six-row menu with a
 * toggle for SpawnMobs.Enable, a button that opens the picker, child inputs handled by
 * SlotBuilder, and pane borders. Each click handler here that changes a setting reopens mobConfig,
 * so icons and lore are rebuilt from the current settings. The item-building methods share the
 * static typeItem: each one writes it and its caller reads it straight away, so a build and its
 * read must stay paired.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.config.SettingsGUI;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;
import dev.triumphteam.gui.guis.PaginatedGui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MobsGUI {

    /**
     * Scratch icon written by itemConfigBooleanGroup and by both itemMobs overloads, then read by
     * the next ItemBuilder.from call. Building another icon in between replaces it.
     */
    private static ItemStack typeItem;
    /**
     * Rebuilds the whole menu from current settings each time it opens, which is how the toggle
     * and the picker button show changes.
     */
    public static void mobConfig(Player player) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Death Penalty - Mobs</blue>"))
                .rows(6)
                .create();

        // Lore used only by the mob-name prefix input. The empty entry becomes a blank spacer
        // line.
        ArrayList<String> mobPlaceholders = new ArrayList<>();
        mobPlaceholders.add("<gold>Available Placeholders:</gold>");
        mobPlaceholders.add("<green>%player%</green><aqua> : Player name</aqua>");
        mobPlaceholders.add("<green>%killer%</green><aqua> : Killer entity/player</aqua>");
        mobPlaceholders.add("<green>%world%</green><aqua> : Death world name</aqua>");
        mobPlaceholders.add("<green>%mob%</green><aqua> : Mob type</aqua>");
        mobPlaceholders.add("");
        mobPlaceholders.add("<gold>Recommended Format:</gold>");
        mobPlaceholders.add("<white><red>\u2620 <gray>Ghost of <white>%player%</white>");

        slotConfigBooleanGroup(gui,player);
        slotOpenMobs(gui,player);

        // Each child input names SpawnMobs.Enable among its parent keys. The prefix input also
        // names WithName.Enable, and the health input also names CustomMobsHealth.Enable.
        SlotBuilder.slotInputChild("boolean",gui,player,null,null,"SpawnMobs.WithHelmet","With Helmet",2,3,"SpawnMobs.Enable","SpawnMobs.WithHelmet","monsterConfig",0, null);
        SlotBuilder.slotInputChild("boolean",gui,player,null,null,"SpawnMobs.DisableMobsDrop", "Disable Mobs Drop",5,5,"SpawnMobs.Enable","SpawnMobs.DisableMobsDrop","monsterConfig",0, null);
        SlotBuilder.slotInputChild("boolean",gui,player,null,null,"SpawnMobs.WithName.Enable","With Name",2,5,"SpawnMobs.Enable","SpawnMobs.WithName.Enable","monsterConfig",0, null);
        SlotBuilder.slotInputChild("string",gui,player,"Prefix Name","input name","SpawnMobs.WithName.PrefixName", "Prefix Mob Name",3,5,"SpawnMobs.Enable","SpawnMobs.WithName.Enable","monsterConfig",0, mobPlaceholders);
        SlotBuilder.slotInputChild("boolean",gui,player,null,null,"SpawnMobs.CustomMobsHealth.Enable", "Custom Mob Health",2,7,"SpawnMobs.Enable","SpawnMobs.CustomMobsHealth.Enable","monsterConfig",0, null);
        SlotBuilder.slotInputChild("int",gui,player,"Health Mobs","Input number","SpawnMobs.CustomMobsHealth.MaxHealth", "Health Mobs",3,7,"SpawnMobs.CustomMobsHealth.Enable","SpawnMobs.Enable","monsterConfig",9999, null);

        // The borders fill row 6 columns 1-8 and row 1 except column 5. This leaves room for the
        // back button at 6,9 and the toggle at 1,5.
        bawah(gui);
        atas(gui);

        SlotBuilder.backButton(gui,player,6,9);
        // Cancels every click by default so items cannot be taken out of the menu.
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }

    /**
     * Puts the SpawnMobs.Enable toggle at row 1, column 5. A click flips the setting and reopens
     * the menu so the dye colour updates.
     */
    private static void slotConfigBooleanGroup(Gui gui, Player player) {
        // Must run before ItemBuilder.from reads typeItem.
        itemConfigBooleanGroup();
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            SettingsGUI.setBooleanSettings("SpawnMobs.Enable");
            mobConfig(player);
        });
        gui.setItem(1,5,guiItem);
    }

    /**
     * Lime dye when SpawnMobs.Enable is on and grey dye when it is off. The lore shows the raw
     * setting value.
     */
    private static void itemConfigBooleanGroup() {
        if (SettingsGUI.checkSettingsBoolean("SpawnMobs.Enable")) {
            typeItem = new ItemStack(Material.LIME_DYE);
        } else {
            typeItem = new ItemStack(Material.GRAY_DYE);
        }
        ItemMeta meta = typeItem.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Spawn Mobs</light_purple>") );

            List<String> loreDesc = new ArrayList<>();

            loreDesc.add("<gold>Status : <aqua>"+SettingsGUI.checkSettings("SpawnMobs.Enable")+"</aqua></gold>");

            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }
        typeItem.setItemMeta(meta);
    }

    /**
     * Opens a paged list of every living entity type. pageSize 45 fills five rows of nine and
     * leaves row 6 for the controls.
     */
    private static void getMobsList(Player player) {

        PaginatedGui gui = Gui.paginated()
                .title(MessageUtils.parse("<blue>Death Penalty - Mobs</blue>"))
                .rows(6)
                .pageSize(45)
                .create();

        ArrayList<String> alive = new ArrayList<>();

        for (EntityType value : EntityType.values()) {
            if(value.isAlive()){
                alive.add(String.valueOf(value));
            }
        }

        // Players and armor stands count as alive but are dropped from the choices, matched by
        // their string form.
        alive.remove("PLAYER");
        alive.remove("ARMOR_STAND");

        // Sorting alphabetically keeps the page contents the same between openings.
        Collections.sort(alive);
        // For each mob, its typeItem is built and then added at once.
        for(String mobName : alive){
            slotPaginateMobs(gui,mobName,player);
        }

        // Previous and Next move between pages of the added items. Back returns to mobConfig
        // without changing any setting.
        gui.setItem(6,3, ItemBuilder.from(MessageUtils.createGuiItem(Material.PAPER, "Previous")).asGuiItem(event -> gui.previous()));
        gui.setItem(6,7, ItemBuilder.from(MessageUtils.createGuiItem(Material.PAPER, "Next")).asGuiItem(event -> gui.next()));
        gui.setItem(6,9, ItemBuilder.from(MessageUtils.createGuiItem(Material.ARROW, "Back")).asGuiItem(event -> mobConfig(player)));

        gui.setDefaultClickAction(event -> event.setCancelled(true));

        gui.open(player);
    }

    /**
     * A click stores the name in SpawnMobs.MobType and returns to mobConfig, where the picker
     * button's lore shows the stored value.
     */
    private static void slotPaginateMobs(PaginatedGui gui, String mobName, Player player) {
        itemMobs(mobName);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            SettingsGUI.setString("SpawnMobs.MobType",mobName);
            mobConfig(player);
        });
        gui.addItem(guiItem);
    }

    /**
     * Picks the mob's spawn egg, so ZOMBIE becomes ZOMBIE_SPAWN_EGG. A type with no such Material
     * makes valueOf throw IllegalArgumentException, and the icon falls back to an armor stand.
     */
    private static void itemMobs(String mobName) {
        try{
            typeItem = new ItemStack(Material.valueOf(mobName+"_SPAWN_EGG"));
        }catch (IllegalArgumentException iae){
            typeItem = new ItemStack(Material.ARMOR_STAND);
        }

        ItemMeta meta = typeItem.getItemMeta();

        if (meta != null) {
           meta.displayName(MessageUtils.parseGui("<gold>"+mobName+"</gold>") );
           meta.lore(new ArrayList<>());
        }
        typeItem.setItemMeta(meta);
    }

    /**
     * The picker button at row 3, column 3 opens the list only while SpawnMobs.Enable is on.
     * Otherwise the click is just cancelled.
     */
    private static void slotOpenMobs(Gui gui, Player player) {
        itemMobs("SpawnMobs.Enable","SpawnMobs.Enable");
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            if(SettingsGUI.checkSettingsBoolean("SpawnMobs.Enable")) {
                itemMobs("SpawnMobs.Enable","SpawnMobs.Enable");
                getMobsList(player);
            }else {
                event.setCancelled(true);
            }
        });
        gui.setItem(3,3,guiItem);
    }

    /**
     * Shows a writable book with the stored SpawnMobs.MobType when both keys are true, and a plain
     * book with a Disable status otherwise. mobConfig passes the same key for both.
     */
    private static void itemMobs(String parentConfig1, String parentConfig2) {

        if(SettingsGUI.checkSettingsBoolean(parentConfig1) && SettingsGUI.checkSettingsBoolean(parentConfig2)){
            typeItem = new ItemStack(Material.WRITABLE_BOOK);
        }else{
            typeItem = new ItemStack(Material.BOOK);
        }
        ItemMeta meta = typeItem.getItemMeta();

        if (SettingsGUI.checkSettingsBoolean(parentConfig1) && SettingsGUI.checkSettingsBoolean(parentConfig2)) {
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<light_purple>Mob Name</light_purple>"));

                List<String> loreDesc = new ArrayList<>();

                loreDesc.add("<gold>Value : <aqua>" + SettingsGUI.checkStringSettings("SpawnMobs.MobType") + "</aqua></gold>");

                meta.lore(MessageUtils.parseGuiList(loreDesc));
            }
        }else{
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<light_purple>Mob Name</light_purple>"));

                List<String> loreDesc = new ArrayList<>();

                loreDesc.add("<gold>Status : <red>Disable</red></gold>");

                meta.lore(MessageUtils.parseGuiList(loreDesc));
            }
        }

        typeItem.setItemMeta(meta);
    }

    /**
     * Fills row 6 columns 1-8 with blank-named black panes. Column 9 is left for the back button.
     */
    private static void bawah(Gui gui) {
        int[] slots = {1,2,3,4,5,6,7,8};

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
     * Fills row 1 with blank panes except column 5, where the SpawnMobs toggle sits.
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
