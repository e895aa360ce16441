/*
 * Builds and opens the main five-row configuration menu for one player: twelve setting buttons in
 * an inner grid, framed by black glass panes, with a header star, an author book, a language
 * selector and an optional update notice in the border gaps. guiConfig is the single entry point.
 * It runs the whole build inside LanguageUtils.withContext for the player, places each button
 * through its own helper, then the border, then the extra items, and opens the menu last. Every
 * lore line is read from config while the menu is built, so the menu shows a change only after
 * guiConfig runs again. Both the language selector callback and the stability right-click call it
 * again for that reason. A click on a button either opens another menu class, sends a chat
 * message, or starts a database migration.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.Edition;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.config.SettingsGUI;
import com.github.calneria.deathpenalty.misc.ConsoleUpdate;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds only static helpers and no fields. Each call to guiConfig creates new stacks and a new
 * Gui, so nothing is shared between two openings or between two players.
 */
public class ConfigGUI implements Listener {

    /**
     * Rebuilds the whole menu from nothing on every call, which is what lets other code refresh it
     * just by calling this again. The player decides the language of every label through
     * LanguageUtils.getMessage, is shown a preview of their own name and world in the mob settings
     * lore, and is the only viewer the menu is opened for.
     */
    public static void guiConfig(Player player) {

        // All building and the final open happen inside this callback. Every message lookup below
        // therefore runs within the withContext call made for this player, not outside it.
        LanguageUtils.withContext(player, () -> {
        // Compares the dot-separated parts one by one, so "1.5" is newer than "1.4.2"; a null
        // version or an unparsable part gives false and no update button.
        boolean newerVersion = ConsoleUpdate.isNewerVersion(Settings.getConfigString("Version"),
                DeathPenaltyPlugin.getInstance().getDescription().getVersion());

        // The tag is appended to the title after the version, so the title reads "Death Penalty
        // v", then the plugin's version, then Premium in gold or Free in dark gray, all inside
        // blue.
        String editionTag = Edition.isPremium()
                ? "<gold>Premium</gold>"
                : "<dark_gray>Free</dark_gray>";

        // Five rows of nine give 45 slots. Every setItem call in this class addresses them as
        // (row, column) from (1,1) to (5,9).
        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Death Penalty v" + DeathPenaltyPlugin.getInstance().getDescription().getVersion() + " " + editionTag + "</blue>")).rows(5).create();

        // The twelve buttons fill columns 2, 4, 6 and 8 of rows 2 to 4. Only the global settings
        // helper takes its position as arguments; the others hard-code theirs.
        ConfigGUI.buttonGlobalSettings(gui, player, 2, 2);
        ConfigGUI.buttonWorldSettings(gui, player);
        ConfigGUI.buttonPermissionSettings(gui, player);
        ConfigGUI.buttonMobsSettings(gui, player);
        ConfigGUI.buttonDropSettings(gui, player);
        ConfigGUI.buttonPotionsSettings(gui, player);
        ConfigGUI.buttonDropEXPandItem(gui, player);
        ConfigGUI.buttonDatabaseMigration(gui, player);

        // The four premium-system buttons take the rest of the grid: (3,2), (3,4), (3,6) and
        // (4,2). Each of them shows a locked notice instead of values when the edition check
        // fails.
        ConfigGUI.buttonRecoverySystem(gui, player);
        ConfigGUI.buttonInsuranceSystem(gui, player);
        ConfigGUI.buttonCurseSystem(gui, player);
        ConfigGUI.buttonStabilitySystem(gui, player);

        // The border is placed after the buttons but never touches a button slot. bawah does fill
        // (5,9), so the update button has to be placed after it to replace that pane rather than
        // be overwritten by it.
        ConfigGUI.atas(gui);
        ConfigGUI.bawah(gui);
        // kiri and kanan cover columns 1 and 9 of rows 2 to 4, closing the sides between the top
        // and bottom rows.
        ConfigGUI.kiri(gui);
        ConfigGUI.kanan(gui);

        // The update button appears only when the config "Version" is strictly newer than the
        // plugin's, for example 1.5 against 1.4.2. Equal versions show nothing.
        if (newerVersion) {
            ConfigGUI.buttonUpdate(gui, Settings.getConfigString("Version"), DeathPenaltyPlugin.getInstance().getDescription().getVersion());
        }

        // These three go into the border gaps that atas and bawah leave open: the author book at
        // (5,1), the header star at (1,5) and the language selector at (5,5).
        ConfigGUI.buttonAuthor(gui, player);
        ConfigGUI.topicon(gui, player);

        languageSelector(gui, player);

        // Cancels clicks on the menu so no item can be taken out. This matters because most button
        // actions below never cancel the event themselves.
        gui.setDefaultClickAction(event -> event.setCancelled(true));

        // Opening is the last step, so the player first sees the menu with every slot already
        // filled.
        gui.open(player);
        });

    }

    /**
     * Fills the bottom-centre gap that bawah skips. The callback handed to the selector rebuilds
     * and reopens this whole menu for the same player, so the menu can be redrawn with fresh
     * labels after the selector acts.
     */
    private static void languageSelector(Gui gui, Player player) {

        gui.setItem(5,5, LanguageUtils.createLanguageSelectorItem(player, () -> guiConfig(player)));
    }

    /**
     * Places a decorative nether star in the top-centre gap that atas leaves. It has a localized
     * welcome name, empty lore, and a click action that only cancels the event.
     */
    private static void topicon(Gui gui, Player player) {

        ItemStack typeItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = typeItem.getItemMeta();
        // getItemMeta can return null for a stack with no meta, so every helper in this class
        // guards on it before setting the name and lore.
        if (meta != null) {
            String welcome = LanguageUtils.getMessage(player, "ConfigGUI.StarWelcome", "WELCOME");
            meta.displayName(MessageUtils.parseGui("<blue>" + welcome + "</blue>"));
            meta.lore(new ArrayList<>());
        }
        // The meta is edited as a separate object and only takes effect once it is written back
        // here. Without this step the name and the empty lore would not appear on the star.
        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));

        gui.setItem(1, 5, guiItem);
    }

    /**
     * Places the author book at (5,1). Its lore has a fixed author line and a localized click
     * prompt.
     */
    private static void buttonAuthor(Gui gui, Player player) {

        ItemStack typeItem = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<blue>DeathPenalty</blue>"));
            List<String> loreDesc = new ArrayList<>();

            loreDesc.add("<aqua>Author : <white>plugindev</white></aqua>");

            String clickText = LanguageUtils.getMessage(player, "ConfigGUI.DiscordClick", "Click");
            loreDesc.add("<aqua>Discord : <white>" + clickText + "</white></aqua>");

            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }

        typeItem.setItemMeta(meta);

        // The click sends a clickable chat link with hover text to whoever clicked, which is the
        // menu's viewer, and then closes the menu so the link can be clicked in chat.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            String joinMsg = LanguageUtils.getMessage(player, "ConfigGUI.DiscordJoin", "Join discord channel!");
            MessageUtils.sendMessage(event.getWhoClicked(), "<dark_purple><click:open_url:'https://chat.example/invite'><hover:show_text:'<dark_gray>Open discord page!</dark_gray>'>" + joinMsg + "</hover></click></dark_purple>");
            event.getWhoClicked().closeInventory();
        });

        gui.setItem(5, 1, guiItem);
    }

    /**
     * Builds the global settings map button at the given slot; guiConfig uses (2,2). Its lore
     * shows the percent flag, the money lost and minimum, the food and health switch, the update
     * check and the debug flag, with the penalty details nested in between.
     */
    public static void buttonGlobalSettings(Gui gui, Player player, int row, int col) {

        ItemStack typeItem = new ItemStack(Material.FILLED_MAP);

        ItemMeta meta = typeItem.getItemMeta();

        if (meta != null) {
            String title = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.Title", "Global Settings");
            meta.displayName(MessageUtils.parseGui("<gold>" + title + "</gold>"));
            List<String> loreDesc = new ArrayList<>();
            String isPercent = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.IsPercent", "is Percent :");
            String deathMoneyLost = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.DeathMoneyLost", "Death Money Lost :");
            String deathMoneyMin = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.DeathMoneyMin", "Death Money Min :");
            String modifyFoodHealth = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.ModifyFoodHealth", "Modify Food/Health :");

            // The switch-like values come from SettingsGUI.checkSettings with the config key,
            // while the two money lines show the raw integers from Settings.getINT.
            loreDesc.add("<aqua>" + isPercent + " <white>" + SettingsGUI.checkSettings("IsPercent") + "</white></aqua>");
            loreDesc.add("<aqua>" + deathMoneyLost + " <white>" + Settings.getINT("MoneyLost") + "</white></aqua>");
            loreDesc.add("<aqua>" + deathMoneyMin + " <white>" + Settings.getINT("DeathMoneyMin") + "</white></aqua>");
            loreDesc.add("<aqua>" + modifyFoodHealth + " <white>" + SettingsGUI.checkSettings("ModifyFoodandHealth") + "</white></aqua>");
            // The four indented penalty lines appear only when food and health modification is on.
            // Each shows its configured value next to the limit from Settings; for example, a
            // value of 4 with a limit of 20 reads "Health Penalty : 4 (Max: 20)".
            if (Settings.getBoolean("ModifyFoodandHealth")) {
                String healthPen = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.HealthPenalty", "Health Penalty :");
                String foodPen = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.FoodPenalty", "Food Penalty :");
                String satPen = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.Saturation", "Saturation :");
                String debuffDurLabel = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.DebuffDuration", "Debuff Duration :");
                String permanentLabel = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.Permanent", "Permanent");

                loreDesc.add("<light_purple>  └ " + healthPen + " <white>" + Settings.getINT("DeathRemoveHealthBar") + "</white><gray> (Max: " + Settings.getMaxHealthLimit() + ")</gray></light_purple>");
                loreDesc.add("<light_purple>  └ " + foodPen + " <white>" + Settings.getINT("DeathRemoveFoodBar") + "</white><gray> (Max: " + Settings.getMaxFoodLimit() + ")</gray></light_purple>");
                loreDesc.add("<light_purple>  └ " + satPen + " <white>" + Settings.getINT("DeathsetSaturation") + "</white><gray> (Max: " + Settings.getMaxSaturationLimit() + ")</gray></light_purple>");
                int debuffDur = Settings.getINT("DebuffDuration");
                // A positive duration is shown in seconds, so 30 becomes "30s". Zero or any
                // negative value shows the localized Permanent label instead of a number.
                loreDesc.add("<light_purple>  └ " + debuffDurLabel + " <white>" + (debuffDur > 0 ? debuffDur + "s" : permanentLabel) + "</white></light_purple>");
            }
            String checkUpdates = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.CheckUpdates", "Check for updates :");
            String debugLabel = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.Debug", "Debug :");
            String clickGlobal = LanguageUtils.getMessage(player, "ConfigGUI.GlobalSettings.Click", "▶ Click to configure Global Settings");

            loreDesc.add("<aqua>" + checkUpdates + " <white>" + SettingsGUI.checkSettings("CheckUpdate") + "</white></aqua>");
            loreDesc.add("<aqua>" + debugLabel + " <white>" + SettingsGUI.checkSettings("Debug") + "</white></aqua>");
            // An empty lore line separates the values from the yellow click hint. Every settings
            // button below repeats this layout.
            loreDesc.add("");
            loreDesc.add("<yellow>" + clickGlobal + "</yellow>");

            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }

        typeItem.setItemMeta(meta);
        // The click opens the global settings menu for the player captured when this menu was
        // built. That is the same person as the clicker, because this menu is only opened for
        // them.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> GlobalGUI.globalGUI(player));

        gui.setItem(row, col, guiItem);
    }

    /**
     * Puts a black pane with a blank name and empty lore in column 1 of rows 2, 3 and 4. A new
     * stack and GuiItem are built for each slot.
     */
    private static void kiri(Gui gui) {
        int[] rows = {2,3,4};

        for (int row : rows) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = typeItem.getItemMeta();
            if (meta != null) {
                // A single space as the display name keeps the pane's hover title blank instead of
                // showing the item's default name.
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }
            typeItem.setItemMeta(meta);
            // The pane's own action cancels the click as well, on top of the menu-wide default
            // action.
            GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(row, 1, guiItem);
        }
    }

    /**
     * Mirrors kiri on the right side, filling column 9 of rows 2, 3 and 4 with the same blank
     * black panes.
     */
    private static void kanan(Gui gui) {
        int[] rows = {2,3,4};

        for (int row : rows) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = typeItem.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }

            typeItem.setItemMeta(meta);
            GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(row, 9, guiItem);
        }
    }

    /**
     * Fills the top row with blank black panes in every column except 5, which is left for the
     * header star.
     */
    private static void atas(Gui gui) {
        // Column 5 is missing from this list on purpose, since topicon places the star there.
        int[] columns = {1,2,3,4,6,7,8,9};

        for (int column: columns) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = typeItem.getItemMeta();

            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }

            typeItem.setItemMeta(meta);

            GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(1, column, guiItem);
        }
    }

    /**
     * Fills the bottom row with blank panes in columns 2 to 4 and 6 to 9. Column 1 is left for the
     * author book and column 5 for the language selector. The pane at column 9 is replaced when
     * the update button is shown.
     */
    private static void bawah(Gui gui) {
        int[] columns = {2,3,4,6,7,8,9};

        for (int column : columns) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = typeItem.getItemMeta();

            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }

            typeItem.setItemMeta(meta);

            GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(5, column, guiItem);
        }
    }

    /**
     * Places the world settings button at (2,4). Its lore lists every entry of EnabledWorlds under
     * a localized header.
     */
    private static void buttonWorldSettings(Gui gui, Player player) {
        ItemStack typeItem = new ItemStack(Material.CARTOGRAPHY_TABLE);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            String title = LanguageUtils.getMessage(player, "ConfigGUI.WorldSettings.Title", "World Settings");
            meta.displayName(MessageUtils.parseGui("<gold>" + title + "</gold>"));

            List<String> loreDesc = new ArrayList<>();

            // Bukkit's getStringList gives an empty list for a missing key. In that case the lore
            // shows only the header, the blank line and the click hint.
            List<String> worlds = Settings.getConfig().getStringList("EnabledWorlds");
            String enableWorldLabel = LanguageUtils.getMessage(player, "ConfigGUI.WorldSettings.EnableWorld", "Enable World:");
            loreDesc.add("<aqua>" + enableWorldLabel + " </aqua>");

            // Adds one indented green line per world name, in the order the names appear in the
            // config list.
            for (String world : worlds) {
                loreDesc.add("<green>   " + world + "</green>");
            }
            loreDesc.add("");
            String clickWorld = LanguageUtils.getMessage(player, "ConfigGUI.WorldSettings.Click", "▶ Click to configure World Settings");
            loreDesc.add("<yellow>" + clickWorld + "</yellow>");

            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }
        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> WorldGUI.getWorldGUI(player));
        gui.setItem(2, 4, guiItem);
    }

    /**
     * Places the permission group button at (2,6). It has a single status line taken from
     * checkSettings on UserPerPermission.
     */
    private static void buttonPermissionSettings(Gui gui, Player player) {
        ItemStack typeItem = new ItemStack(Material.CHEST);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            String title = LanguageUtils.getMessage(player, "ConfigGUI.PermissionSettings.Title", "Permission Group Settings");
            meta.displayName(MessageUtils.parseGui("<gold>" + title + "</gold>"));

            List<String> loreDesc = new ArrayList<>();
            String statusLabel = LanguageUtils.getMessage(player, "ConfigGUI.PermissionSettings.Status", "Status :");
            loreDesc.add("<aqua>" + statusLabel + " <white>" + SettingsGUI.checkSettings("UserPerPermission") + "</white></aqua>");
            loreDesc.add("");
            String clickPerm = LanguageUtils.getMessage(player, "ConfigGUI.PermissionSettings.Click", "▶ Click to configure Permission Groups");
            loreDesc.add("<yellow>" + clickPerm + "</yellow>");
            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }

        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> PermissionGUI.getPermGui(player));
        gui.setItem(2, 6, guiItem);
    }

    /**
     * Places the mob spawn button at (2,8). The status line always appears. The details appear
     * only when SpawnMobs.Enable is true, and the name preview and max health lines each need
     * their own switch as well.
     */
    private static void buttonMobsSettings(Gui gui, Player player) {

        ItemStack typeItem = new ItemStack(Material.ZOMBIE_HEAD);

        ItemMeta meta = typeItem.getItemMeta();

        if (meta != null) {
            String title = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.Title", "Mobs Spawn Settings");
            meta.displayName(MessageUtils.parseGui("<gold>" + title + "</gold>"));

            List<String> loreDesc = new ArrayList<>();
            String statusLabel = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.Status", "Status :");
            loreDesc.add("<aqua>" + statusLabel + " <white>" + SettingsGUI.checkSettings("SpawnMobs.Enable") + "</white></aqua>");

            if (Settings.getBoolean("SpawnMobs.Enable")) {
                String mobTypeLabel = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.MobType", "Mob Type :");
                String withHelmet = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.WithHelmet", "With helmet :");
                String disableMobDrop = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.DisableMobDrop", "Disable mob drop :");
                String mobsName = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.MobsName", "Mobs Name :");

                loreDesc.add("<aqua>" + mobTypeLabel + " <white>" + Settings.getConfigString("SpawnMobs.MobType") + "</white></aqua>");
                loreDesc.add("<aqua>" + withHelmet + " <white>" + SettingsGUI.checkSettings("SpawnMobs.WithHelmet") + "</white></aqua>");
                // Unlike the neighbouring lines, this one prints the raw boolean from
                // Settings.getBoolean, so it reads true or false rather than the checkSettings
                // text.
                loreDesc.add("<aqua>" + disableMobDrop + " <white>" + Settings.getBoolean("SpawnMobs.DisableMobsDrop") + "</white></aqua>");
                loreDesc.add("<aqua>" + mobsName + " <white>" + SettingsGUI.checkSettings("SpawnMobs.WithName.Enable") + "</white></aqua>");

                if (Settings.getBoolean("SpawnMobs.WithName.Enable")) {
                    String exampleName = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.ExampleName", "Example Mobs name :");
                    loreDesc.add("<light_purple>" + exampleName + " </light_purple>");

                    String rawPrefix = Settings.getConfigString("SpawnMobs.WithName.PrefixName");
                    // A null or whitespace-only prefix falls back to a built-in template, so the
                    // preview line is never empty.
                    if (rawPrefix == null || rawPrefix.trim().isEmpty()) {
                        rawPrefix = "<red>☠ <gray>Ghost of <white>%player%";
                    }
                    String mobType = Settings.getConfigString("SpawnMobs.MobType");
                    // With no configured mob type, the %mob% placeholder is filled with Zombie.
                    if (mobType == null) mobType = "Zombie";

                    // Placeholders are filled with sample values: the viewer's own name and
                    // current world, a fixed killer name, and the mob type. For example, the
                    // fallback template and a viewer named Sam give a red skull, gray "Ghost of"
                    // and Sam in white.
                    String preview = rawPrefix
                            .replace("%player%", player.getName())
                            .replace("%killer%", "Alex")
                            .replace("%world%", player.getWorld().getName())
                            .replace("%mob%", mobType);

                    // The preview is indented by two spaces and not wrapped in a colour, so only
                    // the tags inside the template colour it.
                    loreDesc.add("  " + preview);
                    loreDesc.add("");
                }

                String customHealth = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.CustomHealth", "Custom Health :");
                loreDesc.add("<aqua>" + customHealth + " <white>" + SettingsGUI.checkSettings("SpawnMobs.CustomMobsHealth.Enable") + "</white></aqua>");

                // The max health line appears only when custom mob health is on, and it shows the
                // integer from SpawnMobs.CustomMobsHealth.MaxHealth.
                if (Settings.getBoolean("SpawnMobs.CustomMobsHealth.Enable")) {
                    String maxHealth = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.MaxHealth", "Max Health :");
                    loreDesc.add("<light_purple>" + maxHealth + " <white>" + Settings.getINT("SpawnMobs.CustomMobsHealth.MaxHealth") + "</white></light_purple>");
                }

            }
            loreDesc.add("");
            String clickMobs = LanguageUtils.getMessage(player, "ConfigGUI.MobsSettings.Click", "▶ Click to configure Mobs Settings");
            loreDesc.add("<yellow>" + clickMobs + "</yellow>");
            
            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }

        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> MobsGUI.mobConfig(player));
        gui.setItem(2, 8, guiItem);
    }

    /**
     * Places the respawn potion button at (4,8). When ApplyPotionOnRespawn is true, the lore has
     * one line for each configured effect.
     */
    private static void buttonPotionsSettings(Gui gui, Player player) {

        ItemStack typeItem = new ItemStack(Material.POTION);

        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            String title = LanguageUtils.getMessage(player, "ConfigGUI.Potions.Title", "Add Potion On Respawn");
            meta.displayName(MessageUtils.parseGui("<gold>" + title + "</gold>"));
            List<String> loreDesc = new ArrayList<>();
            String statusLabel = LanguageUtils.getMessage(player, "ConfigGUI.Potions.Status", "Status :");
            loreDesc.add("<aqua>" + statusLabel + " <green>" + SettingsGUI.checkSettings("ApplyPotionOnRespawn") + "</green></aqua>");

            if (Settings.getBoolean("ApplyPotionOnRespawn")) {
                String effectLabel = LanguageUtils.getMessage(player, "ConfigGUI.Potions.Effect", "Effect :");
                String durLabel = LanguageUtils.getMessage(player, "ConfigGUI.Potions.Dur", "dur :");
                String lvLabel = LanguageUtils.getMessage(player, "ConfigGUI.Potions.Lv", "lv :");

                // Only the top-level keys under RespawnPotionEffect are read, each giving one line
                // with its Duration and Amplifier. requireNonNull throws a NullPointerException
                // during the build if the section is missing, so the section must exist whenever
                // ApplyPotionOnRespawn is true.
                for (String potion : Objects.requireNonNull(Settings.getConfig().getConfigurationSection("RespawnPotionEffect")).getKeys(false)) {
                    int duration = Settings.getINT("RespawnPotionEffect." + potion + ".Duration");
                    int amplifier = Settings.getINT("RespawnPotionEffect." + potion + ".Amplifier");

                    loreDesc.add("<gold>" + effectLabel + " <light_purple>" + potion + "</light_purple> " + durLabel + " <light_purple>" + duration + "</light_purple> " + lvLabel + " <light_purple>" + amplifier + "</light_purple></gold>");
                }
            }

            // Hides the potion's additional tooltip, so only the custom name and lore show on
            // hover.
            meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            loreDesc.add("");
            String clickPotion = LanguageUtils.getMessage(player, "ConfigGUI.Potions.Click", "▶ Click to configure Potions");
            loreDesc.add("<yellow>" + clickPotion + "</yellow>");
            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }
        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> PotionGUI.potionConfig(player));
        gui.setItem( 4, 8, guiItem);
    }

    /**
     * Places the money drop button at (4,4). The item type, drop percent and custom model data
     * lines appear only when DropMoney.Enable is true.
     */
    private static void buttonDropSettings(Gui gui, Player player) {

        ItemStack typeItem = new ItemStack(Material.EMERALD);

        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            String title = LanguageUtils.getMessage(player, "ConfigGUI.MoneyDrop.Title", "Money Drop Settings");
            meta.displayName(MessageUtils.parseGui("<gold>" + title + "</gold>"));
        
            List<String> loreDesc = new ArrayList<>();

            String statusLabel = LanguageUtils.getMessage(player, "ConfigGUI.MoneyDrop.Status", "Status :");
            loreDesc.add("<aqua>" + statusLabel + " <green>" + SettingsGUI.checkSettings("DropMoney.Enable") + "</green></aqua>");

            if (Settings.getBoolean("DropMoney.Enable")) {
                String typeLabel = LanguageUtils.getMessage(player, "ConfigGUI.MoneyDrop.Type", "Type :");
                String moneyDropLabel = LanguageUtils.getMessage(player, "ConfigGUI.MoneyDrop.MoneyDrop", "Money Drop :");
                String onGround = LanguageUtils.getMessage(player, "ConfigGUI.MoneyDrop.OnGround", "% on Ground");
                String customData = LanguageUtils.getMessage(player, "ConfigGUI.MoneyDrop.CustomModelData", "Custom Model Data :");

                loreDesc.add("<aqua>" + typeLabel + " <yellow>" + Settings.getConfigString("DropMoney.Item") + "</yellow></aqua>");
                // The localized suffix is appended straight after the number, so 25 with the
                // default text reads "25% on Ground".
                loreDesc.add("<aqua>" + moneyDropLabel + " <white>" + Settings.getINT("DropMoney.Percent") + onGround + "</white></aqua>");
                loreDesc.add("<aqua>" + customData + " <white>" + Settings.getINT("DropMoney.CustomModelData") + "</white></aqua>");
            }
            loreDesc.add("");
            String clickMoney = LanguageUtils.getMessage(player, "ConfigGUI.MoneyDrop.Click", "▶ Click to configure Money Drop");
            loreDesc.add("<yellow>" + clickMoney + "</yellow>");

            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }

        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> DropGUI.itemDropGUI(player));
        gui.setItem(4, 4, guiItem);
    }

    /**
     * Places the EXP and inventory drop button at (4,6). Two status lines each expand into
     * indented detail lines when their own switch is on.
     */
    private static void buttonDropEXPandItem(Gui gui, Player player) {

        ItemStack typeItem = new ItemStack(Material.SHIELD);

        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            String title = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.Title", "EXP & Inventory Drop Settings");
            meta.displayName(MessageUtils.parseGui("<gold>" + title + "</gold>"));

            List<String> loreDesc = new ArrayList<>();
            String statusExp = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.StatusExp", "Status EXP LV Drop :");
            String enableStr = LanguageUtils.getMessage(player, "EnableMsgString", "Enable");
            String disableStr = LanguageUtils.getMessage(player, "DisableMsgString", "Disable");

            // These status texts come from the shared EnableMsgString and DisableMsgString
            // messages rather than from checkSettings. The green or red tag opened here is left to
            // the closing aqua tag to end.
            loreDesc.add("<aqua>" + statusExp + " " + (Settings.getBoolean("EXPDropModifier.Enable")
                    ? "<green>" + enableStr
                    : "<red>" + disableStr) + "</aqua>");

            if (Settings.getBoolean("EXPDropModifier.Enable")) {
                String expPercent = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.ExpDropPercent", "EXP Drop % :");
                // The percent sign is appended to the integer, so a value of 50 shows as "50%".
                loreDesc.add("<light_purple>  └ " + expPercent + " <white>" + Settings.getINT("EXPDropModifier.EXPDropPercent") + "%</white></light_purple>");
            }

            String randomInv = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.RandomInvDrop", "Random INV Drop :");
            loreDesc.add("<aqua>" + randomInv + "    : " + (Settings.getBoolean("RandomRemoveItem.Enable")
                    ? "<green>" + enableStr
                    : "<red>" + disableStr) + "</aqua>");

            if (Settings.getBoolean("RandomRemoveItem.Enable")) {
                String removeSlot = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.RemoveSlot", "Remove Slot :");
                String slotsUnit = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.SlotsUnit", "Slots");
                String stackRemove = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.StackRemove", "Stack Remove :");
                String itemsUnit = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.ItemsUnit", "Items");
                String keepInvMode = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.KeepInvMode", "KeepInv Mode :");

                // Slot and stack counts are shown with their localized unit words. The
                // keep-inventory mode on the next line is the raw config string.
                loreDesc.add("<light_purple>  └ " + removeSlot + " <white>" + Settings.getINT("RandomRemoveItem.RemoveSlot") + " " + slotsUnit + "</white></light_purple>");
                loreDesc.add("<light_purple>  └ " + stackRemove + " <white>" + Settings.getINT("RandomRemoveItem.StackItemRemove") + " " + itemsUnit + "</white></light_purple>");
                loreDesc.add("<light_purple>  └ " + keepInvMode + " <white>" + Settings.getConfigString("RandomRemoveItem.OnKeepInventoryTrue") + "</white></light_purple>");

            }
            loreDesc.add("");
            String clickExp = LanguageUtils.getMessage(player, "ConfigGUI.ExpInv.Click", "▶ Click to configure EXP & INV Drop");
            loreDesc.add("<yellow>" + clickExp + "</yellow>");

            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }

        typeItem.setItemMeta(meta);

        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> ExpInvGUI.expInvGUI(player));
        gui.setItem(4, 6, guiItem);
    }

    /**
     * spigotVersion is the raw config "Version" string and currentVersion the plugin's own version
     * string. Both are shown as they are, not as the numeric parts used for the comparison.
     * The item sits at (5,9), in place of the border pane there.
     */
    private static void buttonUpdate(Gui gui, String spigotVersion, String currentVersion) {

        // Uses a nether star like the header, but the enchantment glint added below tells the two
        // apart.
        ItemStack typeItem = new ItemStack(Material.NETHER_STAR);

        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>Update Available</gold>"));

            List<String> loreDesc = new ArrayList<>();
            loreDesc.add("<aqua>New version: <white>" + spigotVersion + "</white></aqua>");
            loreDesc.add("<aqua>Current version: <white>" + currentVersion + "</white></aqua>");

            meta.lore(MessageUtils.parseGuiList(loreDesc));

            // These flags hide the unbreakable and enchantment lines, so the enchantment added
            // below shows only as a glint and not as tooltip text.
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        typeItem.setItemMeta(meta);
        // Added after setItemMeta because the meta being edited above does not have this
        // enchantment. Writing that meta back after adding it would drop the glint.
        typeItem.addUnsafeEnchantment(Enchantment.UNBREAKING, 1);

        // The click sends a clickable download link to the clicker and closes the menu so the link
        // can be used in chat.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            MessageUtils.sendMessage(event.getWhoClicked(), "<aqua><click:open_url:'https://www.spigotmc.org/resources/94788/'><hover:show_text:'<dark_gray>Open download page!</dark_gray>'>Download new version Death Penalty plugin here!</hover></click></aqua>");
            event.getWhoClicked().closeInventory();
        });
        // This replaces the bottom-right border pane. That only works because guiConfig calls
        // bawah first.
        gui.setItem(5, 9, guiItem);
    }

    /**
     * Places the SQLite-to-MySQL migration button at (3,8). It shows the active storage type and
     * the MySQL target read straight from the plugin config.
     */
    private static void buttonDatabaseMigration(Gui gui, Player player) {
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        ItemStack typeItem = new ItemStack(Material.HOPPER);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            String title = LanguageUtils.getMessage(player, "ConfigGUI.Migration.Title", "Convert SQLite to MySQL");
            meta.displayName(MessageUtils.parseGui("<gold>" + title + "</gold>"));

            List<String> loreDesc = new ArrayList<>();
            String desc1 = LanguageUtils.getMessage(player, "ConfigGUI.Migration.Desc1", "Migrate all data from local SQLite");
            String desc2 = LanguageUtils.getMessage(player, "ConfigGUI.Migration.Desc2", "(database.db) to MySQL.");
            loreDesc.add("<gray>" + desc1 + "</gray>");
            loreDesc.add("<gray>" + desc2 + "</gray>");
            loreDesc.add("");

            // When the keys are absent, the getString defaults give SQLite for the type, localhost
            // for the host and deathpenalty for the database name.
            String currentType = plugin.getConfig().getString("Database.Type", "SQLite");
            String activeStorage = LanguageUtils.getMessage(player, "ConfigGUI.Migration.ActiveStorage", "Active Storage:");
            String targetHost = LanguageUtils.getMessage(player, "ConfigGUI.Migration.TargetHost", "Target Host:");
            String targetDb = LanguageUtils.getMessage(player, "ConfigGUI.Migration.TargetDatabase", "Target Database:");

            loreDesc.add("<aqua>" + activeStorage + " <white>" + currentType + "</white></aqua>");
            loreDesc.add("<aqua>" + targetHost + " <white>" + plugin.getConfig().getString("Database.MySQL.Host", "localhost") + "</white></aqua>");
            loreDesc.add("<aqua>" + targetDb + " <white>" + plugin.getConfig().getString("Database.MySQL.Database", "deathpenalty") + "</white></aqua>");
            loreDesc.add("");

            // The last lore line depends on whether DatabaseMigrator reports a migration in
            // progress at build time. The line stays as it is until the menu is rebuilt.
            if (com.github.calneria.deathpenalty.database.DatabaseMigrator.isMigrating()) {
                String inProg = LanguageUtils.getMessage(player, "ConfigGUI.Migration.InProgress", "⚠ Migration is currently in progress...");
                loreDesc.add("<red>" + inProg + "</red>");
            } else {
                String clickMigrate = LanguageUtils.getMessage(player, "ConfigGUI.Migration.Click", "▶ Click to start migration now!");
                loreDesc.add("<yellow>" + clickMigrate + "</yellow>");
            }

            meta.lore(MessageUtils.parseGuiList(loreDesc));
            // Here setItemMeta sits inside the null check, as it does in the four premium-system
            // buttons. With a null meta, the stack goes in unchanged.
            typeItem.setItemMeta(meta);
        }

        // The click closes the menu first and then hands the player to the migrator. This action
        // does not check isMigrating itself.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            player.closeInventory();
            com.github.calneria.deathpenalty.database.DatabaseMigrator.migrateSQLiteToMySQL(player);
        });

        gui.setItem(3, 8, guiItem);
    }

    /**
     * Places the recovery button at (3,2). It shows live recovery settings in the premium edition
     * and a locked notice otherwise, with the click action chosen the same way.
     */
    private static void buttonRecoverySystem(Gui gui, Player player) {
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        boolean isPremium = com.github.calneria.deathpenalty.Edition.isPremium();

        Material material;
        // RECOVERY_COMPASS is looked up by name. valueOf throws IllegalArgumentException when the
        // server's Material enum has no such constant, and the plain compass is used then. The
        // free edition always gets the plain compass.
        if (isPremium) {
            try {
                material = Material.valueOf("RECOVERY_COMPASS");
            } catch (IllegalArgumentException ex) {
                material = Material.COMPASS;
            }
        } else {
            material = Material.COMPASS;
        }

        ItemStack typeItem = new ItemStack(material);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            List<String> loreDesc = new ArrayList<>();
            String recTitle = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.Title", "Recovery System");
            String desc1 = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.Desc1", "Allow players to teleport back to their death");
            String desc2 = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.Desc2", "location with /dp back & Recovery Compass.");

            if (isPremium) {
                meta.displayName(MessageUtils.parseGui("<gold>" + recTitle + "</gold>"));
                loreDesc.add("<gray>" + desc1 + "</gray>");
                loreDesc.add("<gray>" + desc2 + "</gray>");
                loreDesc.add("");

                // Each value has a getter default for a missing key: status and compass on, warmup
                // 3, cooldown 60 and timeout 300 seconds, a cost of 50.0, and mode GUIDANCE_BEAM.
                boolean enabled = plugin.getConfig().getBoolean("RecoverySystem.Enable", true);
                boolean giveCompass = plugin.getConfig().getBoolean("RecoverySystem.GiveCompassOnRespawn", true);
                int warmup = plugin.getConfig().getInt("RecoverySystem.WarmupSeconds", 3);
                int cooldown = plugin.getConfig().getInt("RecoverySystem.CooldownSeconds", 60);
                int timeout = plugin.getConfig().getInt("RecoverySystem.TimeoutSeconds", 300);
                double cost = plugin.getConfig().getDouble("RecoverySystem.Cost", 50.0);
                // Uppercasing with Locale.ROOT shows, for example, guidance_beam as GUIDANCE_BEAM
                // no matter what the server's default locale is.
                String compassMode = plugin.getConfig().getString("RecoverySystem.CompassMode", "GUIDANCE_BEAM").toUpperCase(Locale.ROOT);

                String enableStr = LanguageUtils.getMessage(player, "EnableMsgString", "Enable");
                String disableStr = LanguageUtils.getMessage(player, "DisableMsgString", "Disable");

                String statusLabel = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.Status", "Status :");
                String compassRespawn = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.CompassRespawn", "Compass on Respawn :");
                String compassModeLabel = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.CompassMode", "Compass Mode :");
                String warmupLabel = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.Warmup", "Warmup :");
                String cooldownLabel = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.Cooldown", "Cooldown :");
                String timeoutLabel = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.Timeout", "Timeout :");
                String teleportCostLabel = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.TeleportCost", "Teleport Cost :");
                String clickRec = LanguageUtils.getMessage(player, "ConfigGUI.Recovery.Click", "▶ Click to configure Recovery System");

                loreDesc.add("<aqua>" + statusLabel + " " + (enabled ? "<green>" + enableStr : "<red>" + disableStr) + "</aqua>");
                loreDesc.add("<aqua>" + compassRespawn + " " + (giveCompass ? "<green>" + enableStr : "<red>" + disableStr) + "</aqua>");
                loreDesc.add("<aqua>" + compassModeLabel + " <gold>" + compassMode + "</gold></aqua>");
                loreDesc.add("<aqua>" + warmupLabel + " <white>" + warmup + "s</white></aqua>");
                loreDesc.add("<aqua>" + cooldownLabel + " <white>" + cooldown + "s</white></aqua>");
                loreDesc.add("<aqua>" + timeoutLabel + " <white>" + timeout + "s</white></aqua>");
                // Formatting with Locale.ROOT keeps a dot as the decimal separator and two decimal
                // places, so 50.0 shows as $50.00 and 7.5 as $7.50.
                loreDesc.add("<aqua>" + teleportCostLabel + " <yellow>$" + String.format(Locale.ROOT, "%.2f", cost) + "</yellow></aqua>");
                loreDesc.add("");
                loreDesc.add("<yellow>" + clickRec + "</yellow>");
            } else {
                // The free branch keeps the same title and descriptions in gray with a red lock
                // tag appended. It replaces all values with a locked notice and a prompt to view
                // the premium details.
                String freeTag = LanguageUtils.getMessage(player, "ConfigGUI.FreeTag", "[🔒 FREE VERSION]");
                meta.displayName(MessageUtils.parseGui("<gray>" + recTitle + " </gray><red>" + freeTag + "</red>"));
                loreDesc.add("<gray>" + desc1 + "</gray>");
                loreDesc.add("<gray>" + desc2 + "</gray>");
                loreDesc.add("");

                String locked = LanguageUtils.getMessage(player, "ConfigGUI.LockedInFree", "✖ Feature locked in Community / Free Edition.");
                String upgrade = LanguageUtils.getMessage(player, "ConfigGUI.UpgradeToUnlock", "Upgrade to DeathPenalty Premium to unlock!");
                String details = LanguageUtils.getMessage(player, "ConfigGUI.PremiumDetails", "▶ Click to view Premium details!");

                loreDesc.add("<red>" + locked + "</red>");
                loreDesc.add("<gray>" + upgrade + "</gray>");
                loreDesc.add("");
                loreDesc.add("<yellow>" + details + "</yellow>");
            }

            meta.lore(MessageUtils.parseGuiList(loreDesc));
            typeItem.setItemMeta(meta);
        }

        // isPremium was captured when the button was built, so the click follows the same branch
        // as the lore. In the free edition the click closes the menu, sends a clickable premium
        // notice and plays the villager refusal sound at the player's location.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(s -> {
            if (isPremium) {
                RecoveryGUI.recoveryGUI(player);
            } else {
                player.closeInventory();
                MessageUtils.sendMessage(player, "<gold>[DeathPenalty] <red>★ Recovery System is exclusive to <gold>DeathPenalty Premium</gold>! <yellow><underlined><click:open_url:'https://premium.example/'><hover:show_text:'<gray>Open Premium Website</gray>'>here</hover></click></underlined></yellow></red></gold>");
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        });

        gui.setItem(3, 2, guiItem);
    }

    /**
     * Places the insurance button at (3,4). Its values come from the separate insurance config
     * rather than the main config.
     */
    private static void buttonInsuranceSystem(Gui gui, Player player) {
        var plugin = com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
        boolean isPremium = com.github.calneria.deathpenalty.Edition.isPremium();

        ItemStack typeItem = new ItemStack(org.bukkit.Material.ENCHANTED_BOOK);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>();
            String insTitle = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.Title", "Insurance Config Item");
            String desc1 = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.Desc1", "Economy Money Sink & Asset Protection.");
            String desc2 = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.Desc2", "Customize scrolls, books, rates & coverage.");

            if (isPremium) {
                meta.displayName(MessageUtils.parseGui("<gold>" + insTitle + "</gold>"));
                lore.add("<gray>" + desc1 + "</gray>");
                lore.add("<gray>" + desc2 + "</gray>");
                lore.add("");

                boolean enabled = plugin.getInsuranceConfig().getBoolean("Enable", true);
                double cost = plugin.getInsuranceConfig().getDouble("CostPerClaim", 150.0);
                int maxClaims = plugin.getInsuranceConfig().getInt("MaxClaimsPerPlayer", 10);
                // Counts only the top-level keys under Items, so three item entries give "3
                // item(s)". It gives 0 when Items is missing or is not a section.
                int itemsCount = plugin.getInsuranceConfig().isConfigurationSection("Items") ? plugin.getInsuranceConfig().getConfigurationSection("Items").getKeys(false).size() : 0;

                String enableStr = LanguageUtils.getMessage(player, "EnableMsgString", "Enable");
                String disableStr = LanguageUtils.getMessage(player, "DisableMsgString", "Disable");
                String unlimitedStr = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.Unlimited", "Unlimited");
                String itemUnit = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.ItemUnit", "item(s)");

                String statusLabel = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.Status", "Status         :");
                String costLabel = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.CostPerClaim", "Cost/Claim     :");
                String maxClaimsLabel = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.MaxClaims", "Max Claims     :");
                String dynamicItemsLabel = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.DynamicItems", "Dynamic Items  :");
                String clickIns = LanguageUtils.getMessage(player, "ConfigGUI.Insurance.Click", "▶ Click to open Insurance Config Item");

                lore.add("<aqua>" + statusLabel + " " + (enabled ? "<green>" + enableStr : "<red>" + disableStr) + "</aqua>");
                // The cost is joined as a plain double without formatting, so 150.0 shows as
                // "$150.0". The recovery and curse buttons format their costs to two decimals
                // instead.
                lore.add("<aqua>" + costLabel + " <gold>$" + cost + "</gold></aqua>");
                // A limit of 0 shows the localized Unlimited text; any other value is shown as the
                // number.
                lore.add("<aqua>" + maxClaimsLabel + " <yellow>" + (maxClaims == 0 ? unlimitedStr : maxClaims) + "</yellow></aqua>");
                lore.add("<aqua>" + dynamicItemsLabel + " <yellow>" + itemsCount + " " + itemUnit + "</yellow></aqua>");
                lore.add("");
                lore.add("<yellow>" + clickIns + "</yellow>");
            } else {
                String freeTag = LanguageUtils.getMessage(player, "ConfigGUI.FreeTag", "[🔒 FREE VERSION]");
                meta.displayName(MessageUtils.parseGui("<gray>" + insTitle + " </gray><red>" + freeTag + "</red>"));
                lore.add("<gray>" + desc1 + "</gray>");
                lore.add("<gray>" + desc2 + "</gray>");
                lore.add("");

                String locked = LanguageUtils.getMessage(player, "ConfigGUI.LockedInFree", "✖ Feature locked in Community / Free Edition.");
                String upgrade = LanguageUtils.getMessage(player, "ConfigGUI.UpgradeToUnlock", "Upgrade to DeathPenalty Premium to unlock!");
                String details = LanguageUtils.getMessage(player, "ConfigGUI.PremiumDetails", "▶ Click to view Premium details!");

                lore.add("<red>" + locked + "</red>");
                lore.add("<gray>" + upgrade + "</gray>");
                lore.add("");
                lore.add("<yellow>" + details + "</yellow>");
            }

            meta.lore(MessageUtils.parseGuiList(lore));
            typeItem.setItemMeta(meta);
        }

        // As with recovery, the premium branch opens the insurance item menu, and the free branch
        // closes the menu, sends the notice and plays the refusal sound.
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            if (isPremium) {
                InsuranceConfigItemGUI.open(player);
            } else {
                player.closeInventory();
                MessageUtils.sendMessage(player, "<gold>[DeathPenalty] <red>★ Death Insurance System is exclusive to <gold>DeathPenalty Premium</gold>! <yellow><underlined><click:open_url:'https://premium.example/'><hover:show_text:'<gray>Open Premium Website</gray>'>here</hover></click></underlined></yellow></red></gold>");
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        });

        gui.setItem(3, 4, guiItem);
    }

    /**
     * Places the death curse button at (3,6). Its values come from the curse config.
     */
    private static void buttonCurseSystem(Gui gui, Player player) {
        var plugin = com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
        boolean isPremium = com.github.calneria.deathpenalty.Edition.isPremium();

        org.bukkit.Material mat;
        // The icon is chosen the same way in both editions: wither rose when the server's Material
        // enum has it, otherwise rotten flesh.
        try {
            mat = org.bukkit.Material.valueOf("WITHER_ROSE");
        } catch (IllegalArgumentException ex) {
            mat = org.bukkit.Material.ROTTEN_FLESH;
        }

        ItemStack typeItem = new ItemStack(mat);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>();
            String curseTitle = LanguageUtils.getMessage(player, "ConfigGUI.Curse.Title", "Death Curse System");
            String desc1 = LanguageUtils.getMessage(player, "ConfigGUI.Curse.Desc1", "Penalizes resurrection based on cause of death.");
            String desc2 = LanguageUtils.getMessage(player, "ConfigGUI.Curse.Desc2", "Soul Stability ready with dynamic scaling.");

            if (isPremium) {
                meta.displayName(MessageUtils.parseGui("<gold>" + curseTitle + "</gold>"));
                lore.add("<gray>" + desc1 + "</gray>");
                lore.add("<gray>" + desc2 + "</gray>");
                lore.add("");

                // The defaults for missing keys are: enabled, soul stability integration on, milk
                // cleansing off, a cleanse cost of 100.0, and a maximum level of 3.
                boolean enabled = plugin.getCurseConfig().getBoolean("Enable", true);
                boolean soulInteg = plugin.getCurseConfig().getBoolean("SoulStabilityIntegration", true);
                boolean milkAllowed = plugin.getCurseConfig().getBoolean("AllowCleanseWithMilk", false);
                double defaultCost = plugin.getCurseConfig().getDouble("DefaultCleanseCost", 100.0);
                int maxLevel = plugin.getCurseConfig().getInt("MaxCurseLevel", 3);

                String enableStr = LanguageUtils.getMessage(player, "EnableMsgString", "Enable");
                String disableStr = LanguageUtils.getMessage(player, "DisableMsgString", "Disable");
                String allowedStr = LanguageUtils.getMessage(player, "ConfigGUI.Curse.Allowed", "Allowed");
                String blockedStr = LanguageUtils.getMessage(player, "ConfigGUI.Curse.Blocked", "Blocked");
                String tierStr = LanguageUtils.getMessage(player, "ConfigGUI.Curse.Tier", "Tier");

                String statusLabel = LanguageUtils.getMessage(player, "ConfigGUI.Curse.Status", "Status         :");
                String soulIntegLabel = LanguageUtils.getMessage(player, "ConfigGUI.Curse.SoulStability", "Soul Stability :");
                String milkLabel = LanguageUtils.getMessage(player, "ConfigGUI.Curse.MilkCleanse", "Milk Cleanse   :");
                String costLabel = LanguageUtils.getMessage(player, "ConfigGUI.Curse.CleanseCost", "Cleanse Cost   :");
                String maxLvlLabel = LanguageUtils.getMessage(player, "ConfigGUI.Curse.MaxCurseLvl", "Max Curse Lvl  :");
                String clickCurse = LanguageUtils.getMessage(player, "ConfigGUI.Curse.Click", "▶ Click to configure Death Curse");

                lore.add("<aqua>" + statusLabel + " " + (enabled ? "<green>" + enableStr : "<red>" + disableStr) + "</aqua>");
                lore.add("<aqua>" + soulIntegLabel + " " + (soulInteg ? "<green>" + enableStr : "<red>" + disableStr) + "</aqua>");
                // Milk cleansing uses its own Allowed and Blocked words, coloured yellow and red,
                // instead of the shared Enable and Disable text.
                lore.add("<aqua>" + milkLabel + " " + (milkAllowed ? "<yellow>" + allowedStr : "<red>" + blockedStr) + "</aqua>");
                lore.add("<aqua>" + costLabel + " <gold>$" + String.format(Locale.ROOT, "%.2f", defaultCost) + "</gold></aqua>");
                // The tier word comes before the number, so the default maximum reads "Tier 3".
                lore.add("<aqua>" + maxLvlLabel + " <yellow>" + tierStr + " " + maxLevel + "</yellow></aqua>");
                lore.add("");
                lore.add("<yellow>" + clickCurse + "</yellow>");
            } else {
                String freeTag = LanguageUtils.getMessage(player, "ConfigGUI.FreeTag", "[🔒 FREE VERSION]");
                meta.displayName(MessageUtils.parseGui("<gray>" + curseTitle + " </gray><red>" + freeTag + "</red>"));
                lore.add("<gray>" + desc1 + "</gray>");
                lore.add("<gray>" + desc2 + "</gray>");
                lore.add("");

                String locked = LanguageUtils.getMessage(player, "ConfigGUI.LockedInFree", "✖ Feature locked in Community / Free Edition.");
                String upgrade = LanguageUtils.getMessage(player, "ConfigGUI.UpgradeToUnlock", "Upgrade to DeathPenalty Premium to unlock!");
                String details = LanguageUtils.getMessage(player, "ConfigGUI.PremiumDetails", "▶ Click to view Premium details!");

                lore.add("<red>" + locked + "</red>");
                lore.add("<gray>" + upgrade + "</gray>");
                lore.add("");
                lore.add("<yellow>" + details + "</yellow>");
            }

            meta.lore(MessageUtils.parseGuiList(lore));
            typeItem.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            if (isPremium) {
                CurseGUI.open(player);
            } else {
                player.closeInventory();
                MessageUtils.sendMessage(player, "<gold>[DeathPenalty] <red>★ Death Curse System is exclusive to <gold>DeathPenalty Premium</gold>! <yellow><underlined><click:open_url:'https://premium.example/'><hover:show_text:'<gray>Open Premium Website</gray>'>here</hover></click></underlined></yellow></red></gold>");
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        });

        gui.setItem(3, 6, guiItem);
    }

    /**
     * Places the soul stability button at (4,2). In the premium edition it is the only button
     * where right-click and other clicks do different things.
     */
    private static void buttonStabilitySystem(Gui gui, Player player) {
        var plugin = com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
        boolean isPremium = com.github.calneria.deathpenalty.Edition.isPremium();

        ItemStack typeItem = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = typeItem.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>();
            String stabTitle = LanguageUtils.getMessage(player, "ConfigGUI.Stability.Title", "Soul Stability System");
            String desc1 = LanguageUtils.getMessage(player, "ConfigGUI.Stability.Desc1", "Progressive death penalties & instability tiers.");
            String desc2 = LanguageUtils.getMessage(player, "ConfigGUI.Stability.Desc2", "Scales money, health, food, and curse severity.");

            if (isPremium) {
                meta.displayName(MessageUtils.parseGui("<aqua>" + stabTitle + "</aqua>"));
                lore.add("<gray>" + desc1 + "</gray>");
                lore.add("<gray>" + desc2 + "</gray>");
                lore.add("");

                // Note that the stability config uses the key Enabled, not Enable as the insurance
                // and curse configs do. Both the lore and the toggle below read that same key.
                boolean enabled = plugin.getStabilityConfig().getBoolean("Enabled", true);
                int maxInstability = plugin.getStabilityConfig().getInt("Settings.MaxInstability", 100);
                int ptsDeath = plugin.getStabilityConfig().getInt("Settings.PointsPerDeath", 25);
                boolean ticker = plugin.getStabilityConfig().getBoolean("Recovery.SurvivalTicker.Enabled", true);
                boolean bed = plugin.getStabilityConfig().getBoolean("Recovery.BedSleep.Enabled", true);
                boolean vault = plugin.getStabilityConfig().getBoolean("Recovery.VaultCleanse.Enabled", true);

                String enableStr = LanguageUtils.getMessage(player, "EnableMsgString", "Enable");
                String disableStr = LanguageUtils.getMessage(player, "DisableMsgString", "Disable");
                String onStr = LanguageUtils.getMessage(player, "ConfigGUI.Stability.On", "On");
                String offStr = LanguageUtils.getMessage(player, "ConfigGUI.Stability.Off", "Off");
                String ptsStr = LanguageUtils.getMessage(player, "ConfigGUI.Stability.Pts", "pts");

                String statusLabel = LanguageUtils.getMessage(player, "ConfigGUI.Stability.Status", "Status         :");
                String maxInstLabel = LanguageUtils.getMessage(player, "ConfigGUI.Stability.MaxInstability", "Max Instability:");
                String perDeathLabel = LanguageUtils.getMessage(player, "ConfigGUI.Stability.PerDeath", "Per Death      :");
                String tickerLabel = LanguageUtils.getMessage(player, "ConfigGUI.Stability.SurvivalTicker", "Survival Ticker:");
                String bedLabel = LanguageUtils.getMessage(player, "ConfigGUI.Stability.BedRecovery", "Bed Recovery   :");
                String vaultLabel = LanguageUtils.getMessage(player, "ConfigGUI.Stability.VaultCleanse", "Vault Cleanse  :");

                String clickLeft = LanguageUtils.getMessage(player, "ConfigGUI.Stability.ClickLeft", "▶ Left-Click to configure Soul Stability");
                String clickRight = LanguageUtils.getMessage(player, "ConfigGUI.Stability.ClickRight", "▶ Right-Click to quick toggle Enable/Disable");

                lore.add("<aqua>" + statusLabel + " " + (enabled ? "<green>" + enableStr : "<red>" + disableStr) + "</aqua>");
                lore.add("<aqua>" + maxInstLabel + " <yellow>" + maxInstability + " " + ptsStr + "</yellow></aqua>");
                // The per-death value is shown with a leading plus, so the default 25 reads "+25
                // pts".
                lore.add("<aqua>" + perDeathLabel + " <yellow>+" + ptsDeath + " " + ptsStr + "</yellow></aqua>");
                lore.add("<aqua>" + tickerLabel + " " + (ticker ? "<green>" + onStr : "<red>" + offStr) + "</aqua>");
                lore.add("<aqua>" + bedLabel + " " + (bed ? "<green>" + onStr : "<red>" + offStr) + "</aqua>");
                lore.add("<aqua>" + vaultLabel + " " + (vault ? "<green>" + onStr : "<red>" + offStr) + "</aqua>");
                lore.add("");
                lore.add("<yellow>" + clickLeft + "</yellow>");
                lore.add("<yellow>" + clickRight + "</yellow>");
            } else {
                String freeTag = LanguageUtils.getMessage(player, "ConfigGUI.FreeTag", "[🔒 FREE VERSION]");
                meta.displayName(MessageUtils.parseGui("<gray>" + stabTitle + " </gray><red>" + freeTag + "</red>"));
                lore.add("<gray>" + desc1 + "</gray>");
                lore.add("<gray>" + desc2 + "</gray>");
                lore.add("");

                String locked = LanguageUtils.getMessage(player, "ConfigGUI.LockedInFree", "✖ Feature locked in Community / Free Edition.");
                String upgrade = LanguageUtils.getMessage(player, "ConfigGUI.UpgradeToUnlock", "Upgrade to DeathPenalty Premium to unlock!");
                String details = LanguageUtils.getMessage(player, "ConfigGUI.PremiumDetails", "▶ Click to view Premium details!");

                lore.add("<red>" + locked + "</red>");
                lore.add("<gray>" + upgrade + "</gray>");
                lore.add("");
                lore.add("<yellow>" + details + "</yellow>");
            }

            meta.lore(MessageUtils.parseGuiList(lore));
            typeItem.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> {
            if (isPremium) {
                // Right-click toggles the system in place, left-click opens its config menu
                if (event.isRightClick()) {
                    // The toggle reads the current flag with the same default of true that the
                    // lore uses, so a missing key shows as enabled and its first right-click turns
                    // the system off.
                    boolean enabled = plugin.getStabilityConfig().getBoolean("Enabled", true);
                    // If the stability service is a StabilityManager, the new value goes through
                    // its setEnabled. Otherwise the flag is written to the stability config and
                    // saved directly.
                    if (plugin.getStabilityService() instanceof com.github.calneria.deathpenalty.stability.StabilityManager sm) {
                        sm.setEnabled(!enabled);
                    } else {
                        plugin.getStabilityConfig().set("Enabled", !enabled);
                        plugin.saveStabilityConfig();
                    }
                    player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
                    // Rebuilds and reopens the menu, so the status line shows the toggled value at
                    // once.
                    guiConfig(player);
                } else {
                    // Bukkit's isRightClick is also true for shift-right-click, so only left,
                    // shift-left and other click types reach this branch and open the stability
                    // settings menu.
                    StabilityConfigGUI.open(player);
                }
            } else {
                player.closeInventory();
                MessageUtils.sendMessage(player, "<gold>[DeathPenalty] <red>★ Soul Stability is exclusive to <gold>DeathPenalty Premium</gold>! <yellow><underlined><click:open_url:'https://premium.example/'><hover:show_text:'<gray>Open Premium Website</gray>'>here</hover></click></underlined></yellow></red></gold>");
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        });

        // (4,2) is the last grid slot filled. Together with the other eleven buttons it completes
        // the inner grid between the side panes.
        gui.setItem(4, 2, guiItem);
    }

}
