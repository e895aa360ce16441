/*
 * Builds and serves a six-row chest menu that reads and edits Soul Stability settings held by the
 * plugin's StabilityManager. `open` first checks the premium edition and the service type, then
 * asks one helper per slot to read the current value from the manager, draw an icon with lore, and
 * attach a click action. Each click action writes a new value back to the manager and calls `open`
 * again, so the whole menu is rebuilt from fresh state after every change. Toggles flip a boolean,
 * left-clicks on numeric slots step through fixed presets, and right-clicks open a text prompt
 * whose answer is parsed and range-checked before it is stored. Border panes fill the remaining
 * edge slots, and a default click action cancels every click so icons cannot be taken.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.Edition;
import com.github.calneria.deathpenalty.stability.SoulTier;
import com.github.calneria.deathpenalty.stability.StabilityManager;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds no fields and only static methods, so every rendered value comes straight from the
 * StabilityManager at the moment the menu is built.
 */
public class StabilityConfigGUI {

    /**
     * Entry point for the menu and also the refresh path: every click handler and prompt callback
     * ends by calling this again, which builds a brand-new Gui rather than updating slots in
     * place.
     */
    public static void open(Player player) {
        LanguageUtils.withContext(player, () -> {
            // Returns before any Gui is created, so non-premium players get only the chat message
            // and no menu.
            if (!Edition.isPremium()) {
                MessageUtils.sendMessage(player, "<gold>[DeathPenalty] <red>★ Soul Stability is exclusive to <gold>DeathPenalty Premium</gold>!</red></gold>");
                return;
            }
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            // A null stability service also fails `instanceof`, so it gets this message too
            // instead of a NullPointerException on the cast below.
            if (!(plugin.getStabilityService() instanceof StabilityManager)) {
                MessageUtils.sendMessage(player, "<red>[DeathPenalty] StabilityManager is not available.</red>");
                return;
            }
            // The `instanceof` check above guarantees this cast succeeds; `sm` is then captured by
            // every slot lambda and is the only source and target of the settings.
            StabilityManager sm = (StabilityManager) plugin.getStabilityService();

            // Slots are addressed as row and column counted from 1, so six rows give rows 1 to 6
            // and columns 1 to 9, which matches the loops in `borderPanes`.
            Gui gui = Gui.gui()
                    .title(MessageUtils.parse("<blue>Death Penalty - Soul Stability</blue>"))
                    .rows(6)
                    .create();

            // 1. Master System Toggle (Row 1, Col 5)
            slotMasterToggle(gui, player, sm);

            // 2. Recovery & Cleanse Toggles (Row 2)
            slotSurvivalTickerToggle(gui, player, sm, 2, 2);
            // Row 2 uses even columns 2, 4, 6 and 8, which leaves the odd columns empty apart from
            // the side borders.
            slotBedSleepToggle(gui, player, sm, 2, 4);
            slotVaultCleanseToggle(gui, player, sm, 2, 6);
            slotItemRecoveryToggle(gui, player, sm, 2, 8);

            // 3. Basic Stats & Cleanse Customizations (Row 3)
            slotMaxInstability(gui, player, sm, 3, 3);
            slotPointsPerDeath(gui, player, sm, 3, 5);
            slotVaultCleanseCost(gui, player, sm, 3, 7);

            // 4. Intervals & Recovered Points (Row 4)
            slotSurvivalTickerInterval(gui, player, sm, 4, 3);
            slotSurvivalTickerPoints(gui, player, sm, 4, 5);
            slotBedSleepPoints(gui, player, sm, 4, 7);

            // 5. Live Tiers preview (Row 5)
            slotTierPreview(gui, sm, 5, 5);

            // Back button
            SlotBuilder.backButton(gui, player, 6, 9);
            // Runs after the content slots, but it cannot overwrite them: it skips (1,5) and
            // (6,9), and its side columns 1 and 9 in rows 2 to 5 are never used by a content slot.
            borderPanes(gui);

            // Cancels every click in the menu so no icon can be moved into the player's inventory;
            // the per-item actions below do not cancel the event themselves.
            gui.setDefaultClickAction(event -> event.setCancelled(true));
            // Shown only after all slots are filled, so the player never sees a partly built menu.
            gui.open(player);
        });
    }

    /**
     * Fixed at row 1, column 5 instead of taking a position, and `borderPanes` leaves that slot
     * free for it. The click writes the inverse of the value read at render time. Because the menu
     * is rebuilt after each click this normally matches the manager, but if the setting changes
     * elsewhere while the menu is open, a click writes the inverse of the stale value.
     */
    private static void slotMasterToggle(Gui gui, Player player, StabilityManager sm) {
        boolean enabled = sm.isEnabled();
        // The dye colour mirrors the state: lime when enabled, gray when disabled.
        ItemStack item = new ItemStack(enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        // If no meta is returned, the icon appears without name or lore but keeps its click
        // action.
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>Soul Stability Master System</gold>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Status : " + (enabled ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>Consecutive deaths progressively amplify penalties.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        // Order matters: the manager is updated before `open` runs, so the rebuilt icon shows the
        // new state; the sound plays between the two.
        gui.setItem(1, 5, ItemBuilder.from(item).asGuiItem(event -> {
            sm.setEnabled(!enabled);
            playClick(player);
            open(player);
        }));
    }

    /**
     * Same toggle pattern as the master switch, but the position is passed in and the state is
     * captured as a final local for the lambda.
     */
    private static void slotSurvivalTickerToggle(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final boolean current = sm.isSurvivalTickerEnabled();
        ItemStack item = new ItemStack(current ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<aqua>Passive Survival Recovery</aqua>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>Gradually restores stability points while</gray>");
            lore.add("<gray>staying alive without dying.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            sm.setSurvivalTickerEnabled(!current);
            playClick(player);
            open(player);
        }));
    }

    /**
     * The bed icon stays the same in both states; only the Status lore line shows whether the
     * setting is on.
     */
    private static void slotBedSleepToggle(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final boolean current = sm.isBedSleepEnabled();
        ItemStack item = new ItemStack(Material.RED_BED);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<blue>Bed Sleep Recovery</blue>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>Restores stability points upon waking up</gray>");
            lore.add("<gray>from restful sleep in a bed.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            sm.setBedSleepEnabled(!current);
            playClick(player);
            open(player);
        }));
    }

    /**
     * Toggles whether cleansing can be paid for; the price itself is set by
     * `slotVaultCleanseCost`.
     */
    private static void slotVaultCleanseToggle(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final boolean current = sm.isVaultCleanseEnabled();
        ItemStack item = new ItemStack(Material.GOLD_INGOT);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>Vault Economy Cleanse</gold>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>Allows players to pay gold to purify</gray>");
            lore.add("<gray>instability via GUI or command.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            sm.setVaultCleanseEnabled(!current);
            playClick(player);
            open(player);
        }));
    }

    /**
     * Same toggle pattern; the amethyst icon does not change with the state.
     */
    private static void slotItemRecoveryToggle(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final boolean current = sm.isItemRecoveryEnabled();
        ItemStack item = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Soul Shard Item Recovery</light_purple>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>Allows right-clicking consumable Soul Shard</gray>");
            lore.add("<gray>crystals to recover stability points.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            sm.setItemRecoveryEnabled(!current);
            playClick(player);
            open(player);
        }));
    }

    /**
     * A right-click opens a free-text prompt and any other click cycles presets. The cycle steps
     * to the first preset above the current value and wraps from 200 or more back to 50. For
     * example, 60 becomes 75, 100 becomes 150, 200 becomes 50, and a custom value of 1 becomes 75.
     * Off-list values therefore snap to the next preset instead of the list's first entry.
     */
    private static void slotMaxInstability(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final int current = sm.getMaxInstability();
        ItemStack item = new ItemStack(Material.SOUL_SAND);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<yellow>Max Instability Cap</yellow>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Current Cap : <yellow>" + current + " points</yellow></gold>");
            lore.add("<gray>Maximum spiritual instability a player can reach.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Left-Click to cycle presets (50, 75, 100, 150, 200)</yellow>");
            lore.add("<aqua>▶ Right-Click to input value manually</aqua>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            if (event.isRightClick()) {
                // The prompt is prefilled with the current value, and the callback receives the
                // answering player and the raw text. From here on, `p` rather than the captured
                // `player` is used for messages and the reopen.
                InputGUI.prompt(player, "Max Instability Cap", String.valueOf(current), 1000, (p, input) -> {
                    // Cancellation is checked before parsing, so the cancel input never reaches
                    // `parseInt` and gets its own message instead of the numbers-only one.
                    if (InputGUI.isCancel(input)) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                        open(p);
                        return;
                    }
                    try {
                        // Input is trimmed first, so " 120 " is accepted; text such as "abc" or
                        // "1.5" throws NumberFormatException and is handled by the catch below.
                        int val = Integer.parseInt(input.trim());
                        // A cap below 1 (zero or negative) is rejected and nothing is stored; this
                        // handler checks only the lower bound.
                        if (val < 1) {
                            MessageUtils.sendMessage(p, "<red>[DeathPenalty] Min cap is 1 point.</red>");
                            open(p);
                            return;
                        }
                        sm.setMaxInstability(val);
                        MessageUtils.sendMessage(p, "<green>[DeathPenalty] Max Instability Cap updated to: <white>" + val + "</white></green>");
                        // Any failure while playing the sound is swallowed, so the reopen on the
                        // next line still runs.
                        try { p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f); } catch (Throwable ignored) {}
                        // Every branch of this callback ends with `open(p)`, so the player is
                        // always returned to a freshly built menu whatever was typed.
                        open(p);
                    } catch (NumberFormatException e) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Setting cancelled.</red>"));
                        open(p);
                    }
                });
            } else {
                // For example, 50 becomes 75, 150 becomes 200, and 250 wraps to 50.
                int next;
                if (current < 75) next = 75;
                else if (current < 100) next = 100;
                else if (current < 150) next = 150;
                else if (current < 200) next = 200;
                else next = 50;
                sm.setMaxInstability(next);
                playClick(player);
                open(player);
            }
        }));
    }

    /**
     * Same left/right pattern as the cap slot, but 0 is allowed here, so deaths can add no points.
     * Cycle trace: 0 or 12 becomes 15, 25 becomes 35, and 50 or more wraps to 10.
     */
    private static void slotPointsPerDeath(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final int current = sm.getPointsPerDeath();
        ItemStack item = new ItemStack(Material.SKELETON_SKULL);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<red>Points Gained Per Death</red>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Added per Death : <yellow>+" + current + " points</yellow></gold>");
            lore.add("<gray>Instability points added upon each death.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Left-Click to cycle presets (10, 15, 20, 25, 35, 50)</yellow>");
            lore.add("<aqua>▶ Right-Click to input value manually</aqua>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            if (event.isRightClick()) {
                // The prompt is prefilled with the current whole number; `parseInt` below rejects
                // decimal input.
                InputGUI.prompt(player, "Points Per Death", String.valueOf(current), 500, (p, input) -> {
                    if (InputGUI.isCancel(input)) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                        open(p);
                        return;
                    }
                    try {
                        int val = Integer.parseInt(input.trim());
                        // Only negatives are refused here, unlike the cap, which needs at least 1.
                        if (val < 0) {
                            MessageUtils.sendMessage(p, "<red>[DeathPenalty] Min points is 0.</red>");
                            open(p);
                            return;
                        }
                        sm.setPointsPerDeath(val);
                        MessageUtils.sendMessage(p, "<green>[DeathPenalty] Points Gained Per Death updated to: <white>+" + val + "</white></green>");
                        try { p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f); } catch (Throwable ignored) {}
                        open(p);
                    } catch (NumberFormatException e) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Setting cancelled.</red>"));
                        open(p);
                    }
                });
            } else {
                int next;
                if (current < 15) next = 15;
                else if (current < 20) next = 20;
                else if (current < 25) next = 25;
                else if (current < 35) next = 35;
                else if (current < 50) next = 50;
                else next = 10;
                sm.setPointsPerDeath(next);
                playClick(player);
                open(player);
            }
        }));
    }

    /**
     * Works like the other numeric slots but with doubles. The lore uses the default-locale
     * `String.format`, while the prompt and confirmation use Locale.ROOT.
     */
    private static void slotVaultCleanseCost(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final double current = sm.getVaultCleanseCostPerPoint();
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>Cleanse Cost Per Point</gold>"));
            List<String> lore = new ArrayList<>();
            // Two decimal places, so 12.5 is shown as "$12.50".
            lore.add("<gold>Cost / Point : <yellow>$" + String.format("%.2f", current) + "</yellow></gold>");
            lore.add("<gray>Vault currency charged per point purified.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Left-Click to cycle presets ($10, $25, $50, $75, $100, $200)</yellow>");
            lore.add("<aqua>▶ Right-Click to input value manually</aqua>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            if (event.isRightClick()) {
                // The prefill is formatted with Locale.ROOT so it always uses '.' as the decimal
                // separator, which `Double.parseDouble` reads back. A comma-decimal locale would
                // produce "12,50", which would fail to parse if submitted unchanged.
                InputGUI.prompt(player, "Vault Cleanse Cost Per Point", String.format(Locale.ROOT, "%.2f", current), 100000, (p, input) -> {
                    if (InputGUI.isCancel(input)) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                        open(p);
                        return;
                    }
                    try {
                        // Accepts decimals such as "12.75" as well as whole numbers; a negative
                        // result is refused just below.
                        double val = Double.parseDouble(input.trim());
                        if (val < 0.0) {
                            MessageUtils.sendMessage(p, "<red>[DeathPenalty] Min cost is 0.</red>");
                            open(p);
                            return;
                        }
                        sm.setVaultCleanseCostPerPoint(val);
                        MessageUtils.sendMessage(p, "<green>[DeathPenalty] Cleanse Cost Per Point updated to: <white>$" + String.format(Locale.ROOT, "%.2f", val) + "</white></green>");
                        try { p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f); } catch (Throwable ignored) {}
                        open(p);
                    } catch (NumberFormatException e) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Setting cancelled.</red>"));
                        open(p);
                    }
                });
            } else {
                double next;
                // The cycle compares doubles against the preset steps, so 30.5 becomes 50.0, 100.0
                // becomes 200.0, and 200.0 or more wraps to 10.0. A value below 10 such as 0.0
                // jumps to 25.0, skipping the 10 preset.
                if (current < 25.0) next = 25.0;
                else if (current < 50.0) next = 50.0;
                else if (current < 75.0) next = 75.0;
                else if (current < 100.0) next = 100.0;
                else if (current < 200.0) next = 200.0;
                else next = 10.0;
                sm.setVaultCleanseCostPerPoint(next);
                playClick(player);
                open(player);
            }
        }));
    }

    /**
     * The value is in seconds. Manual input must be at least 5. The cycle goes 15 → 30 → 45 → 60 →
     * 90 → 120 → 15, and any value under 30 (including 5 or 15) steps to 30.
     */
    private static void slotSurvivalTickerInterval(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final int current = sm.getSurvivalTickerIntervalSeconds();
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<aqua>Survival Recovery Interval</aqua>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Interval : <yellow>" + current + " seconds</yellow></gold>");
            lore.add("<gray>Time alive before recovering stability points.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Left-Click to cycle presets (15s, 30s, 45s, 60s, 90s, 120s)</yellow>");
            lore.add("<aqua>▶ Right-Click to input seconds manually</aqua>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            if (event.isRightClick()) {
                InputGUI.prompt(player, "Survival Interval (Seconds)", String.valueOf(current), 3600, (p, input) -> {
                    if (InputGUI.isCancel(input)) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                        open(p);
                        return;
                    }
                    try {
                        int val = Integer.parseInt(input.trim());
                        // Values under 5 seconds are refused with a message and nothing is stored.
                        if (val < 5) {
                            MessageUtils.sendMessage(p, "<red>[DeathPenalty] Min interval is 5 seconds. Setting cancelled.</red>");
                            open(p);
                            return;
                        }
                        sm.setSurvivalTickerIntervalSeconds(val);
                        MessageUtils.sendMessage(p, "<green>[DeathPenalty] Survival Recovery Interval updated to: <white>" + val + "s</white></green>");
                        try { p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f); } catch (Throwable ignored) {}
                        open(p);
                    } catch (NumberFormatException e) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Setting cancelled.</red>"));
                        open(p);
                    }
                });
            } else {
                int next;
                if (current < 30) next = 30;
                else if (current < 45) next = 45;
                else if (current < 60) next = 60;
                else if (current < 90) next = 90;
                else if (current < 120) next = 120;
                else next = 15;
                sm.setSurvivalTickerIntervalSeconds(next);
                playClick(player);
                open(player);
            }
        }));
    }

    /**
     * The lore prints the value with a leading "-" because these points are taken off instability.
     * The manual minimum is 1. The cycle is 1 → 2 → 3 → 5 → 10 → 1, and off-list values snap
     * upward, so 4 becomes 5 and 7 becomes 10.
     */
    private static void slotSurvivalTickerPoints(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final int current = sm.getSurvivalTickerPoints();
        ItemStack item = new ItemStack(Material.SUNFLOWER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<green>Survival Points Recovered</green>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Points Recovered : <yellow>-" + current + " pt</yellow></gold>");
            lore.add("<gray>Points subtracted per interval survived.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Left-Click to cycle presets (1, 2, 3, 5, 10)</yellow>");
            lore.add("<aqua>▶ Right-Click to input points manually</aqua>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            if (event.isRightClick()) {
                InputGUI.prompt(player, "Survival Points Recovered", String.valueOf(current), 100, (p, input) -> {
                    if (InputGUI.isCancel(input)) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                        open(p);
                        return;
                    }
                    try {
                        int val = Integer.parseInt(input.trim());
                        if (val < 1) {
                            MessageUtils.sendMessage(p, "<red>[DeathPenalty] Min points is 1. Setting cancelled.</red>");
                            open(p);
                            return;
                        }
                        sm.setSurvivalTickerPoints(val);
                        MessageUtils.sendMessage(p, "<green>[DeathPenalty] Survival Points Recovered updated to: <white>" + val + " pt(s)</white></green>");
                        try { p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f); } catch (Throwable ignored) {}
                        open(p);
                    } catch (NumberFormatException e) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Setting cancelled.</red>"));
                        open(p);
                    }
                });
            } else {
                int next;
                if (current < 2) next = 2;
                else if (current < 3) next = 3;
                else if (current < 5) next = 5;
                else if (current < 10) next = 10;
                else next = 1;
                sm.setSurvivalTickerPoints(next);
                playClick(player);
                open(player);
            }
        }));
    }

    /**
     * Same pattern with a minimum of 1. The cycle goes 5 → 10 → … → 30 → 5, and anything below 10
     * (say 1) becomes 10 while anything 30 or above wraps to 5.
     */
    private static void slotBedSleepPoints(Gui gui, Player player, StabilityManager sm, final int row, final int col) {
        final int current = sm.getBedSleepPoints();
        ItemStack item = new ItemStack(Material.WHITE_BED);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<blue>Bed Sleep Recovery Points</blue>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Points Recovered : <yellow>-" + current + " pts</yellow></gold>");
            lore.add("<gray>Points calmed when waking up from bed.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Left-Click to cycle presets (5, 10, 15, 20, 25, 30)</yellow>");
            lore.add("<aqua>▶ Right-Click to input points manually</aqua>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            if (event.isRightClick()) {
                InputGUI.prompt(player, "Bed Sleep Recovery Points", String.valueOf(current), 500, (p, input) -> {
                    if (InputGUI.isCancel(input)) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.Cancelled", "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                        open(p);
                        return;
                    }
                    try {
                        int val = Integer.parseInt(input.trim());
                        if (val < 1) {
                            MessageUtils.sendMessage(p, "<red>[DeathPenalty] Min points is 1.</red>");
                            open(p);
                            return;
                        }
                        sm.setBedSleepPoints(val);
                        MessageUtils.sendMessage(p, "<green>[DeathPenalty] Bed Sleep Recovery Points updated to: <white>" + val + " pt(s)</white></green>");
                        try { p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f); } catch (Throwable ignored) {}
                        open(p);
                    } catch (NumberFormatException e) {
                        MessageUtils.sendMessage(p, LanguageUtils.getMessage("InputGUI.NumbersOnly", "<red>[DeathPenalty] Numbers only! Setting cancelled.</red>"));
                        open(p);
                    }
                });
            } else {
                int next;
                if (current < 10) next = 10;
                else if (current < 15) next = 15;
                else if (current < 20) next = 20;
                else if (current < 25) next = 25;
                else if (current < 30) next = 30;
                else next = 5;
                sm.setBedSleepPoints(next);
                playClick(player);
                open(player);
            }
        }));
    }

    /**
     * Read-only slot: it takes no player, and its click action only cancels the event. Its content
     * is computed from `sm.getTiers()` each time the menu is rebuilt.
     */
    private static void slotTierPreview(Gui gui, StabilityManager sm, final int row, final int col) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<aqua><bold>Soul Stability Tiers Preview</bold></aqua>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Overview of active tiers & multipliers:</gray>");
            lore.add("<dark_gray>-----------------------------");
            // Adds three lore lines per tier in the order the manager returns them; an empty tier
            // list leaves only the header, the two divider lines and the footer.
            for (SoulTier tier : sm.getTiers()) {
                // The tier display name is concatenated into the markup string before parsing, so
                // any tags in the name are rendered too.
                lore.add(tier.getDisplayName() + " <gray>(" + tier.getMinPoints() + "-" + tier.getMaxPoints() + " pts):</gray>");
                lore.add("<gold>  Money: <yellow>" + String.format("%.2f", tier.getMoneyMultiplier()) + "x <red>Health: <yellow>" + String.format("%.2f", tier.getHealthMultiplier()) + "x <yellow>Food: <yellow>" + String.format("%.2f", tier.getFoodMultiplier()) + "x");
                // The amplifier suffix appears only when the bonus is above 0, so tiers with no
                // bonus show just the duration multiplier.
                lore.add("<dark_purple>  Curse Dur: <yellow>" + String.format("%.2f", tier.getCurseDurationMultiplier()) + "x" + 
                        (tier.getCurseAmplifierBonus() > 0 ? " <light_purple>Amp: <yellow>+" + tier.getCurseAmplifierBonus() : ""));
            }
            lore.add("<dark_gray>-----------------------------");
            // Tiers cannot be edited from this menu; the line only points to the file they come
            // from.
            lore.add("<gray><i>Tiers are defined in stability.yml</i></gray>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(e -> e.setCancelled(true)));
    }

    /**
     * Fills the edge slots not used by content. A single space is used as the display name so
     * hovering a pane shows a blank name instead of the material's default one. Both panes cancel
     * their own clicks as well.
     */
    private static void borderPanes(Gui gui) {
        ItemStack topBottom = new ItemStack(Material.YELLOW_STAINED_GLASS_PANE);
        ItemMeta tbMeta = topBottom.getItemMeta();
        if (tbMeta != null) {
            tbMeta.displayName(MessageUtils.parseGui(" "));
            topBottom.setItemMeta(tbMeta);
        }
        GuiItem tbItem = ItemBuilder.from(topBottom).asGuiItem(e -> e.setCancelled(true));
        // Row 1 skips column 5 (master toggle) and row 6 skips column 9 (back button), so each row
        // gets 8 yellow panes, 16 in total.
        for (int c = 1; c <= 9; c++) {
            if (c != 5) gui.setItem(1, c, tbItem);
            if (c != 9) gui.setItem(6, c, tbItem);
        }
        ItemStack side = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta sMeta = side.getItemMeta();
        if (sMeta != null) {
            sMeta.displayName(MessageUtils.parseGui(" "));
            side.setItemMeta(sMeta);
        }
        GuiItem sItem = ItemBuilder.from(side).asGuiItem(e -> e.setCancelled(true));
        // Columns 1 and 9 in rows 2 to 5 take 8 black panes, giving 24 border slots in all with
        // the yellow ones.
        for (int r = 2; r <= 5; r++) {
            gui.setItem(r, 1, sItem);
            gui.setItem(r, 9, sItem);
        }
    }

    /**
     * Used after toggles and preset cycles; successful manual input plays the level-up sound
     * inside a try block instead. This call has no such guard.
     */
    private static void playClick(Player player) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
    }
}
