/*
 * Builds the clickable items of the death-penalty settings GUIs and places them in slots of a
 * triumph-gui Gui. Each slot method asks an item helper to draw an icon, display name and lore
 * from the current settings. It then wraps the stack in a GuiItem whose click handler changes the
 * setting or opens an input or sub-menu, redraws the icon and pushes it back with updateItem. Most
 * helpers write their result into the shared static typeItem rather than returning it, so a helper
 * must run right before typeItem is read. Integer slots use their own local stacks instead.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.config.SettingsGUI;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import com.github.calneria.deathpenalty.utils.TitleCase;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SlotBuilder {

    /**
     * Shared working stack. setDye, setDyeWorld, itemWriteGroup, itemWriteGroupCustom and
     * addPermission replace it with a new stack, and the slot methods read it right after the
     * helper returns. Each read must come straight after the helper call that fills it, or the
     * slot gets the previous slot's icon.
     */
    private static ItemStack typeItem;

    /**
     * The local typeItem hides the static field, so this slot keeps one stack of the given
     * material for its whole life. A click opens the integer input, passing the current value as a
     * string, redraws the lore on that same stack and pushes it to the cell.
     */
    public static void slotIntInput(Gui gui, Player player, String config, String label, String text, String text2, int range, Material material, int row, int col, String configname) {
        ItemStack typeItem = new ItemStack(material);
        itemConfigINT(label, config, typeItem);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            InputGUI.intInput(player, config, text, String.valueOf(SettingsGUI.checkIntSettings(config)), range, configname);
            itemConfigINT(label, config, typeItem);
            gui.updateItem(row, col, typeItem);
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * Same flow as slotIntInput, but the click opens InputGUI.intInputPerPerm instead of intInput.
     */
    public static void slotIntInputPerm(Gui gui, Player player, String config, String label, String text, String text2, int range, Material material, int row, int col, String configname) {
        ItemStack typeItem = new ItemStack(material);
        itemConfigINT(label, config, typeItem);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            InputGUI.intInputPerPerm(player, config, text, String.valueOf(SettingsGUI.checkIntSettings(config)), range, configname);
            itemConfigINT(label, config, typeItem);
            gui.updateItem(row, col, typeItem);
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * itemWorldBoolean fills the static typeItem first. On click the world name goes to
     * SettingsGUI.setWorldName, and the item is redrawn with a fresh dye so its colour follows the
     * new world state.
     */
    public static void slotWorldBoolean(Gui gui, String worldName, int row, int col) {
        itemWorldBoolean(worldName);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            SettingsGUI.setWorldName(worldName);
            itemWorldBoolean(worldName);
            gui.updateItem(row, col, typeItem);
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * UserPerPermission is read once, when the slot is built. With it on, a click opens the
     * per-group permission menu for this section. With it off, the click is only cancelled.
     */
    public static void slotPermission(Gui gui, String section, Player player, int row, int col) {

        itemPermission(section, "UserPerPermission");
        GuiItem guiItem;
        if (Settings.getBoolean("UserPerPermission")) {
            guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> PermissionGUI.perPermGUI(player, section));
        } else {
            guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
                event.setCancelled(true);
            });
        }
        gui.setItem(row, col, guiItem);
    }

    /**
     * Unlike slotConfigBoolean, this does not update the cell after toggling. It reopens the
     * permission GUI for the clicking player, which rebuilds the whole menu from the new setting.
     */
    public static void slotConfigBooleanPermission(Gui gui, String config, String label, int row, int col) {
        itemConfigBoolean(label, config);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            SettingsGUI.setBooleanSettings(config);
            itemConfigBoolean(label, config);
            PermissionGUI.getPermGui((Player) event.getWhoClicked());
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * A click toggles the config key through SettingsGUI. itemConfigBoolean then swaps typeItem
     * for a lime or gray dye, and the new stack replaces the cell.
     */
    public static void slotConfigBoolean(Gui gui, String config, String label, int row, int col) {

        itemConfigBoolean(label, config);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            SettingsGUI.setBooleanSettings(config);
            itemConfigBoolean(label, config);
            gui.updateItem(row, col, typeItem);
        });
        gui.setItem(row, col, guiItem);

    }

    /**
     * Same flow as slotIntInput, but the click opens InputGUI.intInputPerPotion.
     */
    public static void slotIntInputpotion(Gui gui, Player player, String config, String label, String text, String text2, int range, Material material, int row, int col, String configname) {
        ItemStack typeItem = new ItemStack(material);
        itemConfigINT(label, config, typeItem);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            InputGUI.intInputPerPotion(player, config, text, String.valueOf(SettingsGUI.checkIntSettings(config)), range, configname);
            itemConfigINT(label, config, typeItem);
            gui.updateItem(row, col, typeItem);
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * Unlike the other helpers, this one edits the stack it is given rather than the static field,
     * so integer slots keep their material.
     */
    public static void itemConfigINT(String label, String config, ItemStack typeItem) {
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>" + label + "</light_purple>"));

            List<Component> loreDesc = new ArrayList<>();
            loreDesc.add(MessageUtils.parseGui("<aqua>Value : <white>" + SettingsGUI.checkIntSettings(config) + "</white></aqua>"));

            // Label and config key are joined and lowercased so that either one can pick the limit
            // line. For example, label "Remove Health" with key "DeathRemoveHealthBar" gives
            // "remove health deathremovehealthbar". That matches "health" and shows
            // getMaxHealthLimit.
            String lower = (label + " " + config).toLowerCase();

            // Show the maximum allowed value depending on which stat this setting refers to
            if (lower.contains("saturation")) {
                loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>" + Settings.getMaxSaturationLimit() + "</yellow><dark_gray> (Vanilla: 5)</dark_gray></gray>"));
            } else if (lower.contains("food")) {
                loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>" + Settings.getMaxFoodLimit() + "</yellow><dark_gray> (Vanilla: 20)</dark_gray></gray>"));
            } else if (lower.contains("health")) {
                loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>" + Settings.getMaxHealthLimit() + "</yellow><dark_gray> (Vanilla: 20)</dark_gray></gray>"));
            } else if (lower.contains("exp")) {
                loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>100%</yellow></gray>"));
            }

            loreDesc.add(Component.empty());
            loreDesc.add(MessageUtils.parseGui("<yellow>▶ Click to edit value</yellow>"));
            meta.lore(loreDesc);
        }
        // The meta is set back on the stack even when it is null, outside the null check.
        typeItem.setItemMeta(meta);
    }

    /**
     * setDye must run first because it replaces typeItem with a new dye. Meta taken before that
     * call would be written to the discarded stack.
     */
    public static void itemConfigBoolean(String label, String config) {

        setDye(config);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            
            meta.displayName(MessageUtils.parseGui("<light_purple>" + label + "</light_purple>"));

            List<Component> loreDesc = new ArrayList<>();
            loreDesc.add(MessageUtils.parseGui("<gold>Status : " + SettingsGUI.checkSettings(config) + "</gold>"));
            loreDesc.add(Component.empty());
            loreDesc.add(MessageUtils.parseGui("<yellow>▶ Click to toggle</yellow>"));
            meta.lore(loreDesc);
        }
        typeItem.setItemMeta(meta);
    }

    /**
     * Draws a group summary for the section. The dye comes from UserPerPermission, not from the
     * group, so every group icon is lime or gray together.
     */
    public static void itemPermission(String section, String config) {

        setDye(config);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>" + TitleCase.toTitleCase(section) + "</light_purple>"));

            List<Component> loreDesc = new ArrayList<>();

            // When groups are on, each lore line reads Group.<section>.<key> directly from the
            // config. For section "vip", the money line reads "Group.vip.MoneyLost".
            if (Settings.getBoolean("UserPerPermission")) {
                loreDesc.add(MessageUtils.parseGui("<aqua>Usage : <green>deathpenalty.group." + section + "</green></aqua>"));
                loreDesc.add(MessageUtils.parseGui("<aqua>Money Lost : <white>" + Settings.getConfig().getInt("Group." + section + ".MoneyLost") + "</white></aqua>"));
                loreDesc.add(MessageUtils.parseGui("<aqua>Money Lost Min : <white>" + Settings.getConfig().getInt("Group." + section + ".DeathMoneyMin") + "</white></aqua>"));

                loreDesc.add(MessageUtils.parseGui("<aqua>Remove Health : <white>" + Settings.getConfig().getInt("Group." + section + ".DeathRemoveHealthBar") + "</white><gray> (Max: " + Settings.getMaxHealthLimit() + ")</gray></aqua>"));
                loreDesc.add(MessageUtils.parseGui("<aqua>Remove Food : <white>" + Settings.getConfig().getInt("Group." + section + ".DeathRemoveFoodBar") + "</white><gray> (Max: " + Settings.getMaxFoodLimit() + ")</gray></aqua>"));
                loreDesc.add(MessageUtils.parseGui("<aqua>Set Saturation : <white>" + Settings.getConfig().getInt("Group." + section + ".DeathsetSaturation") + "</white><gray> (Max: " + Settings.getMaxSaturationLimit() + ")</gray></aqua>"));

                // A missing DebuffDuration shows as 10 seconds. A missing DeathCoordinates below
                // shows as enabled, because of the default arguments passed to getInt and
                // getBoolean.
                loreDesc.add(MessageUtils.parseGui("<aqua>Debuff Duration : <white>" + Settings.getConfig().getInt("Group." + section + ".DebuffDuration", 10) + "s</white></aqua>"));

                // The EXP drop line appears only when EXPDropModifier.Enable is also true.
                if (Settings.getBoolean("EXPDropModifier.Enable") && Settings.getBoolean("UserPerPermission")) {
                    loreDesc.add(MessageUtils.parseGui("<aqua>EXP Drop % : <white>" + Settings.getConfig().getInt("Group." + section + ".EXPDropPercent") + "</white></aqua>"));
                }

                boolean dc = Settings.getConfig().getBoolean("Group." + section + ".DeathCoordinates", true);
                loreDesc.add(MessageUtils.parseGui("<aqua>Death Coords : " + (dc ? "<green>Enable</green>" : "<red>Disable</red>") + "</aqua>"));

                loreDesc.add(Component.empty());
                loreDesc.add(MessageUtils.parseGui("<yellow>▶ Click to configure Group</yellow>"));
            } else {
                loreDesc.add(MessageUtils.parseGui("<gold>Disable</gold>"));
            }

            meta.lore(loreDesc);
            typeItem.setItemMeta(meta);
        }
    }

    /**
     * Lime dye when the boolean setting is on, gray when it is off. A new stack is created each
     * time, so any earlier name or lore is lost and must be written again afterwards.
     */
    public static void setDye(String config) {

        if (SettingsGUI.checkSettingsBoolean(config)) {
            typeItem = new ItemStack(Material.LIME_DYE);
        } else {
            typeItem = new ItemStack(Material.GRAY_DYE);
        }
    }

    /**
     * The label is looked up per player from LanguageUtils under "BackMsgString", with "Back"
     * passed as the third argument. A click always returns to the main config GUI.
     */
    public static void backButton(Gui gui, Player player, int row, int col) {

        ItemStack typeItem = new ItemStack(Material.ARROW);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            // The local stack here hides the static field, so a back button never disturbs the
            // shared typeItem.
            String backText = LanguageUtils.getMessage(player, "BackMsgString", "Back");
            meta.displayName(MessageUtils.parseGui("<light_purple>" + backText + "</light_purple>"));
            meta.lore(new ArrayList<>());
            typeItem.setItemMeta(meta);
        }
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            ConfigGUI.guiConfig(player);
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * Same as setDye, but the state comes from SettingsGUI.checkWorldBoolean for the world name.
     */
    public static void setDyeWorld(String worldName) {
        if (SettingsGUI.checkWorldBoolean(worldName)) {
            typeItem = new ItemStack(Material.LIME_DYE);
        } else {
            typeItem = new ItemStack(Material.GRAY_DYE);
        }
    }

    public static void itemWorldBoolean(String worldName) {

        // World toggles take their state from the world name, not from a config
        // key.
        setDyeWorld(worldName);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            
            meta.displayName(MessageUtils.parseGui("<light_purple>" + worldName + "</light_purple>"));

            List<Component> loreDesc = new ArrayList<>();
            loreDesc.add(MessageUtils.parseGui("<gold>Status : " + SettingsGUI.checkWorldsName(worldName) + "</gold>"));
            meta.lore(loreDesc);
            typeItem.setItemMeta(meta);
        }
    }

    /**
     * UserPerPermission picks the icon and name when the slot is built: a sunflower "Add
     * permission node" when on, a barrier "Disable" when off.
     */
    public static void addPermission(Gui gui, Player player, int row, int col) {
        if (Settings.getBoolean("UserPerPermission")) {
            typeItem = new ItemStack(Material.SUNFLOWER);
        } else {
            typeItem = new ItemStack(Material.BARRIER);
        }
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            if (Settings.getBoolean("UserPerPermission"))
                meta.displayName(MessageUtils.parseGui("<light_purple>Add permission node</light_purple>"));
            else
                meta.displayName(MessageUtils.parseGui("<red>Disable</red>"));

            meta.lore(new ArrayList<>());
            typeItem.setItemMeta(meta);
        }
        GuiItem guiItem;
        guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            // The setting is checked again at click time. If it changed since the item was drawn,
            // the click follows the current value, not the icon.
            if (Settings.getBoolean("UserPerPermission")) {
                InputGUI.addPerm(player, "Add Permission node", "Input Name");
            } else {
                event.setCancelled(true);
            }
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * Builds a child setting that depends on parent toggles. type chooses the editor: "boolean"
     * toggles in place, "string" and "int" open an input. Any other type draws an item whose click
     * does nothing unless both parents are on.
     */
    public static void slotInputChild(String type, Gui gui, Player player, String title, String inputName, String config, String label, int row, int col, String parentConfig1, String parentConfig2, String configname, int range, ArrayList<String> info) {

        itemWriteGroup(label, config, parentConfig1, parentConfig2, type);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {

            if (type.equals("boolean")) {

                // A boolean child needs only parentConfig1 to be on to toggle. Its icon, drawn by
                // itemWriteGroup, shows as enabled only when both parents are on.
                if (SettingsGUI.checkSettingsBoolean(parentConfig1)) {
                    SettingsGUI.setBooleanSettings(config);
                    // configname picks which parent menu to reopen after the toggle. A name
                    // outside these four reopens nothing, and only the cell is updated.
                    if (configname.equals("monsterConfig"))
                        MobsGUI.mobConfig(player);
                    if (configname.equals("globalConfig"))
                        GlobalGUI.globalGUI(player);
                    if (configname.equals("dropMoney"))
                        DropGUI.itemDropGUI(player);
                    if (configname.equals("expInvConfig"))
                        ExpInvGUI.expInvGUI(player);

                    itemWriteGroup(label, config, parentConfig1, parentConfig2, type);
                    gui.updateItem(row, col, typeItem);
                } else {
                    event.setCancelled(true);
                }

            } else {
                // String and int children need both parents on. Otherwise the click is cancelled
                // and nothing opens.
                if (SettingsGUI.checkSettingsBoolean(parentConfig1) && SettingsGUI.checkSettingsBoolean(parentConfig2)) {

                    if (type.equals("string")) {
                        // The inventory is closed before the string prompt, which the int path
                        // does not do.
                        player.closeInventory();
                        InputGUI.stringInput(player, config, title, SettingsGUI.checkStringSettings(config), configname, info);
                    }
                    if (type.equals("int"))
                        InputGUI.intInput(player, config, title, String.valueOf(SettingsGUI.checkIntSettings(config)), range, configname);

                    itemWriteGroup(label, config, parentConfig1, parentConfig2, type);
                    gui.updateItem(row, col, typeItem);
                } else {
                    event.setCancelled(true);
                }
            }
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * Picks the icon from type and from whether both parents are on. Booleans get a lime or gray
     * dye, the other types a writable book or a plain book. A child with any parent off always
     * shows "Status : Disable", whatever its own value.
     */
    public static void itemWriteGroup(String label, String config, String parentConfig1, String parentConfig2, String type) {
        if (type.equals("boolean")) {
            if (SettingsGUI.checkSettingsBoolean(parentConfig1) && SettingsGUI.checkSettingsBoolean(parentConfig2)) {
                typeItem = new ItemStack(Material.LIME_DYE);
            } else {
                typeItem = new ItemStack(Material.GRAY_DYE);
            }
        } else {
            if (SettingsGUI.checkSettingsBoolean(parentConfig1) && SettingsGUI.checkSettingsBoolean(parentConfig2)) {
                typeItem = new ItemStack(Material.WRITABLE_BOOK);
            } else {
                typeItem = new ItemStack(Material.BOOK);
            }
        }

        ItemMeta meta = typeItem.getItemMeta();
        if (SettingsGUI.checkSettingsBoolean(parentConfig1) && SettingsGUI.checkSettingsBoolean(parentConfig2)) {
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<light_purple>" + label + "</light_purple>"));

                List<Component> loreDesc = new ArrayList<>();
                switch (type) {
                    case "string" -> {
                        String val = SettingsGUI.checkStringSettings(config);
                        // A null string setting is treated as empty so the null check and replace
                        // calls below cannot fail.
                        if (val == null) val = "";

                        // Only for the ghost mob prefix, an empty value shows a built-in sample
                        // format. This affects the lore only and does not write it back to the
                        // config.
                        if (config.equals("SpawnMobs.WithName.PrefixName") && val.isEmpty()) {
                            val = "<red>☠ <gray>Ghost of <white>%player%";
                        }

                        loreDesc.add(MessageUtils.parseGui("<gold>Format : <white>" + val + "</white></gold>"));

                        // The preview swaps each placeholder for a sample value. For example,
                        // "%symbol%%money% dropped" becomes "$500 dropped", and "%player%" becomes
                        // "Player". The result is parsed as MiniMessage, so colour tags in the
                        // format show in the preview.
                        String previewStr = val
                                .replace("%player%", "Player")
                                .replace("%killer%", "Alex")
                                .replace("%world%", "world")
                                .replace("%mob%", "Zombie")
                                .replace("%money%", "500")
                                .replace("%symbol%", "$");

                        loreDesc.add(MessageUtils.parseGui("<gold>Preview: </gold>").append(MessageUtils.parseGui(previewStr)));
                        loreDesc.add(Component.empty());

                        // Placeholder help is listed only for these two config keys. Other string
                        // settings get just the format and preview.
                        if (config.equals("SpawnMobs.WithName.PrefixName")) {
                            loreDesc.add(MessageUtils.parseGui("<aqua>Available Placeholders:</aqua>"));
                            loreDesc.add(MessageUtils.parseGui("<gray> • <green>%player%</green><dark_gray> : Player name</dark_gray></gray>"));
                            loreDesc.add(MessageUtils.parseGui("<gray> • <green>%killer%</green><dark_gray> : Killer name</dark_gray></gray>"));
                            loreDesc.add(MessageUtils.parseGui("<gray> • <green>%world%</green><dark_gray> : World name</dark_gray></gray>"));
                            loreDesc.add(MessageUtils.parseGui("<gray> • <green>%mob%</green><dark_gray> : Mob type</dark_gray></gray>"));
                            loreDesc.add(Component.empty());
                        } else if (config.equals("DropMoney.CustomNameDrop")) {
                            loreDesc.add(MessageUtils.parseGui("<aqua>Available Placeholders:</aqua>"));
                            loreDesc.add(MessageUtils.parseGui("<gray> • <green>%money%</green><dark_gray> : Drop money amount</dark_gray></gray>"));
                            loreDesc.add(MessageUtils.parseGui("<gray> • <green>%symbol%</green><dark_gray> : Currency symbol</dark_gray></gray>"));
                            loreDesc.add(MessageUtils.parseGui("<gray> • <green>%player%</green><dark_gray> : Player name</dark_gray></gray>"));
                            loreDesc.add(Component.empty());
                        }

                        loreDesc.add(MessageUtils.parseGui("<yellow>▶ Click to edit text</yellow>"));
                    }

                    case "int" -> {
                        loreDesc.add(MessageUtils.parseGui("<gold>Value : <aqua>" + SettingsGUI.checkIntSettings(config) + "</aqua></gold>"));

                        // Same keyword matching as itemConfigINT, with two more cases. A text
                        // containing "remove slot" shows 41 and one containing "stack" shows 64.
                        // Since "saturation", "food" and "health" are checked first, "Remove Slot
                        // Health" would show the health limit.
                        String lowerInt = (label + " " + config).toLowerCase();
                        if (lowerInt.contains("saturation")) {
                            loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>" + Settings.getMaxSaturationLimit() + "</yellow><dark_gray> (Vanilla: 5)</dark_gray></gray>"));
                        } else if (lowerInt.contains("food")) {
                            loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>" + Settings.getMaxFoodLimit() + "</yellow><dark_gray> (Vanilla: 20)</dark_gray></gray>"));
                        } else if (lowerInt.contains("health")) {
                            loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>" + Settings.getMaxHealthLimit() + "</yellow><dark_gray> (Vanilla: 20)</dark_gray></gray>"));
                        } else if (lowerInt.contains("remove slot")) {
                            loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>41</yellow><dark_gray> (Inv Slots)</dark_gray></gray>"));
                        } else if (lowerInt.contains("stack")) {
                            loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>64</yellow><dark_gray> (Stack Limit)</dark_gray></gray>"));
                        } else if (lowerInt.contains("exp")) {
                            loreDesc.add(MessageUtils.parseGui("<gray>Max   : <yellow>100%</yellow></gray>"));
                        }
                        loreDesc.add(Component.empty());
                        loreDesc.add(MessageUtils.parseGui("<yellow>▶ Click to edit value</yellow>"));
                    }

                    // Status text comes straight from SettingsGUI.checkSettings and is put between
                    // the gold tags unchanged.
                    case "boolean" -> {
                        loreDesc.add(MessageUtils.parseGui("<gold>Status : " + SettingsGUI.checkSettings(config) + "</gold>"));
                        loreDesc.add(Component.empty());
                        loreDesc.add(MessageUtils.parseGui("<yellow>▶ Click to toggle</yellow>"));
                    }
                }
                meta.lore(loreDesc);
            }
        } else {
            if (meta != null) {
                
                meta.displayName(MessageUtils.parseGui("<light_purple>" + label + "</light_purple>"));
                List<Component> loreDesc = new ArrayList<>();
                loreDesc.add(MessageUtils.parseGui("<gold>Status : <red>Disable</red></gold>"));
                meta.lore(loreDesc);
            }
        }
        typeItem.setItemMeta(meta);
    }

    /**
     * Child toggle for a setting stored as a string mode. Like the boolean case of slotInputChild,
     * a click needs only parentConfig1 on. It passes the key to setBooleanSettingsCustom and then
     * reopens the parent menu picked by configname.
     */
    public static void slotInputChildCustom(Gui gui, Player player, String config, String label, int row, int col, String parentConfig1, String parentConfig2, String configname) {

        itemWriteGroupCustom(label, config, parentConfig1, parentConfig2);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            if (SettingsGUI.checkSettingsBoolean(parentConfig1)) {
                SettingsGUI.setBooleanSettingsCustom(config);
                if (configname.equals("monsterConfig"))
                    MobsGUI.mobConfig(player);
                if (configname.equals("globalConfig"))
                    GlobalGUI.globalGUI(player);
                if (configname.equals("dropMoney"))
                    DropGUI.itemDropGUI(player);
                if (configname.equals("expInvConfig"))
                    ExpInvGUI.expInvGUI(player);

                itemWriteGroupCustom(label, config, parentConfig1, parentConfig2);
                gui.updateItem(row, col, typeItem);
            } else {
                event.setCancelled(true);
            }
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * With both parents on, the icon is an end crystal when the value equals "drop" and an ender
     * pearl otherwise. With either parent off it is a book showing "Status : Disable".
     */
    public static void itemWriteGroupCustom(String label, String config, String parentConfig1, String parentConfig2) {
        if (SettingsGUI.checkSettingsBoolean(parentConfig1) && SettingsGUI.checkSettingsBoolean(parentConfig2)) {
            // This icon test is case-sensitive, while the lore test below ignores case. A value of
            // "DROP" therefore shows the pearl with the "Drop items on ground" line.
            if (Objects.equals(Settings.getConfigString(config), "drop")) {
                typeItem = new ItemStack(Material.END_CRYSTAL);
            } else {
                typeItem = new ItemStack(Material.ENDER_PEARL);
            }
        } else {
            typeItem = new ItemStack(Material.BOOK);
        }
        ItemMeta meta = typeItem.getItemMeta();
        if (SettingsGUI.checkSettingsBoolean(parentConfig1) && SettingsGUI.checkSettingsBoolean(parentConfig2)) {
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<light_purple>" + label + "</light_purple>"));

                List<Component> loreDesc = new ArrayList<>();
                String currentMode = SettingsGUI.checkStringSettings(config);

                loreDesc.add(MessageUtils.parseGui("<gold>Value : <aqua>" + currentMode + "</aqua></gold>"));
                loreDesc.add(MessageUtils.parseGui("<gray>Action on KeepInventory True:</gray>"));
                // Any value other than "drop" in any case is described as deleting items, so an
                // empty or null mode shows the delete line.
                if ("drop".equalsIgnoreCase(currentMode)) {
                    loreDesc.add(MessageUtils.parseGui("<yellow>• Drop items on ground</yellow>"));
                } else {
                    loreDesc.add(MessageUtils.parseGui("<red>• Delete items forever</red>"));
                }

                loreDesc.add(Component.empty());
                loreDesc.add(MessageUtils.parseGui("<yellow>▶ Click to toggle mode</yellow>"));
                meta.lore(loreDesc);
            }
        } else {
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<light_purple>" + label + "</light_purple>"));
                List<Component> loreDesc = new ArrayList<>();
                loreDesc.add(MessageUtils.parseGui("<gold>Status : <red>Disable</red></gold>"));
                meta.lore(loreDesc);
            }
        }
        typeItem.setItemMeta(meta);
    }
}
