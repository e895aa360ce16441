/*
 * Builds and opens a six-row chest menu that lets a player view and change the RecoverySystem
 * settings in the plugin config. recoveryGUI lays out one item per setting through the slot
 * helpers. Each helper reads the current value to draw its icon and lore, then attaches a click
 * handler. Toggle and cycle handlers write the new value, save the config, play a click sound and
 * call recoveryGUI again, so the whole menu is rebuilt from the config rather than patched in
 * place. Number and cost items hand off to InputGUI with the config path and a "recoveryConfig"
 * tag. Glass panes fill the border slots that no setting uses.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.Edition;
import com.github.calneria.deathpenalty.recovery.RecoveryClickAction;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds only static helpers and keeps no state between openings, because each call rebuilds the
 * menu from the config.
 */
public class RecoveryGUI {

    /**
     * Serves as the first opening and as the refresh after every toggle or cycle click. It fetches
     * plugin.getConfig() again on each call, so a refresh shows the value the previous click
     * wrote.
     */
    public static void recoveryGUI(final Player player) {
        // On a non-premium edition the player only gets a chat notice, and no menu is built.
        if (!Edition.isPremium()) {
            MessageUtils.sendMessage(player, "<gold>[DeathPenalty] <red>★ Recovery System is exclusive to <gold>DeathPenalty Premium</gold>! <yellow><underlined><click:open_url:'https://plugin-premium.example/'><hover:show_text:'<gray>Open Premium Website</gray>'>here</hover></click></underlined></yellow></red></gold>");
            return;
        }

        final DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        final FileConfiguration config = plugin.getConfig();

        // Six rows give a 9 by 6 grid, addressed below as (row, column) with both counted from 1.
        // Rows 1 and 6 and columns 1 and 9 form the pane border.
        final Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Death Penalty - Recovery System</blue>"))
                .rows(6)
                .create();

        // === Slot Master Toggle - Slot (1,5) ===
        slotMasterToggle(gui, player, plugin, config);

        // === Baris 2: Config Toggles ===
        slotConfigToggle(gui, player, plugin, "RecoverySystem.GiveCompassOnRespawn", "Give Compass on Respawn", 2, 2);
        slotConfigToggle(gui, player, plugin, "RecoverySystem.CancelOnMove", "Cancel on Move", 2, 4);
        slotConfigToggle(gui, player, plugin, "RecoverySystem.CancelOnDamage", "Cancel on Damage", 2, 6);
        slotConfigToggle(gui, player, plugin, "RecoverySystem.RemoveCompassOnTeleport", "Remove Compass on Teleport", 2, 8);

        // === Baris 3: Sound & Visuals ===
        slotConfigToggle(gui, player, plugin, "RecoverySystem.PlaySound", "Play Sound Effects", 3, 2);
        slotCompassMode(gui, player, plugin, config, 3, 5);
        slotConfigToggle(gui, player, plugin, "RecoverySystem.Visuals.EnchantGlint", "Compass Enchant Glint", 3, 8);

        // === Baris 4: Warmup, Cooldown, Timeout & Cost ===
        int warmup = config.getInt("RecoverySystem.WarmupSeconds", 3);
        int cooldown = config.getInt("RecoverySystem.CooldownSeconds", 60);
        int timeout = config.getInt("RecoverySystem.TimeoutSeconds", 300);
        double cost = config.getDouble("RecoverySystem.Cost", 50);

        // The last argument is the upper bound shown in the lore and passed to the input screen:
        // 60 seconds for warmup, 3600 (one hour) for cooldown and 86400 (one day) for the timeout.
        slotNumberInput(gui, player, "RecoverySystem.WarmupSeconds", "Warmup Seconds", warmup, "s", Material.CLOCK, 4, 2, 60);
        slotNumberInput(gui, player, "RecoverySystem.CooldownSeconds", "Cooldown Seconds", cooldown, "s", Material.REPEATER, 4, 4, 3600);
        slotNumberInput(gui, player, "RecoverySystem.TimeoutSeconds", "Death Spot Timeout", timeout, "s", Material.HOPPER, 4, 6, 86400);
        // Cost is read as a double and gets its own helper because it is shown with two decimals.
        slotCostInput(gui, player, "RecoverySystem.Cost", "Teleport Cost", cost, Material.GOLD_INGOT, 4, 8);

        // === Baris 5: Max Records & Click Action ===
        int maxHistory = config.getInt("RecoverySystem.MaxHistoryRecords", 10);
        slotNumberInput(gui, player, "RecoverySystem.MaxHistoryRecords", "Max History Records", maxHistory, " deaths", Material.CHEST, 5, 5, 14);
        slotClickAction(gui, player, plugin, config, 5, 2);

        // === Baris 6: Back Button ===
        SlotBuilder.backButton(gui, player, 6, 9);

        // Glass panes
        atas(gui);
        // Row 6 leaves column 9 free for the back button, and row 1 skips column 5 for the master
        // toggle, so the panes never overwrite a setting.
        bawah(gui);
        samping(gui);

        // Cancels clicks by default so items in the menu cannot be taken or moved into the
        // player's inventory.
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        gui.open(player);
    }

    /**
     * Shows RecoverySystem.Enable as a lime dye when on and a gray dye when off, treating a
     * missing key as on. The item is pinned to the top centre slot (1,5).
     */
    private static void slotMasterToggle(Gui gui, Player player, DeathPenaltyPlugin plugin, FileConfiguration config) {
        boolean enabled = config.getBoolean("RecoverySystem.Enable", true);
        ItemStack item = new ItemStack(enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>Recovery System</gold>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Status : " + (enabled ? "<green>Enable" : "<red>Disable"));
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            // Reads the value again at click time instead of using the captured enabled flag, so
            // the click flips whatever is stored now.
            boolean current = config.getBoolean("RecoverySystem.Enable", true);
            config.set("RecoverySystem.Enable", !current);
            // Saving writes the flipped value to disk before reload re-reads the file. Reopening
            // the menu afterwards draws the new status.
            plugin.saveConfig();
            plugin.reloadConfig();

            try {
                // An error while playing the sound is swallowed, so the config change and menu
                // refresh still go ahead.
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            } catch (Throwable ignored) {}

            recoveryGUI(player);
        });
        gui.setItem(1, 5, guiItem);
    }

    /**
     * Uses the same pattern as the master toggle for any boolean path. A missing key counts as
     * true, so the first click on an unset option writes false.
     */
    private static void slotConfigToggle(Gui gui, Player player, DeathPenaltyPlugin plugin, String path, String title, int row, int col) {
        boolean current = plugin.getConfig().getBoolean(path, true);
        ItemStack item = new ItemStack(current ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>" + title + "</light_purple>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            // Fetches the config through the plugin on each click rather than through a captured
            // reference.
            boolean cur = plugin.getConfig().getBoolean(path, true);
            plugin.getConfig().set(path, !cur);
            plugin.saveConfig();
            plugin.reloadConfig();

            try {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            } catch (Throwable ignored) {}

            recoveryGUI(player);
        });
        gui.setItem(row, col, guiItem);
    }

    private static void slotCompassMode(Gui gui, Player player, DeathPenaltyPlugin plugin, FileConfiguration config, int row, int col) {
        // Upper-casing with Locale.ROOT lets a lower-case value such as "all" match the mode names
        // regardless of the server locale. A missing key counts as GUIDANCE_BEAM.
        String curMode = config.getString("RecoverySystem.CompassMode", "GUIDANCE_BEAM").toUpperCase(Locale.ROOT);

        Material mat;
        try {
            // Material.valueOf throws IllegalArgumentException when the server has no
            // RECOVERY_COMPASS constant. In that case the plain compass icon is used.
            mat = Material.valueOf("RECOVERY_COMPASS");
        } catch (IllegalArgumentException e) {
            mat = Material.COMPASS;
        }

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>Compass Visual Mode</gold>"));
            List<String> lore = new ArrayList<>();
            lore.add("<aqua>Mode : </aqua><gold>" + curMode + "</gold>");
            lore.add("");
            lore.add("<gray>Modes (Pick One):</gray>");
            lore.add(getModeLine("GUIDANCE_BEAM", curMode, "Ground walk-path"));
            lore.add(getModeLine("ACTION_BAR", curMode, "Action-Bar HUD only"));
            lore.add(getModeLine("ALL", curMode, "HUD + Walk-path"));
            lore.add(getModeLine("VANILLA", curMode, "Classic vanilla needle"));
            lore.add("");
            lore.add("<yellow>▶ Click to cycle mode</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            String mode = config.getString("RecoverySystem.CompassMode", "GUIDANCE_BEAM").toUpperCase(Locale.ROOT);
            String nextMode;
            // Cycles GUIDANCE_BEAM to ACTION_BAR to ALL to VANILLA and back again. VANILLA and any
            // unrecognised stored value both fall to the default and become GUIDANCE_BEAM.
            switch (mode) {
                case "GUIDANCE_BEAM": nextMode = "ACTION_BAR"; break;
                case "ACTION_BAR": nextMode = "ALL"; break;
                case "ALL": nextMode = "VANILLA"; break;
                default: nextMode = "GUIDANCE_BEAM"; break;
            }
            config.set("RecoverySystem.CompassMode", nextMode);
            plugin.saveConfig();
            plugin.reloadConfig();

            try {
                // Uses a higher pitch (1.2) than the on/off toggles.
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
            } catch (Throwable ignored) {}

            recoveryGUI(player);
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * Shows the RecoveryClickAction resolved from the config and lists BOTH, TELEPORT and PATH,
     * with the current one ticked. Which value comes next is decided by RecoveryClickAction.next,
     * not by this class.
     */
    private static void slotClickAction(Gui gui, Player player, DeathPenaltyPlugin plugin, FileConfiguration config, int row, int col) {
        RecoveryClickAction cur = RecoveryClickAction.fromConfig(config);
        ItemStack item = new ItemStack(Material.ENDER_EYE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>Click Action</gold>"));
            List<String> lore = new ArrayList<>();
            lore.add("<aqua>Mode : </aqua><gold>" + cur.name() + "</gold>");
            lore.add("");
            lore.add(getModeLine("BOTH", cur.name(), "Left TP, Right Path"));
            lore.add(getModeLine("TELEPORT", cur.name(), "Teleport only"));
            lore.add(getModeLine("PATH", cur.name(), "Path only"));
            lore.add("");
            lore.add("<yellow>▶ Click to cycle mode</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            // The next action's name is stored as a string under RecoverySystem.ClickAction and
            // saved. The rebuilt menu reads it back through RecoveryClickAction.fromConfig.
            RecoveryClickAction next = RecoveryClickAction.fromConfig(config).next();
            plugin.getConfig().set("RecoverySystem.ClickAction", next.name());
            plugin.saveConfig();

            try {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
            } catch (Throwable ignored) {}

            recoveryGUI(player);
        });
        gui.setItem(row, col, guiItem);
    }

    /**
     * A case-insensitive match marks the active mode with a green tick, and other modes are
     * indented by three spaces to line up with it. For example, targetMode ALL with currentMode
     * "all" gives the green ticked line.
     */
    private static String getModeLine(String targetMode, String currentMode, String desc) {
        if (targetMode.equalsIgnoreCase(currentMode)) {
            return "<green> ✔ " + targetMode + "</green><gray> - " + desc + "</gray>";
        } else {
            return "<dark_gray>   " + targetMode + "</dark_gray><gray> - " + desc + "</gray>";
        }
    }

    /**
     * value is the number read when the menu was built. Clicking passes it as text to InputGUI as
     * the starting value, together with maxRange and the recoveryConfig tag. The setting is not
     * written here.
     */
    private static void slotNumberInput(Gui gui, Player player, String path, String title, int value, String suffix, Material material, int row, int col, int maxRange) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>" + title + "</light_purple>"));
            List<String> lore = new ArrayList<>();
            lore.add("<aqua>Value : </aqua><white>" + value + suffix + "</white>");
            lore.add("<gray>Range : </gray><yellow>0 - " + maxRange + suffix + "</yellow>");
            lore.add("");
            lore.add("<yellow>▶ Click to edit value</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> InputGUI.intInput(player, path, title, String.valueOf(value), maxRange, "recoveryConfig"));
        gui.setItem(row, col, guiItem);
    }

    private static void slotCostInput(Gui gui, Player player, String path, String title, double cost, Material material, int row, int col) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>" + title + "</light_purple>"));
            List<String> lore = new ArrayList<>();
            // Locale.ROOT keeps the decimal point a dot whatever the server locale, so a cost of
            // 50 shows as $50.00.
            lore.add("<aqua>Value : </aqua><yellow>$" + String.format(Locale.ROOT, "%.2f", cost) + "</yellow>");
            lore.add("");
            lore.add("<yellow>▶ Click to edit value</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        // The cost goes to the integer input screen cast to int, which drops the fraction, so
        // 49.99 starts the editor at 49. The upper bound passed is 1000000.
        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> InputGUI.intInput(player, path, title, String.valueOf((int) cost), 1000000, "recoveryConfig"));
        gui.setItem(row, col, guiItem);
    }

    /**
     * Fills row 1 with panes except column 5, which holds the master toggle.
     */
    private static void atas(Gui gui) {
        int[] slots = {1, 2, 3, 4, 6, 7, 8, 9};
        for (int slot : slots) {
            ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = pane.getItemMeta();
            if (meta != null) {
                // A single-space name with an empty lore list gives the pane no visible label when
                // hovered.
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
                pane.setItemMeta(meta);
            }
            gui.setItem(1, slot, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
        }
    }

    /**
     * Fills row 6 columns 1 to 8, leaving column 9 for the back button.
     */
    private static void bawah(Gui gui) {
        int[] slots = {1, 2, 3, 4, 5, 6, 7, 8};
        for (int slot : slots) {
            ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = pane.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
                pane.setItemMeta(meta);
            }
            gui.setItem(6, slot, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
        }
    }

    /**
     * Fills columns 1 and 9 of rows 2 to 5, which no setting slot uses. Each side gets its own
     * freshly built pane item.
     */
    private static void samping(Gui gui) {
        int[] rows = {2, 3, 4, 5};
        for (int r : rows) {
            ItemStack paneLeft = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta metaLeft = paneLeft.getItemMeta();
            if (metaLeft != null) {
                metaLeft.displayName(MessageUtils.parseGui(" "));
                metaLeft.lore(new ArrayList<>());
                paneLeft.setItemMeta(metaLeft);
            }
            gui.setItem(r, 1, ItemBuilder.from(paneLeft).asGuiItem(event -> event.setCancelled(true)));

            ItemStack paneRight = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta metaRight = paneRight.getItemMeta();
            if (metaRight != null) {
                metaRight.displayName(MessageUtils.parseGui(" "));
                metaRight.lore(new ArrayList<>());
                paneRight.setItemMeta(metaRight);
            }
            gui.setItem(r, 9, ItemBuilder.from(paneRight).asGuiItem(event -> event.setCancelled(true)));
        }
    }
}
