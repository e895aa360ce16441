/*
 * Builds and shows a five-row editing menu for one curse type, read from the CurseManager at the
 * moment it opens. The menu holds a border, an overview item, a price button, a permanent toggle,
 * a row of potion-effect buttons and a row of modifier buttons. Each editable button opens an
 * InputGUI prompt. Its callback checks the text, writes the value through a CurseManager setter
 * and calls open again, so the menu is rebuilt from the stored state rather than patched in place.
 * Bad input repeats the same prompt. Cancelling returns to the menu, and the back button leads to
 * CurseGUI.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.curse.CurseManager;
import com.github.calneria.deathpenalty.curse.DeathCurse;
import com.github.calneria.deathpenalty.curse.DeathCurseType;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;

/**
 * Detail view GUI for a single death curse type.
 * Allows editing:
 *   1. Cleanse Price (Cost in Vault)
 *   2. Duration mode (NORMAL vs PERMANENT)
 *   3. Each potion effect's duration and amplifier
 *   4. Each modifier value
 */
public class CurseDetailGUI {

    /**
     * Entry point for the menu and the way back to it. Every prompt callback and the permanent
     * toggle call it to redraw after a change or a cancel.
     */
    public static void open(Player player, DeathCurseType type) {
        LanguageUtils.withContext(player, () -> {
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            CurseManager cm = plugin.getCurseManager();
            // With no CurseManager the player only gets an error message and no menu opens.
            if (cm == null) {
                MessageUtils.sendMessage(player, "<red>[DeathPenalty] CurseManager is not available.</red>");
                return;
            }
            DeathCurse curse = cm.getCurse(type);
            // An unknown curse sends the player back to the list menu instead of showing an empty
            // editor.
            if (curse == null) {
                MessageUtils.sendMessage(player, "<red>[DeathPenalty] Curse not found: " + type.name() + "</red>");
                CurseGUI.open(player);
                return;
            }

            // Five rows of nine columns; the setItem calls below use 1-based row and column
            // numbers, so (1, 5) is the top-centre slot.
            Gui gui = Gui.gui()
                    .title(MessageUtils.parse("<blue>Edit Curse - " + type.name() + "</blue>"))
                    .rows(5)
                    .create();

            // Cancelling every click by default keeps the player from taking items out. Items
            // built with their own action still run that action.
            gui.setDefaultClickAction(event -> event.setCancelled(true));

            // Border items
            ItemStack borderPane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta borderMeta = borderPane.getItemMeta();
            if (borderMeta != null) {
                // A single-space name keeps the glass panes from showing their default item name.
                borderMeta.displayName(MessageUtils.parseGui(" "));
                borderPane.setItemMeta(borderMeta);
            }
            GuiItem borderItem = ItemBuilder.from(borderPane).asGuiItem(event -> event.setCancelled(true));

            // The top and bottom rows skip column 5, which holds the overview and back button. The
            // side columns are filled only for rows 2 to 4, since rows 1 and 5 are already
            // covered.
            for (int c = 1; c <= 9; c++) {
                if (c != 5) gui.setItem(1, c, borderItem);
                if (c != 5) gui.setItem(5, c, borderItem);
            }
            for (int r = 2; r <= 4; r++) {
                gui.setItem(r, 1, borderItem);
                gui.setItem(r, 9, borderItem);
            }

            // Slot [1, 5]: Overview
            ItemStack overviewItem = new ItemStack(CurseGUI.getMaterialForCause(type));
            ItemMeta oMeta = overviewItem.getItemMeta();
            if (oMeta != null) {
                oMeta.displayName(MessageUtils.parseGui(curse.getDisplayName()));
                List<String> lore = new ArrayList<>();
                lore.add("<aqua>Cause        : <yellow>" + type.name() + "</yellow></aqua>");
                lore.add("<aqua>Duration Mode: " + (curse.isPermanent() ? "<red>PERMANENT</red>" : "<green>Normal Timed</green>"));
                // Locale.ROOT keeps a dot as the decimal mark whatever the server locale, so a
                // cost of 12.5 shows as "$12.50".
                lore.add("<aqua>Cleanse Price: <gold>$" + String.format(java.util.Locale.ROOT, "%.2f", curse.getCleanseCost()) + "</gold></aqua>");
                // A null or empty curse lore is skipped. Otherwise a blank line separates the
                // stats from the curse's own lines.
                if (curse.getLore() != null && !curse.getLore().isEmpty()) {
                    lore.add("");
                    lore.addAll(curse.getLore());
                }
                oMeta.lore(MessageUtils.parseGuiList(lore));
                overviewItem.setItemMeta(oMeta);
            }
            // No click action is given, so the default handler only cancels the click.
            gui.setItem(1, 5, ItemBuilder.from(overviewItem).asGuiItem());

            // Slot [2, 3]: Cleanse Price
            ItemStack priceItem = new ItemStack(Material.GOLD_INGOT);
            ItemMeta pMeta = priceItem.getItemMeta();
            if (pMeta != null) {
                pMeta.displayName(MessageUtils.parseGui("<gold>Cleanse Price (Vault Money)</gold>"));
                List<String> lore = new ArrayList<>();
                lore.add("<aqua>Current Price : <gold>$" + String.format(java.util.Locale.ROOT, "%.2f", curse.getCleanseCost()) + "</gold></aqua>");
                lore.add("<gray>Base fee required to cleanse this curse</gray>");
                lore.add("<gray>at the Cleric NPC sanctuary.</gray>");
                lore.add("");
                lore.add("<yellow>▶ Click to edit price manually in chat</yellow>");
                pMeta.lore(MessageUtils.parseGuiList(lore));
                priceItem.setItemMeta(pMeta);
            }
            gui.setItem(2, 3, ItemBuilder.from(priceItem).asGuiItem(event -> {
                playClick(player);
                promptCleansePrice(player, type, curse, cm);
            }));

            // Slot [2, 7]: Toggle Permanent
            ItemStack permItem = new ItemStack(curse.isPermanent() ? Material.BEDROCK : Material.CLOCK);
            ItemMeta permMeta = permItem.getItemMeta();
            if (permMeta != null) {
                permMeta.displayName(MessageUtils.parseGui(curse.isPermanent() ? "<red>Duration Mode: PERMANENT</red>" : "<green>Duration Mode: NORMAL (Timed)</green>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>When set to PERMANENT, the curse will</gray>");
                lore.add("<gray>never expire naturally and must be</gray>");
                lore.add("<gray>cleansed by the Cleric NPC!</gray>");
                lore.add("");
                lore.add(curse.isPermanent() ? "<yellow>Status : <red>Active (Never expires)</red></yellow>" : "<yellow>Status : <green>Timed (Expires by countdown)</green></yellow>");
                lore.add("");
                lore.add("<light_purple>▶ Click to toggle Normal / PERMANENT</light_purple>");
                permMeta.lore(MessageUtils.parseGuiList(lore));
                permItem.setItemMeta(permMeta);
            }
            gui.setItem(2, 7, ItemBuilder.from(permItem).asGuiItem(event -> {
                // The new mode is the inverse of the mode shown when the menu was built. Reopening
                // fetches the curse again, so the next click sees the stored value.
                boolean newPerm = !curse.isPermanent();
                cm.setCursePermanent(type, newPerm);
                playClick(player);
                open(player, type); // Refresh GUI
            }));

            // Row 3: Potion Effects
            Map<PotionEffectType, Integer[]> peMap = curse.getPotionEffects();
            // With no effects, a single informational bottle sits in the centre of row 3 and has
            // no action.
            if (peMap.isEmpty()) {
                ItemStack noPe = new ItemStack(Material.GLASS_BOTTLE);
                ItemMeta npMeta = noPe.getItemMeta();
                if (npMeta != null) {
                    npMeta.displayName(MessageUtils.parseGui("<gray>No Potion Effects</gray>"));
                    List<String> lore = new ArrayList<>();
                    lore.add("<gray>This curse does not apply potion effects.</gray>");
                    lore.add("<gray>It relies on special gameplay modifiers.</gray>");
                    npMeta.lore(MessageUtils.parseGuiList(lore));
                    noPe.setItemMeta(npMeta);
                }
                gui.setItem(3, 5, ItemBuilder.from(noPe).asGuiItem());
            } else {
                // Buttons follow the map's iteration order, so their placement depends on the map
                // type the curse returns.
                List<Map.Entry<PotionEffectType, Integer[]>> peList = new ArrayList<>(peMap.entrySet());
                int[] targetSlots;
                // Column layouts keep the buttons centred: one effect uses column 5, two use 4 and
                // 6, three use 3, 5 and 7. Four or more use 2, 4, 6 and 8, and the loop bound
                // stops after four, so further effects get no button.
                if (peList.size() == 1) {
                    targetSlots = new int[]{5};
                } else if (peList.size() == 2) {
                    targetSlots = new int[]{4, 6};
                } else if (peList.size() == 3) {
                    targetSlots = new int[]{3, 5, 7};
                } else {
                    targetSlots = new int[]{2, 4, 6, 8};
                }

                for (int i = 0; i < peList.size() && i < targetSlots.length; i++) {
                    Map.Entry<PotionEffectType, Integer[]> entry = peList.get(i);
                    PotionEffectType peType = entry.getKey();
                    // Each value array holds the duration in seconds at index 0 and the amplifier
                    // at index 1.
                    int dur = entry.getValue()[0];
                    int amp = entry.getValue()[1];

                    int col = targetSlots[i];
                    ItemStack durItem = new ItemStack(Material.POTION);
                    ItemMeta dMeta = durItem.getItemMeta();
                    if (dMeta != null) {
                        dMeta.displayName(MessageUtils.parseGui("<aqua>Edit Duration: <yellow>" + peType.getName() + "</yellow></aqua>"));
                        List<String> lore = new ArrayList<>();
                        // A permanent curse shows PERMANENT instead of the seconds, but a left
                        // click still edits the stored duration.
                        lore.add("<aqua>Current Duration : </aqua><white>" + (curse.isPermanent() ? "<red>PERMANENT</red>" : dur + " seconds") + "</white>");
                        // The shown level is the amplifier plus one, so amplifier 0 reads "Level
                        // 1".
                        lore.add("<aqua>Amplifier Level  : </aqua><white>Level " + (amp + 1) + " (amplifier: " + amp + ")</white>");
                        lore.add("");
                        lore.add("<yellow>▶ Left-Click  : Input duration (seconds) manually in chat</yellow>");
                        lore.add("<light_purple>▶ Right-Click : Input amplifier level (0-10) manually in chat</light_purple>");
                        dMeta.lore(MessageUtils.parseGuiList(lore));
                        durItem.setItemMeta(dMeta);
                    }
                    // A right click edits the amplifier and any other click edits the duration.
                    // Both prompts get the values captured when the menu was built as their
                    // starting text.
                    gui.setItem(3, col, ItemBuilder.from(durItem).asGuiItem(event -> {
                        playClick(player);
                        if (event.isRightClick()) {
                            promptPotionAmplifier(player, type, peType, amp, cm);
                        } else {
                            promptPotionDuration(player, type, peType, dur, cm);
                        }
                    }));
                }
            }

            // Row 4: Modifiers
            Map<String, Double> modMap = curse.getModifiers();
            if (!modMap.isEmpty()) {
                List<Map.Entry<String, Double>> modList = new ArrayList<>(modMap.entrySet());
                // Integer division centres the row around column 5. One modifier starts at 5; two
                // or three start at 4; four start at 3; seven start at 2 and fill columns 2 to 8.
                // The loop stops once the column would pass 8.
                int startCol = 5 - (modList.size() / 2);
                for (int i = 0; i < modList.size() && startCol + i <= 8; i++) {
                    Map.Entry<String, Double> modEntry = modList.get(i);
                    String modKey = modEntry.getKey();
                    double modVal = modEntry.getValue();

                    ItemStack mItem = new ItemStack(Material.BLAZE_POWDER);
                    ItemMeta mMeta = mItem.getItemMeta();
                    if (mMeta != null) {
                        mMeta.displayName(MessageUtils.parseGui("<aqua>Modifier: <yellow>" + modKey + "</yellow></aqua>"));
                        List<String> lore = new ArrayList<>();
                        lore.add("<aqua>Current Value : </aqua><white>" + modVal + "x</white>");
                        lore.add("");
                        lore.add("<yellow>▶ Click to edit multiplier manually in chat</yellow>");
                        mMeta.lore(MessageUtils.parseGuiList(lore));
                        mItem.setItemMeta(mMeta);
                    }
                    // Math.max and Math.min keep the column within 2 to 8, inside the side
                    // borders.
                    gui.setItem(4, Math.max(2, Math.min(8, startCol + i)), ItemBuilder.from(mItem).asGuiItem(event -> {
                        playClick(player);
                        promptModifierValue(player, type, modKey, modVal, cm);
                    }));
                }
            }

            // Row 5, Slot 5: Back Button
            ItemStack backItem = new ItemStack(Material.ARROW);
            ItemMeta bMeta = backItem.getItemMeta();
            if (bMeta != null) {
                bMeta.displayName(MessageUtils.parseGui("<red>← Back to Curses Menu</red>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>Return to Death Curse configuration</gray>");
                bMeta.lore(MessageUtils.parseGuiList(lore));
                backItem.setItemMeta(bMeta);
            }
            // Leaves this menu for the curse list without saving anything further, since every
            // edit is already written when it is entered.
            gui.setItem(5, 5, ItemBuilder.from(backItem).asGuiItem(event -> {
                playClick(player);
                CurseGUI.open(player);
            }));

            // Opening a new Gui each time replaces whatever menu the player had open, including an
            // older copy of this one.
            gui.open(player);
        });
    }

    /**
     * Asks for a new cleanse cost, starting from the current cost with two decimals. On bad input
     * the same prompt is shown again with the same arguments, so the player stays in the loop
     * until a valid number or a cancel.
     */
    private static void promptCleansePrice(Player player, DeathCurseType type, DeathCurse curse, CurseManager cm) {
        InputGUI.prompt(player, "Cleanse Price ($) - " + type.name(),
                String.format(java.util.Locale.ROOT, "%.2f", curse.getCleanseCost()), 1000000, (p, input) -> {
            // InputGUI.isCancel decides what counts as cancelling. Nothing is written and the menu
            // is rebuilt.
            if (InputGUI.isCancel(input)) {
                MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                open(p, type);
                return;
            }
            try {
                // Double.parseDouble also takes forms such as "1e3" (1000.0) and fails with
                // NumberFormatException on text like "abc", which the catch turns into a repeat
                // prompt.
                double val = Double.parseDouble(input);
                if (val < 0) {
                    MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.MinInputZero", "<red>[DeathPenalty] Min input is 0. Please try again or type 'cancel':</red>"));
                    promptCleansePrice(p, type, curse, cm);
                    return;
                }
                // Saving happens before the confirmation and reopen, so the rebuilt menu reads the
                // new cost. An input of "25" is confirmed as "$25.00".
                cm.setCurseCleanseCost(type, val);
                String msg = LanguageUtils.getMessage("InputGUI.SettingUpdated", "<green>[DeathPenalty] Value updated to: <white>%val%</white></green>");
                MessageUtils.sendMessage(p, msg.replace("%val%", "$" + String.format(java.util.Locale.ROOT, "%.2f", val)));
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                open(p, type);
            } catch (NumberFormatException e) {
                MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Please enter a valid number or type 'cancel':</red>"));
                promptCleansePrice(p, type, curse, cm);
            }
        });
    }

    /**
     * Asks for a potion duration in whole seconds, seeded with the duration shown on the button.
     * Decimals such as "2.5" fail Integer.parseInt and lead to a repeat prompt.
     */
    private static void promptPotionDuration(Player player, DeathCurseType type, PotionEffectType peType, int currentDur, CurseManager cm) {
        InputGUI.prompt(player, "Duration (Seconds) - " + peType.getName(), String.valueOf(currentDur), 86400, (p, input) -> {
            if (InputGUI.isCancel(input)) {
                MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                open(p, type);
                return;
            }
            try {
                int val = Integer.parseInt(input);
                // Zero and negative durations are refused; 1 second is the smallest accepted
                // value.
                if (val < 1) {
                    MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.MinInputZero", "<red>[DeathPenalty] Min input is 1. Please try again or type 'cancel':</red>"));
                    promptPotionDuration(p, type, peType, currentDur, cm);
                    return;
                }
                // Only the duration of this one effect changes. The confirmation appends "s", so
                // "30" reads "30s".
                cm.setCursePotionDuration(type, peType, val);
                String msg = LanguageUtils.getMessage("InputGUI.SettingUpdated", "<green>[DeathPenalty] Value updated to: <white>%val%</white></green>");
                MessageUtils.sendMessage(p, msg.replace("%val%", val + "s"));
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                open(p, type);
            } catch (NumberFormatException e) {
                MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Please enter a valid number or type 'cancel':</red>"));
                promptPotionDuration(p, type, peType, currentDur, cm);
            }
        });
    }

    /**
     * Asks for an amplifier and checks both ends of the 0 to 10 range in the callback before
     * saving anything.
     */
    private static void promptPotionAmplifier(Player player, DeathCurseType type, PotionEffectType peType, int currentAmp, CurseManager cm) {
        InputGUI.prompt(player, "Amplifier Level (0-10) - " + peType.getName(), String.valueOf(currentAmp), 10, (p, input) -> {
            if (InputGUI.isCancel(input)) {
                MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                open(p, type);
                return;
            }
            try {
                int val = Integer.parseInt(input);
                if (val < 0) {
                    MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.MinInputZero", "<red>[DeathPenalty] Min input is 0. Please try again or type 'cancel':</red>"));
                    promptPotionAmplifier(p, type, peType, currentAmp, cm);
                    return;
                }
                // Values above 10 are refused with the range filled into the %range% placeholder,
                // then the prompt repeats.
                if (val > 10) {
                    String maxMsg = LanguageUtils.getMessage("InputGUI.MaxInputExceeded", "<red>[DeathPenalty] Max input is %range%. Please try again or type 'cancel':</red>");
                    MessageUtils.sendMessage(p, maxMsg.replace("%range%", "10"));
                    promptPotionAmplifier(p, type, peType, currentAmp, cm);
                    return;
                }
                cm.setCursePotionAmplifier(type, peType, val);
                String msg = LanguageUtils.getMessage("InputGUI.SettingUpdated", "<green>[DeathPenalty] Value updated to: <white>%val%</white></green>");
                // The confirmation shows the level next to the raw amplifier, so an input of "7"
                // reads "Level 8 (7)".
                MessageUtils.sendMessage(p, msg.replace("%val%", "Level " + (val + 1) + " (" + val + ")"));
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                open(p, type);
            } catch (NumberFormatException e) {
                MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Please enter a valid number or type 'cancel':</red>"));
                promptPotionAmplifier(p, type, peType, currentAmp, cm);
            }
        });
    }

    /**
     * Asks for a modifier multiplier keyed by name, seeded with its current value. Only negative
     * numbers are refused, so 0 is accepted.
     */
    private static void promptModifierValue(Player player, DeathCurseType type, String modKey, double currentVal, CurseManager cm) {
        InputGUI.prompt(player, "Modifier (" + modKey + ")", String.valueOf(currentVal), 100, (p, input) -> {
            if (InputGUI.isCancel(input)) {
                MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                open(p, type);
                return;
            }
            try {
                double val = Double.parseDouble(input);
                if (val < 0) {
                    MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.MinInputZero", "<red>[DeathPenalty] Min input is 0. Please try again or type 'cancel':</red>"));
                    promptModifierValue(p, type, modKey, currentVal, cm);
                    return;
                }
                // The confirmation uses Double's own text form plus "x", so an input of "2" reads
                // "2.0x".
                cm.setCurseModifier(type, modKey, val);
                String msg = LanguageUtils.getMessage("InputGUI.SettingUpdated", "<green>[DeathPenalty] Value updated to: <white>%val%</white></green>");
                MessageUtils.sendMessage(p, msg.replace("%val%", val + "x"));
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                open(p, type);
            } catch (NumberFormatException e) {
                MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Please enter a valid number or type 'cancel':</red>"));
                promptModifierValue(p, type, modKey, currentVal, cm);
            }
        });
    }

    /**
     * Plays the button sound before each menu action. Any Throwable is swallowed, so a sound
     * failure never stops the prompt or menu change that follows.
     */
    private static void playClick(Player player) {
        try {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
        } catch (Throwable ignored) {
        }
    }
}
