/*
 * Builds and opens a six-row chest menu that shows one player the death penalties and related
 * statuses that apply to them. setupInfo is the entry point: it works out the player's group,
 * creates the Gui, and then calls one private builder per panel. Each builder reads Settings, a
 * config file or a plugin service, builds a list of MiniMessage lore strings, and places one
 * GuiItem at a fixed (row, column). Content panels are placed first and the border second, and
 * closeButton runs last so that it replaces the pane that kanan puts at row 6, column 9. The
 * premium panels return early when their edition, service or permission checks fail. In that case
 * their slot stays empty.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.Edition;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.config.Group;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.curse.ActiveCurse;
import com.github.calneria.deathpenalty.curse.CurseManager;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.insurance.InsuranceItem;
import com.github.calneria.deathpenalty.insurance.InsuranceService;
import com.github.calneria.deathpenalty.stability.SoulTier;
import com.github.calneria.deathpenalty.stability.StabilityService;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds only static helpers and one constant, with no instance state, so every call to setupInfo
 * builds a new, independent Gui.
 */
public class InfoGUI {

    /**
     * Used as the display name of every border pane, so hovering over a pane shows a blank name
     * instead of the material's default name.
     */
    public static final String SPACE = " ";

    /**
     * Reads a raw string from the message config directly, without going through LanguageUtils.
     */
    private static String getStringMsg(String path) {
        return GetMessageConfig.getConfigMsg().getString(path);
    }

    /**
     * Wraps the single-argument LanguageUtils.getMessage. No literal text is passed with the key,
     * unlike the premium panels further down, which pass a MiniMessage literal alongside each key.
     */
    public static String getLang(String key) {
        return LanguageUtils.getMessage(key);
    }

    /**
     * The language selector calls this method again, so switching language rebuilds and reopens
     * the whole menu rather than updating the existing one.
     */
    public static void setupInfo(Player player) {
        // The whole build runs inside the player's LanguageUtils context, so the getLang calls
        // made by every panel below happen within it.
        LanguageUtils.withContext(player, () -> {
            String originalGroup;
            // Operators are not looked up through Group. They use the literal group name "is
            // Operator", which gives the config prefix "Group.is Operator.".
            if (player.isOp()) {
                originalGroup = "is Operator";
            } else {
                originalGroup = Group.getGroup(player);
            }
            // The trailing dot is needed because the per-group keys are added straight onto this
            // prefix, for example "Group.vip." + "DebuffDuration" becomes
            // "Group.vip.DebuffDuration".
            String group = "Group." + originalGroup + ".";

            // If the GuiTitleInfo message resolves to null, requireNonNull throws here and the
            // menu is never opened.
            Gui gui = Gui.gui()
                    .title(MessageUtils.parse(Objects.requireNonNull(getLang("GuiTitleInfo"))))
                    .rows(6)
                    .create();

            // Layout, as (row, column) in a 6x9 grid: death info (3,3), monsters (3,5), player
            // (3,7), death history (4,3), curse (4,5), insurance (4,7), stability (5,3), potions
            // (5,5).
            deathInfo(gui, player, group, originalGroup);
            monsterInfo(gui);
            playerInfo(gui, player);
            potionInfo(gui);
            deathHistoryButton(gui, player);
            insuranceInfo(gui, player);

            deathCurseInfo(gui, player);
            soulStabilityInfo(gui, player);

            // Decorative border and controls
            topIcon(gui);
            // The corner slots are written twice, once by the row loops and once by the column
            // loops. Both write the same kind of pane, so the overlap has no visible effect.
            atas(gui);
            bawah(gui);
            languageSelector(gui, player);
            kiri(gui);
            kanan(gui);
            // This call must stay after kanan, because kanan also fills (6,9). Moving it earlier
            // would let a glass pane overwrite the close button.
            closeButton(gui);

            // Cancels clicks on slots that have no action of their own, including empty slots left
            // by skipped premium panels, so players cannot put items into the menu or take them
            // out.
            gui.setDefaultClickAction(event -> event.setCancelled(true));
            gui.open(player);
        });
    }

    /**
     * The title argument is the unprefixed group name shown in the lore, while group is the
     * "Group.<name>." config prefix used to read per-group values.
     */
    private static void deathInfo(Gui gui, Player player, String group, String title) {
    ItemStack item = new ItemStack(Material.BOOK);
    ItemMeta meta = item.getItemMeta();

    if (meta != null) {
        meta.displayName(MessageUtils.parseGui("<blue>" + getLang("General.DisplayName") + "</blue>"));

        List<String> lore = new ArrayList<>();
        
        // When UserPerPermission is set, the money, health, food and debuff values below come from
        // the player's group section. Otherwise they come from the global keys.
        if (Settings.getBoolean("UserPerPermission")) {
            lore.add("<green>" + getLang("General.TypeGroup.Group") + "</green><yellow>" + title + "</yellow>");
        } else {
            lore.add("<green>" + getLang("General.TypeGroup.Global") + "</green>");
        }

        lore.add("<gold>" + getLang("General.MoneyType") + " <aqua>" + Settings.getIsPercent() + "</aqua></gold>");

        if (Settings.getBoolean("UserPerPermission")) {
            lore.add("<gold>" + getLang("General.MoneyLost") + " <aqua>" + Settings.getMoneyLostGroup(group) + "</aqua></gold>");
            lore.add("<gold>" + getLang("General.MoneyLostMin") + " <aqua>" + Settings.getMoneyLostMinGroup(group) + "</aqua></gold>");

            if (Settings.getBoolean("ModifyFoodandHealth")) {
                // Integer division truncates the configured bar value, so 5 shows as 2 and 6 shows
                // as 3.
                lore.add("<gold>" + getLang("General.Heart.HeartString") + " <aqua>" + Settings.getINT(group + "DeathRemoveHealthBar") / 2 + getLang("General.Heart.Unit") + "</aqua></gold>");
                lore.add("<gold>" + getLang("General.Food.FoodString") + " <aqua>" + Settings.getINT(group + "DeathRemoveFoodBar") / 2 + getLang("General.Food.Unit") + "</aqua></gold>");
                // Debuff duration (global or per-group override)
                int debuffDuration = Settings.getConfig().getInt(group + "DebuffDuration", Settings.getINT("DebuffDuration"));
                if (debuffDuration > 0) {
                    lore.add("<gold>Debuff Duration: <aqua>" + debuffDuration + "s</aqua></gold>");
                }
            }
        } else {
            lore.add("<gold>" + getLang("General.MoneyLost") + " <aqua>" + Settings.getMoneyLost() + "</aqua></gold>");
            lore.add("<gold>" + getLang("General.MoneyLostMin") + " <aqua>" + Settings.getMoneyLostMin() + "</aqua></gold>");

            if (Settings.getBoolean("ModifyFoodandHealth")) {
                lore.add("<gold>" + getLang("General.Heart.HeartString") + " <aqua>" + Settings.getINT("DeathRemoveHealthBar") / 2 + getLang("General.Heart.Unit") + "</aqua></gold>");
                lore.add("<gold>" + getLang("General.Food.FoodString") + " <aqua>" + Settings.getINT("DeathRemoveFoodBar") / 2 + getLang("General.Food.Unit") + "</aqua></gold>");
                // Debuff duration (global)
                int debuffDuration = Settings.getINT("DebuffDuration");
                if (debuffDuration > 0) {
                    lore.add("<gold>Debuff Duration: <aqua>" + debuffDuration + "s</aqua></gold>");
                }
            }
        }

        // Which wording is shown depends on the game rule of the world the player is in right now.
        // Only keepInventory=true together with OnKeepInventoryTrue set to "drop" (in any letter
        // case) uses the "drop" messages.
        if (Settings.getBoolean("RandomRemoveItem.Enable")) {
            // Check if KeepInventory is true and drop mode is active
            if (Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY)) &&
                    "drop".equalsIgnoreCase(Settings.getConfigString("RandomRemoveItem.OnKeepInventoryTrue"))) {
                lore.add("<gold>" + getLang("General.DropSlotItem.ItemString") + " <aqua>" + Settings.getINT("RandomRemoveItem.RemoveSlot") + getLang("General.DropSlotItem.Unit") + "</aqua></gold>");
                lore.add("<gold>" + getLang("General.DropStackItem.ItemString") + " <aqua>" + Settings.getINT("RandomRemoveItem.StackItemRemove") + getLang("General.DropStackItem.Unit") + "</aqua></gold>");
            } else {
                // Default: just show "Removed"
                lore.add("<gold>" + getLang("General.RemoveSlotItem.ItemString") + " <aqua>" + Settings.getINT("RandomRemoveItem.RemoveSlot") + getLang("General.RemoveSlotItem.Unit") + "</aqua></gold>");
                lore.add("<gold>" + getLang("General.RemoveStackItem.ItemString") + " <aqua>" + Settings.getINT("RandomRemoveItem.StackItemRemove") + getLang("General.RemoveStackItem.Unit") + "</aqua></gold>");
            }
        } else {
            lore.add("<gold>" + getLang("General.DropOrRemoveItem") + " <red>" + getLang("DisableMsgString") + "</red></gold>");
        }

        if (Settings.getBoolean("DropMoney.Enable")) {
            lore.add("<gold>" + getLang("General.DropMoney.MoneyString") + " <aqua>" + Settings.getINT("DropMoney.Percent") + getLang("General.DropMoney.Unit") + "</aqua></gold>");
        } else {
            lore.add("<gold>" + getLang("General.DropMoney.MoneyString") + " <red>" + getLang("DisableMsgString") + "</red></gold>");
        }

        // The per-group read uses FileConfiguration.getInt without a default, so a group that
        // lacks EXPDropPercent shows 0. The global branch reads EXPDropModifier.EXPDropPercent
        // instead.
        if (Settings.getBoolean("EXPDropModifier.Enable")) {
            if (Settings.getBoolean("UserPerPermission")) {
                lore.add("<gold>" + getLang("General.DropEXP.ExpString") + " <aqua>" + Settings.getConfig().getInt(group + "EXPDropPercent") + getLang("General.DropEXP.Unit") + "</aqua></gold>");
            } else {
                lore.add("<gold>" + getLang("General.DropEXP.ExpString") + " <aqua>" + Settings.getINT("EXPDropModifier.EXPDropPercent") + getLang("General.DropEXP.Unit") + "</aqua></gold>");
            }
        } else {
            lore.add("<gold>" + getLang("General.DropEXP.ExpString") + " <red>" + getLang("DisableMsgString") + "</red></gold>");
        }

        meta.lore(MessageUtils.parseGuiList(lore));
    }

    // The meta is written back even when it was null, in which case the item keeps its default,
    // unnamed appearance.
    item.setItemMeta(meta);
    GuiItem guiItem = ItemBuilder.from(item)
        .asGuiItem(event -> event.setCancelled(true));
    // A display-only panel: its click handler just cancels the event.
    gui.setItem(3, 3, guiItem);
}

   /**
    * Shows the respawn potion status and, when ApplyPotionOnRespawn is true, one lore line for
    * each configured effect.
    */
   private static void potionInfo(Gui gui) {
    ItemStack item = new ItemStack(Material.POTION);
    ItemMeta meta = item.getItemMeta();

    if (meta != null) {
        meta.displayName(MessageUtils.parseGui("<blue>" + getLang("PotionInfo.Info") + "</blue>"));

        List<String> lore = new ArrayList<>();
        lore.add("<aqua>" + getLang("PotionInfo.DescLine1") + "</aqua>");
        lore.add("<aqua>" + getLang("PotionInfo.DescLine2") + "</aqua>");
        lore.add("<gold>" + getLang("PotionInfo.Status") + " " + Settings.getPotionEffect() + "</gold>");

        if (Settings.getBoolean("ApplyPotionOnRespawn")) {
            // When ApplyPotionOnRespawn is true, the RespawnPotionEffect section must exist, or
            // requireNonNull throws. getKeys(false) returns only the direct children, so each
            // effect name is one key and its Duration and Amplifier sit underneath it.
            for (String potion : Objects.requireNonNull(Settings.getConfig().getConfigurationSection("RespawnPotionEffect")).getKeys(false)) {
                int duration = Settings.getINT("RespawnPotionEffect." + potion + ".Duration");
                int amplifier = Settings.getINT("RespawnPotionEffect." + potion + ".Amplifier");

                lore.add("<gold>" + getLang("PotionInfo.Effect") + " <light_purple>" + potion + "</light_purple> "
                        + getLang("PotionInfo.Durability") + " <light_purple>" + duration + "s</light_purple> "
                        + getLang("PotionInfo.Level") + " <light_purple>" + amplifier + "</light_purple></gold>");
            }
            // The extra-tooltip flag is added only in this branch, so the potion's built-in effect
            // tooltip still shows when respawn potions are off.
            meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        }

        meta.lore(MessageUtils.parseGuiList(lore));
    }

    item.setItemMeta(meta);
    GuiItem guiItem = ItemBuilder.from(item)
        .asGuiItem(event -> event.setCancelled(true));
    gui.setItem(5, 5, guiItem);
}
    /**
     * Builds the player head with the player's name, lifetime money lost and death count, plus
     * insurance claims and stability tier when the premium services are available.
     */
    private static void playerInfo(Gui gui, Player player) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<blue>" + getLang("PlayerInfo.Info") + "</blue>"));

            List<String> lore = new ArrayList<>();
            lore.add("<gold>" + getLang("PlayerInfo.Name") + " <aqua>" + player.getName() + "</aqua></gold>");
            // Money lost and total deaths each create their own ProcessDB and run a separate
            // getPlayerStats call against the player's stats.
            lore.add("<gold>" + getLang("PlayerInfo.TotalMoney") + " <aqua>" + GetMessageConfig.fixMoney(new ProcessDB(DeathPenaltyPlugin.getInstance()).getPlayerStats(player, "player_lost")) + "</aqua></gold>");
            lore.add("<gold>" + getLang("PlayerInfo.TotalDeath") + " <aqua>" + new ProcessDB(DeathPenaltyPlugin.getInstance()).getPlayerStats(player, "total_death") + "</aqua></gold>");
            
            // Add Insurance Claims info (Premium only)
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            // These conditions match the guards in insuranceInfo, so the claims count here appears
            // exactly when the insurance panel at (4,7) does.
            if (Edition.isPremium() && plugin.getInsuranceService() != null && plugin.getInsuranceService().isEnabled() 
                    && player.hasPermission("deathpenalty.insurance.use")) {
                int claims = plugin.getInsuranceService().getClaims(player);
                lore.add("<gold>Insurance Claims : </gold><aqua>" + claims + "</aqua>"); 
            }

            // Add Soul Stability info (Premium only)
            if (Edition.isPremium() && plugin.getStabilityService() != null && plugin.getStabilityService().isEnabled()) {
                int pts = plugin.getStabilityService().getInstability(player);
                int max = plugin.getStabilityService().getMaxInstability();
                SoulTier tier = plugin.getStabilityService().getTier(player);
                // The instability value is shown against the service maximum, for example 12/50,
                // after the tier's own display name.
                lore.add("<gold>Soul Stability   : </gold>" + tier.getDisplayName() + " <gray>(<yellow>" + pts + "</yellow>/<white>" + max + "</white>)</gray>");
            }

            meta.lore(MessageUtils.parseGuiList(lore));
        }

        item.setItemMeta(meta);
        GuiItem guiItem = ItemBuilder.from(item)
                .asGuiItem(event -> event.setCancelled(true));
        gui.setItem(3, 7, guiItem);
    }

    /**
     * Shows whether monsters spawn on death. The mob type and helmet lines appear only when
     * SpawnMobs.Enable is true.
     */
    private static void monsterInfo(Gui gui) {
        ItemStack item = new ItemStack(Material.ZOMBIE_HEAD);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<blue>" + getLang("Monster.MonsterString") + "</blue>"));

            List<String> lore = new ArrayList<>();
            lore.add("<aqua>" + getLang("Monster.DescLine1") + "</aqua>");
            lore.add("<aqua>" + getLang("Monster.DescLine2") + "</aqua>");
            lore.add("<gold>" + getLang("Monster.Status") + " " + Settings.getMonsterSpawn() + "</gold>");

            if (Settings.getBoolean("SpawnMobs.Enable")) {
                lore.add("<gold>" + getLang("Monster.Type") + " <aqua>" + Settings.getConfigString("SpawnMobs.MobType") + "</aqua></gold>");
                lore.add("<gold>" + getLang("Monster.SunResist") + " <aqua>" + Settings.getMobHelmet() + "</aqua></gold>");
            }

            meta.lore(MessageUtils.parseGuiList(lore));
        }

        item.setItemMeta(meta);
        GuiItem guiItem = ItemBuilder.from(item)
                .asGuiItem(event -> event.setCancelled(true));
        gui.setItem(3, 5, guiItem);

    }

       /**
        * Fills row 1 with panes except column 5, which is left for topIcon. Because topIcon runs
        * first, skipping 5 keeps it from being overwritten.
        */
       private static void atas(Gui gui) {
        int[] slots = {1, 2, 3, 4, 6, 7, 8, 9};
        for (int slot : slots) {
            ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                // Each pane gets an empty lore list, so hovering shows only the blank name.
                meta.displayName(MessageUtils.parseGui(SPACE));

                List<String> lore = new ArrayList<>();
                meta.lore(MessageUtils.parseGuiList(lore));
            }

            item.setItemMeta(meta);
            GuiItem guiItem = ItemBuilder.from(item)
                    .asGuiItem(event -> event.setCancelled(true));
            gui.setItem(1, slot, guiItem);
        }
    }

    /**
     * The menu's header star at (1,5), placed before atas so the row loop can skip its column.
     */
    private static void topIcon(Gui gui) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>" + LanguageUtils.getMessage("StarTitle") + "</gold>"));
           List<String> lore = new ArrayList<>();
            lore.add("<aqua>" + LanguageUtils.getMessage("StarSecondTitle") + "</aqua>");
            meta.lore(MessageUtils.parseGuiList(lore));
        }

        item.setItemMeta(meta);
        GuiItem guiItem = ItemBuilder.from(item)
                .asGuiItem(event -> event.setCancelled(true));
        gui.setItem(1, 5, guiItem);
    }
    
    /**
     * Fills row 6 except column 5, which languageSelector uses. Column 9 is also left out here,
     * and kanan and then closeButton fill it afterwards.
     */
    private static void bawah(Gui gui) {
        int[] slots = {1, 2, 3, 4, 6, 7, 8};
        for (int slot : slots) {
            ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(SPACE));

                List<String> lore = new ArrayList<>();
                meta.lore(MessageUtils.parseGuiList(lore));
            }

            item.setItemMeta(meta);
            GuiItem guiItem = ItemBuilder.from(item)
                    .asGuiItem(event -> event.setCancelled(true));
            gui.setItem(6, slot, guiItem);
        }
    }

    private static void languageSelector(Gui gui, Player player) {
        // The item is built by LanguageUtils. The callback passed in reopens this menu by calling
        // setupInfo again for the same player.
        gui.setItem(6, 5, LanguageUtils.createLanguageSelectorItem(player, () -> InfoGUI.setupInfo(player)));
    }

    /**
     * Fills column 1 for rows 1 to 6, which repeats the corner panes already placed at (1,1) and
     * (6,1).
     */
    private static void kiri(Gui gui) {
        int[] slots = {1, 2, 3, 4, 5, 6};
        for (int slot : slots) {
            ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(SPACE));

                List<String> lore = new ArrayList<>();
                meta.lore(MessageUtils.parseGuiList(lore));
            }

            item.setItemMeta(meta);
            GuiItem guiItem = ItemBuilder.from(item)
                    .asGuiItem(event -> event.setCancelled(true));
            gui.setItem(slot, 1, guiItem);
        }
    }


    /**
     * Fills column 9 for rows 1 to 6. The pane at (6,9) is temporary, because closeButton replaces
     * it.
     */
    private static void kanan(Gui gui) {
        int[] slots = {1, 2, 3, 4, 5, 6};
        for (int slot : slots) {
            ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(SPACE));

                List<String> lore = new ArrayList<>();
                meta.lore(MessageUtils.parseGuiList(lore));
            }

            item.setItemMeta(meta);
            GuiItem guiItem = ItemBuilder.from(item)
                    .asGuiItem(event -> event.setCancelled(true));
            gui.setItem(slot, 9, guiItem);
        }
    }
    /**
     * Places the death-history shortcut only when all four gates pass: premium edition,
     * RecoverySystem.Enable (true when the key is absent), either the back or the deaths
     * permission, and Settings allowing death coordinates for this player.
     */
    private static void deathHistoryButton(Gui gui, Player player) {
        if (!Edition.isPremium()) return; // Guard: premium only
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        if (plugin == null || !plugin.getConfig().getBoolean("RecoverySystem.Enable", true)) return;
        if (!player.hasPermission("deathpenalty.back") && !player.hasPermission("deathpenalty.deaths")) return;
        if (!Settings.isDeathCoordinatesAllowed(player)) return;

        Material material;
        try {
            // Material.valueOf throws IllegalArgumentException when the server's Material enum has
            // no such constant, so older servers fall back to a plain compass.
            material = Material.valueOf("RECOVERY_COMPASS");
        } catch (IllegalArgumentException e) {
            material = Material.COMPASS;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            String title = LanguageUtils.getMessage("InfoGUI.DeathHistory.Title", "<gold>Death History & Recovery</gold>");
            meta.displayName(MessageUtils.parseGui(title));

            List<String> defLore = Arrays.asList(
                "<gray>View past death spots and teleport back.</gray>",
                "<aqua>Permission : <green>Granted</green></aqua>",
                "",
                "<yellow>▶ Click to open Death History GUI</yellow>"
            );
            // The default list is used as the fallback lore. An empty string in it renders as a
            // blank spacer line before the click hint.
            List<String> lore = LanguageUtils.getStringList("InfoGUI.DeathHistory.Lore", defLore);
            meta.lore(MessageUtils.parseGuiList(lore));

            item.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(item)
                .asGuiItem(event -> {
                    player.closeInventory();
                    if (plugin.getRecoveryService() != null) {
                        plugin.getRecoveryService().openDeathHistoryGUI(player);
                    }
                });
        gui.setItem(4, 3, guiItem); // Below the Death Info item
    }

    /**
     * Places the insurance panel only for premium editions with an enabled InsuranceService and a
     * player holding deathpenalty.insurance.use. The lore has three sections: account claims,
     * insurance items in the inventory, and the configured policies.
     */
    private static void insuranceInfo(Gui gui, Player player) {
        if (!Edition.isPremium()) return; // Guard: premium only
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        InsuranceService service = plugin.getInsuranceService();
        if (service == null || !service.isEnabled()) return;
        if (!player.hasPermission("deathpenalty.insurance.use")) return; 

        ItemStack item = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            String insTitle = LanguageUtils.getMessage("InfoGUI.Insurance.Title", "<gold>Death Insurance Status</gold>");
            meta.displayName(MessageUtils.parseGui(insTitle));

            List<String> lore = new ArrayList<>();
            int claims = service.getClaims(player);
            // MaxClaimsPerPlayer of 0 is displayed as "Unlimited". For example, 3 claims with a
            // max of 10 renders as "3 Claim(s) / 10", while 0 claims shows the uninsured text.
            int max = plugin.getInsuranceConfig().getInt("MaxClaimsPerPlayer", 10);
            boolean autoConsume = plugin.getInsuranceConfig().getBoolean("AutoConsumeFromInventory", true);
            boolean allowDirectPurchase = plugin.getInsuranceConfig().getBoolean("AllowDirectPurchase", true);
            double cost = plugin.getInsuranceConfig().getDouble("CostPerClaim", 150.0);
            String symbol = plugin.getMsgConfig().getString("MoneySymbol", "$");

            // --- [1] Direct Account Claims ---
            lore.add(LanguageUtils.getMessage("InfoGUI.Insurance.Section1", "<gold>[1] Direct Account Claims:</gold>"));
            
            String claimsTxt = claims > 0 
                ? LanguageUtils.getMessage("InfoGUI.Insurance.ClaimInsured", "<green>%claims% Claim(s)</green>").replace("%claims%", String.valueOf(claims))
                : LanguageUtils.getMessage("InfoGUI.Insurance.ClaimUninsured", "<red>0 (Uninsured)</red>");
            
            String accClaimsLabel = LanguageUtils.getMessage("InfoGUI.Insurance.AccountClaimsLabel", " <aqua>Account Claims : </aqua>");
            lore.add(accClaimsLabel + claimsTxt + "<gray> / " + (max == 0 ? "Unlimited" : max) + "</gray>"); 

            String dpLabel = LanguageUtils.getMessage("InfoGUI.Insurance.DirectPurchaseLabel", " <aqua>Direct Purchase: </aqua>");
            String dpTxt = allowDirectPurchase 
                ? LanguageUtils.getMessage("InfoGUI.Insurance.DirectPurchaseEnabled", "<green>Enabled</green> <yellow>(%symbol%%cost%)</yellow>")
                    .replace("%symbol%", symbol).replace("%cost%", String.format(Locale.ROOT, "%.2f", cost))
                : LanguageUtils.getMessage("InfoGUI.Insurance.DirectPurchaseDisabled", "<red>Disabled (Item-Only)</red>");
            
            lore.add(dpLabel + dpTxt); 

            String acLabel = LanguageUtils.getMessage("InfoGUI.Insurance.AutoConsumeLabel", " <aqua>Auto-Consume   : </aqua>");
            lore.add(acLabel + (autoConsume ? "<green>" + LanguageUtils.getMessage("EnableMsgString", "Enable") + "</green>" : "<red>" + LanguageUtils.getMessage("DisableMsgString", "Disable") + "</red>")); 

            // --- [2] Insurance Inventory (Items) ---
            lore.add("<dark_gray>--------------------------------</dark_gray>");
            InsuranceItem insuranceItem = service.getInsuranceItem();
            // A LinkedHashMap keeps the item ids in the order they are first found while walking
            // the inventory contents, so the lore lists them in that order.
            Map<String, Integer> itemCounts = new LinkedHashMap<>();
            int totalItemClaims = 0;

            // Every slot returned by getContents is checked, and empty slots are null. If the
            // service has no insurance item, nothing is counted and the "None" line is shown.
            for (ItemStack stack : player.getInventory().getContents()) {
                if (stack != null && insuranceItem != null && insuranceItem.isInsuranceItem(stack)) {
                    String id = insuranceItem.getItemId(stack);
                    // Claims are weighted by stack size. For example, a stack of 3 items worth 2
                    // claims each plus one item worth 5 of the same id gives 3*2+5 = 11 claims,
                    // and the map records 4 items for that id.
                    totalItemClaims += insuranceItem.getClaims(stack) * stack.getAmount();
                    itemCounts.put(id, itemCounts.getOrDefault(id, 0) + stack.getAmount());
                }
            }

            lore.add(LanguageUtils.getMessage("InfoGUI.Insurance.Section2", "<gold>[2] Insurance Inventory (Items in Bag):</gold>"));
            if (itemCounts.isEmpty()) {
                lore.add(LanguageUtils.getMessage("InfoGUI.Insurance.NoItemsInBag", " <gray>• None in inventory</gray>"));
            } else {
                for (Map.Entry<String, Integer> entry : itemCounts.entrySet()) {
                    lore.add(" <green>• " + entry.getValue() + "x </green><yellow>" + entry.getKey() + "</yellow>");
                }
                String invClaimsFmt = LanguageUtils.getMessage("InfoGUI.Insurance.InventoryClaimsFormat", " <aqua>Inventory Claims: </aqua><yellow>+%claims% claims</yellow>")
                    .replace("%claims%", String.valueOf(totalItemClaims));
                lore.add(invClaimsFmt); 
            }

            // --- [3] Policies Config (No Permission Display) ---
            lore.add("<dark_gray>--------------------------------</dark_gray>");
            lore.add(LanguageUtils.getMessage("InfoGUI.Insurance.Section3", "<gold>[3] Policies Config (Per Item):</gold>"));
            FileConfiguration icfg = plugin.getInsuranceConfig();
            // Only the top-level keys under Items are listed. A missing config or section leaves
            // this part with just its heading.
            if (icfg != null && icfg.isConfigurationSection("Items")) {
                for (String key : icfg.getConfigurationSection("Items").getKeys(false)) {
                    // Missing keys fall back to 50 percent, Money on, EXP on, Items off and Mobs
                    // on. So an entry that sets only CoveragePercent: 80 renders as "80% [Money,
                    // EXP, Mobs]". If every flag is false, the brackets are empty.
                    int pct = icfg.getInt("Items." + key + ".CoveragePercent", 50);
                    boolean pm = icfg.getBoolean("Items." + key + ".Coverage.ProtectMoney", true);
                    boolean pe = icfg.getBoolean("Items." + key + ".Coverage.ProtectExp", true);
                    boolean pi = icfg.getBoolean("Items." + key + ".Coverage.ProtectItems", false);
                    boolean pmon = icfg.getBoolean("Items." + key + ".Coverage.PreventMonsters", true);

                    List<String> details = new ArrayList<>();
                    if (pm) details.add("Money");
                    if (pe) details.add("EXP");
                    if (pi) details.add("Items");
                    if (pmon) details.add("Mobs");

                    lore.add(" <yellow>• </yellow><aqua>" + key + "</aqua><gray>: <yellow>" + pct + "%</yellow> [" + String.join(", ", details) + "]</gray>");
                }
            }

            lore.add("");
            // The hint reflects AllowDirectPurchase, but both variants open the same insurance GUI
            // on click.
            if (allowDirectPurchase) {
                lore.add(LanguageUtils.getMessage("InfoGUI.Insurance.ClickToPurchase", "<yellow>▶ Click to open Insurance Center & Purchase</yellow>"));
            } else {
                lore.add(LanguageUtils.getMessage("InfoGUI.Insurance.ClickToView", "<yellow>▶ Click to view Insurance Center</yellow>"));
            }
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            player.closeInventory();
            // service was already checked for null before the panel was built, and the lambda
            // captures that same reference.
            if (service != null) service.openInsuranceGUI(player); 
        });
        gui.setItem(4, 7, guiItem); 
    }

        /**
         * Unlike the stability panel, this one is still shown when the curse system is disabled,
         * as long as a CurseManager exists, so the player can see the disabled status.
         */
        private static void deathCurseInfo(Gui gui, Player player) {
        if (!Edition.isPremium()) return;

        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        CurseManager curseManager = plugin != null ? plugin.getCurseManager() : null;
        if (curseManager == null) return;

        boolean enabled = curseManager.isEnabled();
        // The active curse is read even when the system is disabled. A stored curse then shows its
        // details under a gray dye icon.
        ActiveCurse active = curseManager.getActiveCurse(player.getUniqueId());

        // The icon is a gray dye when disabled, a material that depends on the curse type when a
        // curse is active, and a nether star otherwise.
        Material material = !enabled ? Material.GRAY_DYE : active != null
                ? CurseGUI.getMaterialForCause(active.getCurse().getType())
                : Material.NETHER_STAR;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(
                    LanguageUtils.getMessage("InfoGUI.DeathCurse.Title", "<red>Death Curse Status</red>")));
            List<String> lore = new ArrayList<>();
            lore.add(LanguageUtils.getMessage("InfoGUI.DeathCurse.SystemStatus", "<aqua>System Status : </aqua>")
                    + (enabled ? LanguageUtils.getMessage("InfoGUI.DeathCurse.Enabled", "<green>Enabled</green>")
                            : LanguageUtils.getMessage("InfoGUI.DeathCurse.Disabled", "<red>Disabled</red>")));
            if (active == null) {
                lore.add(LanguageUtils.getMessage("InfoGUI.DeathCurse.NoActive",
                        "<aqua>Soul Status   : </aqua><green>No Active Curse</green>"));
            } else {
                lore.add(LanguageUtils.getMessage("InfoGUI.DeathCurse.Active",
                        "<aqua>Soul Status   : </aqua><red>CURSED</red>"));
                lore.add(LanguageUtils.getMessage("InfoGUI.DeathCurse.Curse", "<aqua>Curse         : </aqua>%curse%")
                        .replace("%curse%", active.getCurse().getDisplayName()));
                lore.add(LanguageUtils.getMessage("InfoGUI.DeathCurse.Level", "<aqua>Severity      : </aqua><yellow>Level %level%</yellow>")
                        .replace("%level%", String.valueOf(active.getLevel())));
                // Permanent curses show the localized label. Other curses show the remaining whole
                // seconds with an "s" suffix, for example "45s".
                String remaining = active.isPermanent()
                        ? LanguageUtils.getMessage("Curse.PermanentLabel", "PERMANENT")
                        : active.getRemainingSeconds() + "s";
                lore.add(LanguageUtils.getMessage("InfoGUI.DeathCurse.Remaining", "<aqua>Remaining     : </aqua><yellow>%time%</yellow>")
                        .replace("%time%", remaining));
            }
            lore.add("");
            lore.add(LanguageUtils.getMessage("InfoGUI.DeathCurse.Click", "<yellow>▶ Click to view curse details</yellow>"));
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        // Clicking closes this menu and then opens the curse status menu for the same player.
        gui.setItem(4, 5, ItemBuilder.from(item)
                .asGuiItem(event -> {
                    player.closeInventory();
                    CurseStatusGUI.open(player);
                }));
    }

    private static void soulStabilityInfo(Gui gui, Player player) {
        if (!Edition.isPremium()) return;
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        // Returns without placing anything, leaving (5,3) empty, when the edition, the plugin
        // instance or the stability service check fails.
        if (plugin == null || plugin.getStabilityService() == null || !plugin.getStabilityService().isEnabled()) return;

        StabilityService ss = plugin.getStabilityService();
        int pts = ss.getInstability(player);
        int max = ss.getMaxInstability();
        SoulTier tier = ss.getTier(player);

        ItemStack item = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<aqua>Soul Stability Status</aqua>"));

            List<String> lore = new ArrayList<>();
            lore.add("<gold>Tier Status       : </gold>" + tier.getDisplayName());
            lore.add("<gold>Instability Points: <yellow>" + pts + "</yellow><dark_gray>/</dark_gray><white>" + max + "</white></gold>");
            lore.add("<dark_gray>--------------------------------</dark_gray>");
            // Each multiplier is formatted with Locale.US to two decimals, so 1.5 shows as "1.50x"
            // on any server locale.
            lore.add("<gold>• Money Penalty   : <yellow>" + String.format(Locale.US, "%.2f", tier.getMoneyMultiplier()) + "x</yellow></gold>");
            lore.add("<red>• Health Penalty  : <yellow>" + String.format(Locale.US, "%.2f", tier.getHealthMultiplier()) + "x</yellow></red>");
            lore.add("<yellow>• Food Penalty    : <yellow>" + String.format(Locale.US, "%.2f", tier.getFoodMultiplier()) + "x</yellow></yellow>");
            lore.add("<gold>• Saturation Lost : <yellow>" + String.format(Locale.US, "%.2f", tier.getSaturationMultiplier()) + "x</yellow></gold>");
            lore.add("<dark_purple>• Curse Duration  : <yellow>" + String.format(Locale.US, "%.2f", tier.getCurseDurationMultiplier()) + "x</yellow></dark_purple>");
            // The amplifier bonus line appears only for tiers with a positive bonus. Tiers with
            // zero or less show no line.
            if (tier.getCurseAmplifierBonus() > 0) {
                lore.add("<light_purple>• Curse Amp Bonus : <yellow>+" + tier.getCurseAmplifierBonus() + "</yellow></light_purple>");
            }
            lore.add("<dark_gray>--------------------------------</dark_gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to open Soul Stability Menu</yellow>");

            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        // Clicking closes this menu and then opens the stability menu for the same player.
        gui.setItem(5, 3, ItemBuilder.from(item)
                .asGuiItem(event -> {
                    player.closeInventory();
                    StabilityGUI.open(player);
                }));
    }

    private static void closeButton(Gui gui) {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<red>" + getLang("CloseMsgString") + "</red>"));
            meta.lore(new ArrayList<>());
        }

        item.setItemMeta(meta);
        GuiItem guiItem = ItemBuilder.from(item)
                .asGuiItem(event -> event.getWhoClicked().closeInventory());
        gui.setItem(6, 9, guiItem);
    }
}
