/*
 * Builds two admin inventory menus for the insurance config: a main list of global settings and
 * insurance items, and a per-item editor, plus a yes/no delete screen. Every menu reads its values
 * fresh from the plugin's insurance config when it is drawn. Each click handler writes one changed
 * value, saves the config, then reopens the same menu so the icons and captured values are rebuilt
 * from the new state. Text and number fields go through InputGUI prompts, whose callbacks validate
 * the input, write it and reopen the editor. Only the item list and the editor pass control to
 * each other; the config is the only shared state.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.insurance.InsuranceItem;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.components.GuiAction;
import dev.triumphteam.gui.components.GuiType;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds no per-player or per-menu state; everything a menu shows comes from the insurance config
 * at the moment it opens.
 */
public class InsuranceConfigItemGUI {

    /**
     * The order of this list is the left-click cycle order in the editor's material button,
     * wrapping from the last entry back to PAPER.
     */
    private static final List<Material> ALLOWED_MATERIALS = Arrays.asList(
            Material.PAPER,
            Material.ENCHANTED_BOOK,
            Material.GOLD_INGOT,
            Material.TOTEM_OF_UNDYING,
            Material.FEATHER,
            Material.NAME_TAG,
            Material.AMETHYST_SHARD
    );

    /**
     * Lays out the six-row main menu: global toggles in rows 1, 2 and 5, item previews in rows 3
     * and 4, and add/back buttons in row 6. Every handler that changes a setting ends by calling
     * open again, so the menu is redrawn with current values.
     */
    public static void open(Player player) {
        LanguageUtils.withContext(player, () -> {
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            FileConfiguration config = plugin.getInsuranceConfig();

            Gui gui = Gui.gui()
                    .title(MessageUtils.parse("<blue>Death Penalty - Insurance Items</blue>"))
                    .rows(6)
                    .create();

            // Cancelling every click by default keeps players from taking the display items out of
            // the menu; the per-item actions still run.
            gui.setDefaultClickAction(event -> event.setCancelled(true));

            // Global Master Toggle (Row 1, Col 5)
            boolean enabled = config.getBoolean("Enable", true);
            // The icon and lore come from the value read above, and the click handler captures
            // that same value. A handler therefore writes the opposite of what was on screen when
            // the menu was drawn.
            ItemStack masterItem = new ItemStack(enabled ? Material.LIME_DYE : Material.GRAY_DYE);
            ItemMeta masterMeta = masterItem.getItemMeta();
            if (masterMeta != null) {
                masterMeta.displayName(MessageUtils.parseGui("<gold>Insurance System Master Toggle</gold>"));
                List<String> lore = new ArrayList<>();
                lore.add("<aqua>Status : </aqua>" + (enabled ? "<green>Enable</green>" : "<red>Disable</red>"));
                lore.add("");
                lore.add("<yellow>▶ Click to toggle system</yellow>");
                masterMeta.lore(MessageUtils.parseGuiList(lore));
                masterItem.setItemMeta(masterMeta);
            }
            gui.setItem(1, 5, ItemBuilder.from(masterItem).asGuiItem(event -> {
                // Writes the negation of the captured value, so the immediate reopen is needed:
                // without it a second click on the same stale menu would write the same value
                // again instead of flipping back.
                config.set("Enable", !enabled);
                plugin.saveInsuranceConfig();
                playSound(player);
                open(player);
            }));

            // Auto Consume Toggle (Row 2, Col 2)
            boolean autoConsume = config.getBoolean("AutoConsumeFromInventory", true);
            ItemStack acItem = new ItemStack(autoConsume ? Material.LIME_DYE : Material.GRAY_DYE);
            ItemMeta acMeta = acItem.getItemMeta();
            if (acMeta != null) {
                acMeta.displayName(MessageUtils.parseGui("<light_purple>Auto-Consume from Inventory</light_purple>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>When player dies with 0 account claims,</gray>");
                lore.add("<gray>auto-use insurance items from inventory.</gray>");
                lore.add("");
                lore.add("<aqua>Status : </aqua>" + (autoConsume ? "<green>Enable</green>" : "<red>Disable</red>"));
                lore.add("");
                lore.add("<yellow>▶ Click to toggle</yellow>");
                acMeta.lore(MessageUtils.parseGuiList(lore));
                acItem.setItemMeta(acMeta);
            }
            gui.setItem(2, 2, ItemBuilder.from(acItem).asGuiItem(event -> {
                config.set("AutoConsumeFromInventory", !autoConsume);
                plugin.saveInsuranceConfig();
                playSound(player);
                open(player);
            }));

            // Allow Direct Purchase Toggle (Row 2, Col 4)
            boolean directPurchase = config.getBoolean("AllowDirectPurchase", true);
            // The icon itself shows the state: an emerald when direct purchase is on, a barrier
            // when only items can grant claims.
            ItemStack dpItem = new ItemStack(directPurchase ? Material.EMERALD : Material.BARRIER);
            ItemMeta dpMeta = dpItem.getItemMeta();
            if (dpMeta != null) {
                dpMeta.displayName(MessageUtils.parseGui("<gold>Allow Direct Purchase</gold>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>Allow players to buy claims directly with money</gray>");
                lore.add("<gray>in /dp info or /dp insurance GUI.</gray>");
                lore.add("");
                lore.add("<aqua>Status : </aqua>" + (directPurchase ? "<green>Enable (Can Buy in Menu)</green>" : "<red>Disable (Item Only)</red>"));
                lore.add("");
                lore.add("<yellow>▶ Click to toggle</yellow>");
                dpMeta.lore(MessageUtils.parseGuiList(lore));
                dpItem.setItemMeta(dpMeta);
            }
            gui.setItem(2, 4, ItemBuilder.from(dpItem).asGuiItem(event -> {
                config.set("AllowDirectPurchase", !directPurchase);
                plugin.saveInsuranceConfig();
                playSound(player);
                open(player);
            }));

            // Cost per claim (Row 2, Col 6)
            double cost = config.getDouble("CostPerClaim", 150.0);
            ItemStack costItem = new ItemStack(Material.GOLD_INGOT);
            ItemMeta costMeta = costItem.getItemMeta();
            if (costMeta != null) {
                costMeta.displayName(MessageUtils.parseGui("<gold>Vault Cost Per Claim</gold>"));
                List<String> lore = new ArrayList<>();
                // The cost is joined as a Java double, so the default shows as "$150.0" rather
                // than "$150".
                lore.add("<aqua>Current Cost : </aqua><yellow>$" + cost + "</yellow>");
                lore.add("<gray>Cycle: 50 ➔ 100 ➔ 150 ➔ 200 ➔ 300 ➔ 500</gray>");
                lore.add("");
                lore.add("<yellow>▶ Click to cycle cost</yellow>");
                costMeta.lore(MessageUtils.parseGuiList(lore));
                costItem.setItemMeta(costMeta);
            }
            gui.setItem(2, 6, ItemBuilder.from(costItem).asGuiItem(event -> {
                // cycleCost moves to the next step above the current value, e.g. 150 becomes 200
                // and 500 wraps to 50.
                double nextCost = cycleCost(cost);
                config.set("CostPerClaim", nextCost);
                plugin.saveInsuranceConfig();
                playSound(player);
                open(player);
            }));

            // Max Claims Per Player (Row 2, Col 8)
            int maxClaims = config.getInt("MaxClaimsPerPlayer", 10);
            ItemStack maxItem = new ItemStack(Material.CHEST);
            ItemMeta maxMeta = maxItem.getItemMeta();
            if (maxMeta != null) {
                maxMeta.displayName(MessageUtils.parseGui("<gold>Max Claims Per Player</gold>"));
                List<String> lore = new ArrayList<>();
                // A stored limit of 0 is shown as "Unlimited"; any other value is shown as a
                // count, e.g. 10 shows "10 Claims".
                lore.add("<aqua>Limit : </aqua><yellow>" + (maxClaims == 0 ? "Unlimited" : (maxClaims + " Claims")) + "</yellow>");
                lore.add("<gray>Cycle: 5 ➔ 10 ➔ 15 ➔ 20 ➔ 0 (Unlimited)</gray>");
                lore.add("");
                lore.add("<yellow>▶ Click to cycle limit</yellow>");
                maxMeta.lore(MessageUtils.parseGuiList(lore));
                maxItem.setItemMeta(maxMeta);
            }
            gui.setItem(2, 8, ItemBuilder.from(maxItem).asGuiItem(event -> {
                // cycleMaxClaims steps 5, 10, 15, 20, 0, and any value outside that list, such as
                // 12, restarts at 5.
                int nextMax = cycleMaxClaims(maxClaims);
                config.set("MaxClaimsPerPlayer", nextMax);
                plugin.saveInsuranceConfig();
                playSound(player);
                open(player);
            }));

            // Dynamic items starting at (3, 2), filling columns 2-8 of rows 3 and 4
            InsuranceItem insuranceItem = plugin.getInsuranceService().getInsuranceItem();
            // If the config has no Items section the loop below runs zero times and rows 3 and 4
            // keep only their border panes.
            ConfigurationSection itemsSec = config.getConfigurationSection("Items");
            Set<String> itemKeys = itemsSec != null ? itemsSec.getKeys(false) : Collections.emptySet();

            // Previews fill columns 2 to 8 of rows 3 and 4, leaving columns 1 and 9 for the
            // border, so at most fourteen items are shown.
            int slotRow = 3;
            int slotCol = 2;
            for (String key : itemKeys) {
                // The preview is the same stack the insurance item factory produces, so its name
                // and material match the real item; only its lore is replaced here.
                ItemStack preview = insuranceItem.create(key, 1);
                ItemMeta pMeta = preview.getItemMeta();
                if (pMeta != null) {
                    // These defaults (50 percent, money, exp and monsters on, items off) match the
                    // ones the item editor uses, so both screens show the same values for a key
                    // with missing fields.
                    int percent = config.getInt("Items." + key + ".CoveragePercent", 50);
                    boolean pMoney = config.getBoolean("Items." + key + ".Coverage.ProtectMoney", true);
                    boolean pExp = config.getBoolean("Items." + key + ".Coverage.ProtectExp", true);
                    boolean pItems = config.getBoolean("Items." + key + ".Coverage.ProtectItems", false);
                    boolean pMonsters = config.getBoolean("Items." + key + ".Coverage.PreventMonsters", true);

                    List<String> lore = new ArrayList<>();
                    lore.add("<gray>ID: <white>" + key + "</white></gray>");
                    lore.add("<aqua>Coverage: </aqua><yellow>" + percent + "%</yellow>");
                    lore.add("<gray>Protection Details:</gray>");
                    lore.add(" " + (pMoney ? "<green>✔</green> <gray>Money Penalty</gray>" : "<red>✖</red> <gray>Money Penalty</gray>"));
                    lore.add(" " + (pExp ? "<green>✔</green> <gray>EXP Loss</gray>" : "<red>✖</red> <gray>EXP Loss</gray>"));
                    lore.add(" " + (pItems ? "<green>✔</green> <gray>Inventory Items</gray>" : "<red>✖</red> <gray>Inventory Items</gray>"));
                    lore.add(" " + (pMonsters ? "<green>✔</green> <gray>Prevent Monsters</gray>" : "<red>✖</red> <gray>Prevent Monsters</gray>"));
                    lore.add("");
                    lore.add("<yellow>▶ Click to configure item</yellow>");
                    pMeta.lore(MessageUtils.parseGuiList(lore));
                    preview.setItemMeta(pMeta);
                }

                // The handler keeps this item's key so a click opens the editor for that exact
                // entry.
                String currentKey = key;
                gui.setItem(slotRow, slotCol, ItemBuilder.from(preview).asGuiItem(event -> {
                    playSound(player);
                    openItemEditGUI(player, currentKey);
                }));

                // Example: after a preview at (3, 8) the column becomes 9, wraps to 2 and the row
                // becomes 4, so the next preview lands at (4, 2).
                slotCol++;
                if (slotCol > 8) {
                    slotCol = 2;
                    slotRow++;
                }
                // After the fourteenth preview at (4, 8) the wrap moves the row to 5, so the loop
                // stops and any later keys are not listed.
                if (slotRow > 4) {
                    break;
                }
            }

            // SUB-SETTINGS
            // Totem Animation Toggle (Row 5, Col 4)
            boolean totemAnim = config.getBoolean("Effects.TotemAnimation", true);
            // When the animation is off, a gray dye replaces the totem icon so the state is
            // visible without reading the lore.
            ItemStack totemItem = new ItemStack(totemAnim ? Material.TOTEM_OF_UNDYING : Material.GRAY_DYE);
            ItemMeta totemMeta = totemItem.getItemMeta();
            if (totemMeta != null) {
                totemMeta.displayName(MessageUtils.parseGui("<light_purple>Totem Screen Animation</light_purple>"));
                List<String> lore = new ArrayList<>();
                lore.add("<aqua>Status : </aqua>" + (totemAnim ? "<green>Enable</green>" : "<red>Disable</red>"));
                lore.add("");
                lore.add("<yellow>▶ Click to toggle</yellow>");
                totemMeta.lore(MessageUtils.parseGuiList(lore));
                totemItem.setItemMeta(totemMeta);
            }
            gui.setItem(5, 4, ItemBuilder.from(totemItem).asGuiItem(event -> {
                config.set("Effects.TotemAnimation", !totemAnim);
                plugin.saveInsuranceConfig();
                playSound(player);
                open(player);
            }));

            // Sound Effect Toggle (Row 5, Col 6)
            boolean soundEffect = config.getBoolean("Effects.SoundEffect", true);
            ItemStack soundItem = new ItemStack(soundEffect ? Material.NOTE_BLOCK : Material.GRAY_DYE);
            ItemMeta soundMeta = soundItem.getItemMeta();
            if (soundMeta != null) {
                soundMeta.displayName(MessageUtils.parseGui("<light_purple>Trigger Sound Effect</light_purple>"));
                List<String> lore = new ArrayList<>();
                lore.add("<aqua>Status : </aqua>" + (soundEffect ? "<green>Enable</green>" : "<red>Disable</red>"));
                lore.add("");
                lore.add("<yellow>▶ Click to toggle</yellow>");
                soundMeta.lore(MessageUtils.parseGuiList(lore));
                soundItem.setItemMeta(soundMeta);
            }
            gui.setItem(5, 6, ItemBuilder.from(soundItem).asGuiItem(event -> {
                config.set("Effects.SoundEffect", !soundEffect);
                plugin.saveInsuranceConfig();
                playSound(player);
                open(player);
            }));

            // Add Button (Row 6, Col 1)
            ItemStack addItem = new ItemStack(Material.SUNFLOWER);
            ItemMeta addMeta = addItem.getItemMeta();
            if (addMeta != null) {
                addMeta.displayName(MessageUtils.parseGui("<gold>+ Add Insurance Item</gold>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>Create a new insurance item policy.</gray>");
                lore.add("");
                lore.add("<yellow>▶ Click to add</yellow>");
                addMeta.lore(MessageUtils.parseGuiList(lore));
                addItem.setItemMeta(addMeta);
            }
            // Adding a new item is handed to InputGUI; this menu is not reopened here, so
            // returning to it is up to that flow.
            gui.setItem(6, 1, ItemBuilder.from(addItem).asGuiItem(event -> {
                playSound(player);
                InputGUI.addInsuranceItem(player);
            }));

            // Back button (Row 6, Col 9)
            SlotBuilder.backButton(gui, player, 6, 9);

            // Apply borders
            setBorders(gui);

            // Opened last, after the back button and the border panes, which fill only slots this
            // method leaves empty.
            gui.open(player);
        });
    }

    /**
     * Builds the four-row editor for one item under Items.<itemKey>. Row 1 holds cycle and toggle
     * buttons, row 2 holds prompt-based fields, row 3 is a border, and row 4 holds delete, test
     * and back. Each change saves and reopens this editor for the same key.
     */
    public static void openItemEditGUI(Player player, String itemKey) {
        LanguageUtils.withContext(player, () -> {
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            FileConfiguration config = plugin.getInsuranceConfig();
            InsuranceItem insuranceItem = plugin.getInsuranceService().getInsuranceItem();
            // The trailing dot lets each field path be built by plain concatenation, e.g.
            // "Items.basic." + "CoveragePercent".
            String path = "Items." + itemKey + ".";

            // Guards against a key that was deleted or never existed; the admin is told and sent
            // back to the main list instead of seeing an editor full of defaults.
            if (!config.isConfigurationSection("Items." + itemKey)) {
                player.sendMessage(MessageUtils.colorAll("<red>Item " + itemKey + " not found in configuration!"));
                open(player);
                return;
            }

            Gui gui = Gui.gui()
                    .title(MessageUtils.parse("<blue>Insurance Item : <gold>" + itemKey + "</gold></blue>"))
                    .rows(4)
                    .create();

            gui.setDefaultClickAction(event -> event.setCancelled(true));

            // A. Coverage Percent Cycle (Row 1, Col 2)
            int percent = config.getInt(path + "CoveragePercent", 50);
            // Coverage steps through 25, 50, 75 and 100 percent via cyclePercent; the handler
            // captures the percent read here.
            ItemStack percentItem = new ItemStack(Material.EMERALD);
            ItemMeta pMeta = percentItem.getItemMeta();
            if (pMeta != null) {
                pMeta.displayName(MessageUtils.parseGui("<green>Coverage: " + percent + "%</green>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>Penalty relief percentage upon death.</gray>");
                lore.add("<aqua>Current: </aqua><yellow>" + percent + "%</yellow>");
                lore.add("<gray>Cycle: 25% ➔ 50% ➔ 75% ➔ 100%</gray>");
                lore.add("");
                lore.add("<yellow>▶ Click to cycle percentage</yellow>");
                pMeta.lore(MessageUtils.parseGuiList(lore));
                percentItem.setItemMeta(pMeta);
            }
            gui.setItem(1, 2, ItemBuilder.from(percentItem).asGuiItem(event -> {
                // Example: a stored 60 is not on the cycle but becomes 75, since cyclePercent
                // returns the first step above the current value.
                int nextPercent = cyclePercent(percent);
                config.set(path + "CoveragePercent", nextPercent);
                plugin.saveInsuranceConfig();
                playSound(player);
                openItemEditGUI(player, itemKey);
            }));

            // B. Protect Money Toggle (Row 1, Col 3)
            boolean pMoney = config.getBoolean(path + "Coverage.ProtectMoney", true);
            // The four protection toggles share createToggleItem; each shows a themed icon when on
            // and a gray dye when off, and flips its own Coverage key.
            gui.setItem(1, 3, createToggleItem(
                    pMoney ? Material.GOLD_INGOT : Material.GRAY_DYE,
                    "Protect Money",
                    pMoney,
                    "Waives money fee upon death",
                    event -> {
                        // Same write-negation-then-reopen pattern as the main menu; the reopen
                        // refreshes the captured pMoney for the next click.
                        config.set(path + "Coverage.ProtectMoney", !pMoney);
                        plugin.saveInsuranceConfig();
                        playSound(player);
                        openItemEditGUI(player, itemKey);
                    }
            ));

            // C. Protect Exp Toggle (Row 1, Col 4)
            boolean pExp = config.getBoolean(path + "Coverage.ProtectExp", true);
            gui.setItem(1, 4, createToggleItem(
                    pExp ? Material.EXPERIENCE_BOTTLE : Material.GRAY_DYE,
                    "Protect EXP",
                    pExp,
                    "Prevents losing level & experience",
                    event -> {
                        config.set(path + "Coverage.ProtectExp", !pExp);
                        plugin.saveInsuranceConfig();
                        playSound(player);
                        openItemEditGUI(player, itemKey);
                    }
            ));

            // D. Protect Items Toggle (Row 1, Col 5)
            boolean pItems = config.getBoolean(path + "Coverage.ProtectItems", false);
            // Protect Items defaults to false, unlike the other three protections, both here and
            // in the main list preview.
            gui.setItem(1, 5, createToggleItem(
                    pItems ? Material.DIAMOND_CHESTPLATE : Material.GRAY_DYE,
                    "Protect Items",
                    pItems,
                    "Prevents random item deletion from inventory",
                    event -> {
                        config.set(path + "Coverage.ProtectItems", !pItems);
                        plugin.saveInsuranceConfig();
                        playSound(player);
                        openItemEditGUI(player, itemKey);
                    }
            ));

            // E. Prevent Monsters Toggle (Row 1, Col 6)
            boolean pMonsters = config.getBoolean(path + "Coverage.PreventMonsters", true);
            gui.setItem(1, 6, createToggleItem(
                    pMonsters ? Material.ZOMBIE_HEAD : Material.GRAY_DYE,
                    "Prevent Monsters",
                    pMonsters,
                    "Cancels revenge monster spawn upon death",
                    event -> {
                        config.set(path + "Coverage.PreventMonsters", !pMonsters);
                        plugin.saveInsuranceConfig();
                        playSound(player);
                        openItemEditGUI(player, itemKey);
                    }
            ));

            // F. Enchant Glint Toggle (Row 1, Col 7)
            boolean glint = config.getBoolean(path + "EnchantGlint", true);
            gui.setItem(1, 7, createToggleItem(
                    glint ? Material.ENCHANTED_BOOK : Material.BOOK,
                    "Enchantment Glint",
                    glint,
                    "Gives glowing enchantment aura to item",
                    event -> {
                        config.set(path + "EnchantGlint", !glint);
                        plugin.saveInsuranceConfig();
                        playSound(player);
                        openItemEditGUI(player, itemKey);
                    }
            ));

            // G. Material Cycle (Row 1, Col 8)
            String currentMatName = config.getString(path + "Material", "PAPER").toUpperCase(Locale.ROOT);
            // A stored name that is not a Material constant, such as a typo, makes valueOf throw,
            // and the editor falls back to showing PAPER instead of failing to open.
            Material currentMat;
            try {
                currentMat = Material.valueOf(currentMatName);
            } catch (Exception e) {
                currentMat = Material.PAPER;
            }
            ItemStack matCycleItem = new ItemStack(currentMat);
            ItemMeta matMeta = matCycleItem.getItemMeta();
            if (matMeta != null) {
                matMeta.displayName(MessageUtils.parseGui("<aqua>Item Material: " + currentMat.name() + "</aqua>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>Current Icon Material: <yellow>" + currentMat.name() + "</yellow></gray>");
                lore.add("");
                lore.add("<yellow>▶ Left-click to cycle material</yellow>");
                lore.add("<aqua>▶ Right-click to enter material manually</aqua>");
                matMeta.lore(MessageUtils.parseGuiList(lore));
                matCycleItem.setItemMeta(matMeta);
            }
            // currentMat is assigned in two branches, so it is not effectively final; this copy is
            // what the click lambda can capture.
            Material activeMaterial = currentMat;
            gui.setItem(1, 8, ItemBuilder.from(matCycleItem).asGuiItem(event -> {
                // Right-click opens a free-text material prompt instead of cycling; it returns
                // early, so nothing is saved or reopened from here.
                if (event.isRightClick()) {
                    promptItemMaterial(player, itemKey, activeMaterial.name());
                    return;
                }
                // If the current material is not one of ALLOWED_MATERIALS, for example one entered
                // by hand, the first left-click resets it to PAPER.
                Material next = cycleMaterial(activeMaterial);
                config.set(path + "Material", next.name());
                plugin.saveInsuranceConfig();
                playSound(player);
                openItemEditGUI(player, itemKey);
            }));

            // Text and numeric settings are edited through input prompts.
            gui.setItem(2, 1, settingItem(
                    Material.NAME_TAG,
                    itemEditText("Name.Name", "<yellow>Display Name</yellow>"),
                    itemEditLore("Name.Lore", List.of(
                            "<gray>Edit the MiniMessage display name.</gray>",
                            "<white>%value%</white>"
                    ), "%value%", config.getString(path + "Name", itemKey)),
                    event -> promptItemText(player, itemKey, "Name", config.getString(path + "Name", itemKey), false)
            ));
            // The lore shows only the number of stored lines, while the prompt is seeded with all
            // lines joined by " | ", the same separator promptItemText splits on.
            gui.setItem(2, 3, settingItem(
                    Material.WRITABLE_BOOK,
                    itemEditText("Lore.Name", "<yellow>Lore</yellow>"),
                    itemEditLore("Lore.Lore", List.of(
                            "<gray>Edit MiniMessage lore lines separated by |.</gray>",
                            "<aqua>Lines: %value%</aqua>"
                    ), "%value%", String.valueOf(config.getStringList(path + "Lore").size())),
                    event -> promptItemText(player, itemKey, "Lore", String.join(" | ", config.getStringList(path + "Lore")), true)
            ));
            // Claims shown and prompted are floored at 1, so a stored 0 or negative value appears
            // as 1; the prompt accepts whole numbers from 1 to 1000.
            gui.setItem(2, 5, settingItem(
                    Material.PAPER,
                    itemEditText("Claims.Name", "<yellow>Claims Per Item</yellow>"),
                    itemEditLore("Claims.Lore", List.of(
                            "<gray>Policies created by each physical item.</gray>",
                            "<aqua>Current: <white>%value%</white></aqua>"
                    ), "%value%", String.valueOf(Math.max(1, config.getInt(path + "Claims", 1)))),
                    event -> promptItemNumber(player, itemKey, "Claims", String.valueOf(Math.max(1, config.getInt(path + "Claims", 1))), 1D, 1000D, true)
            ));
            // Base price accepts any finite decimal from 0 up to one trillion; it is stored as a
            // double, unlike the integer fields.
            gui.setItem(2, 7, settingItem(
                    Material.GOLD_INGOT,
                    itemEditText("Price.Name", "<yellow>Base Shop Price</yellow>"),
                    itemEditLore("Price.Lore", List.of(
                            "<gray>Price before Cleric multiplier and discount.</gray>",
                            "<aqua>Current: <white>%value%</white></aqua>"
                    ), "%value%", String.valueOf(config.getDouble(path + "BaseShopPrice", 150D))),
                    event -> promptItemNumber(player, itemKey, "BaseShopPrice", String.valueOf(config.getDouble(path + "BaseShopPrice", 150D)), 0D, 1_000_000_000_000D, false)
            ));
            // The shop slot prompt limits input to whole numbers 0 through 44, matching the range
            // stated in the lore.
            gui.setItem(2, 9, settingItem(
                    Material.HOPPER,
                    itemEditText("Slot.Name", "<yellow>Shop Slot</yellow>"),
                    itemEditLore("Slot.Lore", List.of(
                            "<gray>Top inventory slot from 0 through 44.</gray>",
                            "<aqua>Current: <white>%value%</white></aqua>"
                    ), "%value%", String.valueOf(config.getInt(path + "ShopSlot", 10))),
                    event -> promptItemNumber(player, itemKey, "ShopSlot", String.valueOf(config.getInt(path + "ShopSlot", 10)), 0D, 44D, true)
            ));

            // H. Delete Item Button (Row 4, Col 1)
            ItemStack delItem = new ItemStack(Material.BARRIER);
            ItemMeta delMeta = delItem.getItemMeta();
            if (delMeta != null) {
                delMeta.displayName(MessageUtils.parseGui("<red>Delete Item</red>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>Permanently delete this insurance item.</gray>");
                lore.add("");
                lore.add("<red>▶ Click to delete</red>");
                delMeta.lore(MessageUtils.parseGuiList(lore));
                delItem.setItemMeta(delMeta);
            }
            // Deleting never happens directly from this button; it opens the confirmation screen,
            // whose cancel button returns here.
            gui.setItem(4, 1, ItemBuilder.from(delItem).asGuiItem(event -> {
                playSound(player);
                confirmDelete(player, itemKey);
            }));

            // I. Test Get System (Row 4, Col 5)
            ItemStack testItem = new ItemStack(Material.CHEST);
            ItemMeta tMeta = testItem.getItemMeta();
            if (tMeta != null) {
                tMeta.displayName(MessageUtils.parseGui("<green>Get 1x Test Item</green>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>Give 1x test " + itemKey + " to your inventory.</gray>");
                lore.add("");
                lore.add("<yellow>▶ Click to take item</yellow>");
                tMeta.lore(MessageUtils.parseGuiList(lore));
                testItem.setItemMeta(tMeta);
            }
            gui.setItem(4, 5, ItemBuilder.from(testItem).asGuiItem(event -> {
                // The stack passed to the player uses the item's Claims value, floored at 1, as
                // the factory's second argument.
                ItemStack given = insuranceItem.create(itemKey, Math.max(1, config.getInt(path + "Claims", 1)));
                player.getInventory().addItem(given);
                player.sendMessage(MessageUtils.colorAll("<gold>★ <green>Added 1x <yellow>" + itemKey + " <green>to your inventory!"));
                // Any failure while playing the pickup sound is swallowed so the item grant and
                // message above are not affected.
                try {
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1.2f);
                } catch (Throwable ignored) {}
            }));

            // Back Button (Row 4, Col 9)
            ItemStack backItem = new ItemStack(Material.ARROW);
            ItemMeta backMeta = backItem.getItemMeta();
            if (backMeta != null) {
                backMeta.displayName(MessageUtils.parseGui("<red>Back</red>"));
                backItem.setItemMeta(backMeta);
            }
            // Returns to the main list, which re-reads the config, so changes made in this editor
            // show in the previews.
            gui.setItem(4, 9, ItemBuilder.from(backItem).asGuiItem(event -> {
                playSound(player);
                open(player);
            }));

            // Only row 3 gets panes, separating the buttons of rows 1 and 2 from the action row;
            // it holds no items of its own, so nothing is overwritten.
            setEditBorders(gui);
            gui.open(player);
        });
    }

    /**
     * Shared builder for the row 2 prompt buttons: sets the name and already-expanded lore, and
     * binds the click action.
     */
    private static GuiItem settingItem(Material material, String name, List<String> lore, GuiAction<org.bukkit.event.inventory.InventoryClickEvent> action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(name));
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        return ItemBuilder.from(item).asGuiItem(action);
    }

    /**
     * Looks up text under Insurance.Admin.ItemEdit plus the given sub-path and passes the built-in
     * English text as the fallback, e.g. "Name.Prompt" reads Insurance.Admin.ItemEdit.Name.Prompt.
     */
    private static String itemEditText(String path, String fallback) {
        return LanguageUtils.getMessage("Insurance.Admin.ItemEdit." + path, fallback);
    }

    /**
     * Fetches a localized list, falling back to the given lines, then replaces the placeholder in
     * every line; e.g. "Current: %value%" with value "3" becomes "Current: 3". The result comes
     * from Stream.toList, so it cannot be modified.
     */
    private static List<String> itemEditLore(String path, List<String> fallback, String placeholder, String value) {
        return LanguageUtils.getStringList("Insurance.Admin.ItemEdit." + path, fallback).stream()
                .map(line -> line.replace(placeholder, value))
                .toList();
    }

    /**
     * Prompts for either the display name or the lore, chosen by the lore flag; the callback
     * handles cancel, validation, the write and the reopen of the editor.
     */
    private static void promptItemText(Player player, String itemKey, String field, String current, boolean lore) {
        InputGUI.prompt(player, itemEditText(field + ".Prompt", "Insurance " + field), current, -1, (admin, input) -> {
            if (InputGUI.isCancel(input)) {
                openItemEditGUI(admin, itemKey);
                return;
            }
            // Input is trimmed before any check, so a name of only spaces counts as empty.
            String value = input.trim();
            // Only names are rejected when empty; for lore an empty answer is valid and clears all
            // lines.
            if (!lore && value.isEmpty()) {
                MessageUtils.sendMessage(admin, itemEditText("Name.Empty", "<red>Display name cannot be empty.</red>"));
                openItemEditGUI(admin, itemKey);
                return;
            }
            FileConfiguration config = DeathPenaltyPlugin.getInstance().getInsuranceConfig();
            // The item may have been deleted while the prompt was open; writing a field would
            // recreate a partial section, so the admin is sent to the main list instead.
            if (!config.isConfigurationSection("Items." + itemKey)) { open(admin); return; }
            if (lore) {
                // "none" in any case, or empty input, clears the lore; otherwise splitting on "|"
                // with limit -1 keeps trailing empty parts, so "A | B |" gives the lines "A", "B"
                // and an empty line.
                List<String> lines = value.equalsIgnoreCase("none") || value.isEmpty()
                        ? new ArrayList<>()
                        : Arrays.stream(value.split("\\|", -1)).map(String::trim).toList();
                config.set("Items." + itemKey + ".Lore", lines);
            } else {
                // With the lore flag off, the field name is used as the key, so "Name" is stored
                // at Items.<itemKey>.Name.
                config.set("Items." + itemKey + "." + field, value);
            }
            DeathPenaltyPlugin.getInstance().saveInsuranceConfig();
            openItemEditGUI(admin, itemKey);
        });
    }

    /**
     * Prompts for a numeric field and stores it only if it is finite, inside the inclusive range
     * and, when integer is set, a whole number; any other input leaves the config unchanged and
     * reopens the editor.
     */
    private static void promptItemNumber(Player player, String itemKey, String field, String current, double minimum, double maximum, boolean integer) {
        InputGUI.prompt(player, itemEditText(field + ".Prompt", "Insurance " + field), current, -1, (admin, input) -> {
            if (InputGUI.isCancel(input)) {
                openItemEditGUI(admin, itemKey);
                return;
            }
            double value;
            try {
                // Text that does not parse becomes NaN, which the finiteness check below rejects,
                // so bad text and out-of-range numbers share one error path.
                value = Double.parseDouble(input.trim());
            } catch (NumberFormatException error) {
                value = Double.NaN;
            }
            // Example: "12.5" for the shop slot passes the range check but rint gives 12.0, not
            // 12.5, so it is rejected; "Infinity" parses but fails isFinite.
            if (!Double.isFinite(value) || value < minimum || value > maximum || (integer && value != Math.rint(value))) {
                // The bounds are inserted with String.valueOf on doubles, so the message reads
                // e.g. "0.0 to 44.0" even for integer fields.
                MessageUtils.sendMessage(admin, itemEditText("InvalidNumber", "<red>Enter a value from %min% to %max%.</red>")
                        .replace("%min%", String.valueOf(minimum))
                        .replace("%max%", String.valueOf(maximum)));
                openItemEditGUI(admin, itemKey);
                return;
            }
            FileConfiguration config = DeathPenaltyPlugin.getInstance().getInsuranceConfig();
            if (!config.isConfigurationSection("Items." + itemKey)) { open(admin); return; }
            // Integer fields are written as int so the YAML holds e.g. 10 rather than 10.0; the
            // checks above make the cast lossless.
            config.set("Items." + itemKey + "." + field, integer ? (int) value : value);
            DeathPenaltyPlugin.getInstance().saveInsuranceConfig();
            openItemEditGUI(admin, itemKey);
        });
    }

    /**
     * Lets an admin type any material name, bypassing the fixed left-click cycle list.
     */
    private static void promptItemMaterial(Player player, String itemKey, String current) {
        InputGUI.prompt(player, itemEditText("Material.Prompt", "Insurance item material"), current, -1, (admin, input) -> {
            if (InputGUI.isCancel(input)) {
                openItemEditGUI(admin, itemKey);
                return;
            }
            // matchMaterial accepts names such as "diamond" or "DIAMOND" and returns null when
            // nothing matches.
            Material material = Material.matchMaterial(input.trim());
            // Air and block-only materials are rejected because they cannot be shown as an
            // inventory item icon.
            if (material == null || material.isAir() || !material.isItem()) {
                MessageUtils.sendMessage(admin, itemEditText("Material.Invalid", "<red>Enter a valid item material.</red>"));
                openItemEditGUI(admin, itemKey);
                return;
            }
            FileConfiguration config = DeathPenaltyPlugin.getInstance().getInsuranceConfig();
            // Same guard as the other prompts: a key removed while typing returns the admin to the
            // main list instead of recreating it.
            if (!config.isConfigurationSection("Items." + itemKey)) { open(admin); return; }
            config.set("Items." + itemKey + ".Material", material.name());
            DeathPenaltyPlugin.getInstance().saveInsuranceConfig();
            openItemEditGUI(admin, itemKey);
        });
    }

    /**
     * Shows a dispenser-shaped confirmation menu; only the "Yes" button changes the config.
     */
    public static void confirmDelete(Player player, String itemKey) {
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Delete " + itemKey + "?</blue>"))
                .type(GuiType.DISPENSER)
                .create();
        gui.setDefaultClickAction(event -> event.setCancelled(true));

        ItemStack noItem = new ItemStack(Material.BARRIER);
        ItemMeta noMeta = noItem.getItemMeta();
        if (noMeta != null) {
            noMeta.displayName(MessageUtils.parseGui("<light_purple>No (Cancel)</light_purple>"));
            noItem.setItemMeta(noMeta);
        }
        // Cancel goes back to the same item's editor, which still exists at this point.
        gui.setItem(1, 4, ItemBuilder.from(noItem).asGuiItem(event -> {
            playSound(player);
            openItemEditGUI(player, itemKey);
        }));

        ItemStack yesItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta yesMeta = yesItem.getItemMeta();
        if (yesMeta != null) {
            yesMeta.displayName(MessageUtils.parseGui("<red>Yes (Delete)</red>"));
            yesItem.setItemMeta(yesMeta);
        }
        // Deletion is confirmed here; afterwards the admin lands on the main list, since the
        // editor for this key would fail its existence check.
        gui.setItem(1, 6, ItemBuilder.from(yesItem).asGuiItem(event -> {
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            FileConfiguration config = plugin.getInsuranceConfig();
            // Setting the path to null removes the whole Items.<itemKey> section, including all
            // its fields.
            config.set("Items." + itemKey, null);
            plugin.saveInsuranceConfig();
            MessageUtils.sendMessage(player, "<red>[DeathPenalty] Deleted insurance item: <white>" + itemKey + "</white></red>");
            playSound(player);
            open(player);
        }));

        gui.open(player);
    }

    /**
     * Builds a toggle button with a fixed lore layout: description, blank line, Enable/Disable
     * status, blank line and a click hint, bound to the given action.
     */
    private static GuiItem createToggleItem(Material mat, String title, boolean active, String desc, GuiAction<InventoryClickEvent> action) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(title));
            List<String> lore = new ArrayList<>();
            lore.add("<gray>" + desc + "</gray>");
            lore.add("");
            lore.add("<aqua>Status: </aqua>" + (active ? "<green>Enable</green>" : "<red>Disable</red>"));
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        return ItemBuilder.from(item).asGuiItem(action);
    }

    /**
     * Returns the next step above the current value; e.g. 30 gives 50, 75 gives 100, and 100 or
     * anything higher wraps to 25.
     */
    private static int cyclePercent(int current) {
        if (current < 50) return 50;
        if (current < 75) return 75;
        if (current < 100) return 100;
        return 25;
    }

    /**
     * Advances through ALLOWED_MATERIALS in list order.
     */
    private static Material cycleMaterial(Material current) {
        int idx = ALLOWED_MATERIALS.indexOf(current);
        // A material not in the list (index -1) and the last entry, AMETHYST_SHARD, both restart
        // at PAPER.
        if (idx == -1 || idx >= ALLOWED_MATERIALS.size() - 1) {
            return ALLOWED_MATERIALS.get(0);
        }
        return ALLOWED_MATERIALS.get(idx + 1);
    }

    /**
     * Snaps to the next step above the current cost; e.g. 120 gives 150 and 500 or more wraps to
     * 50, so any stored value joins the cycle on the first click.
     */
    private static double cycleCost(double current) {
        if (current < 100.0) return 100.0;
        if (current < 150.0) return 150.0;
        if (current < 200.0) return 200.0;
        if (current < 300.0) return 300.0;
        if (current < 500.0) return 500.0;
        return 50.0;
    }

    /**
     * Matches exact values only: 5 gives 10, 10 gives 15, 15 gives 20, 20 gives 0 (unlimited), and
     * every other value, including 0, gives 5.
     */
    private static int cycleMaxClaims(int current) {
        if (current == 5) return 10;
        if (current == 10) return 15;
        if (current == 15) return 20;
        if (current == 20) return 0;
        return 5;
    }

    /**
     * Any failure from the sound call is swallowed so a click handler always goes on to save and
     * reopen.
     */
    private static void playSound(Player player) {
        try {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
        } catch (Throwable ignored) {}
    }

    /**
     * Frames the six-row main menu with panes while leaving open exactly the slots that hold
     * buttons: (1, 5) for the master toggle and (6, 1) and (6, 9) for add and back.
     */
    private static void setBorders(Gui gui) {
        ItemStack border = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = border.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(" "));
            border.setItemMeta(meta);
        }
        GuiItem borderItem = ItemBuilder.from(border).asGuiItem();

        // Row 1 skips column 5 and row 6 skips columns 1 and 9, so the panes never replace the
        // master toggle, add button or back button placed earlier.
        for (int c = 1; c <= 9; c++) {
            if (c != 5) {
                gui.setItem(1, c, borderItem);
            }
            if (c != 1 && c != 9) {
                gui.setItem(6, c, borderItem);
            }
        }
        // Only the outer columns of rows 2 to 5 get panes, keeping columns 2 to 8 free for
        // settings and item previews.
        int[] rows = {2, 3, 4, 5};
        for (int r : rows) {
            gui.setItem(r, 1, borderItem);
            gui.setItem(r, 9, borderItem);
        }
    }

    /**
     * Builds the same blank-named pane as setBorders but fills only the editor's row 3 divider.
     */
    private static void setEditBorders(Gui gui) {
        ItemStack border = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = border.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(" "));
            border.setItemMeta(meta);
        }
        GuiItem borderItem = ItemBuilder.from(border).asGuiItem();
        // All nine columns of row 3 are filled, since no editor button sits in that row.
        for (int c = 1; c <= 9; c++) {
            gui.setItem(3, c, borderItem);
        }
    }
}
