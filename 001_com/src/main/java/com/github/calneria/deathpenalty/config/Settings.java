/*
 * Gives static access to the plugin's config.yml. String constants hold the YAML paths, and every
 * getter reads the plugin instance's live FileConfiguration on each call, so no value is cached
 * here. Dotted paths address nested sections such as "Limits", "SpawnMobs" and "DropMoney". Bare
 * keys such as MoneyLost or DeathCoordinates are also reused under "Group.<name>." for per-group
 * values. Several methods turn a setting into a display string, either a green or red
 * enabled/disabled tag or an amount with a money symbol or a percent sign. insertVersion writes,
 * saves, then calls reFormatConfig, which rewrites the file and reloads the plugin.
 */
package com.github.calneria.deathpenalty.config;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.tchristofferson.configupdater.ConfigUpdater;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Settings {

    public static final String PLAYER_INFO = "PlayerInfoCmd";
    public static final String IS_PERCENT = "IsPercent";
    public static final String LOST_MONEY = "MoneyLost";
    public static final String DEATH_MONEY_MIN = "DeathMoneyMin";
    public static final String MODIFY_FOOD_AND_HEALTH = "ModifyFoodandHealth";
    public static final String DEATH_REMOVE_HEALTH = "DeathRemoveHealthBar";
    public static final String DEATH_REMOVE_FOOD = "DeathRemoveFoodBar";
    public static final String DEATH_SATURATION = "DeathsetSaturation";
    public static final String DEBUFF_DURATION = "DebuffDuration";
    public static final String ENABLE_WORLD = "EnabledWorlds";
    /**
     * Master switch for per-group values: when false, isDeathCoordinatesAllowed never looks at the
     * "Group" section.
     */
    public static final String USER_PERGROUP = "UserPerPermission";
    public static final String DEATH_COORDINATES = "DeathCoordinates";
    //Limit Settings
    public static final String LIMIT_MAX_HEALTH = "Limits.MaxHealth";
    public static final String LIMIT_MAX_FOOD = "Limits.MaxFood";
    public static final String LIMIT_MAX_SATURATION = "Limits.MaxSaturation";
    //Monster Spawn
    public static final String ENABLE_MOBS = "SpawnMobs.Enable";
    public static final String MOB_TYPE = "SpawnMobs.MobType";
    public static final String MOB_HELMET = "SpawnMobs.WithHelmet";
    public static final String MOB_DISABLE_DROP = "SpawnMobs.DisableMobsDrop";
    public static final String ENABLE_MOB_NAME = "SpawnMobs.WithName.Enable";
    public static final String PREFIX_MOB_NAME = "SpawnMobs.WithName.PrefixName";
    public static final String CUSTOM_HEALTH_MOBS = "SpawnMobs.CustomMobsHealth.Enable";
    public static final String MAX_HEALTH_MOBS = "SpawnMobs.CustomMobsHealth.MaxHealth";
    //Drops
    public static final String ENABLE_RANDOM_DROP = "RandomRemoveItem.Enable";
    public static final String TOTAL_REMOVE_ITEM_SLOT = "RandomRemoveItem.RemoveSlot";
    public static final String TOTAL_REMOVE_ITEMSTACK = "RandomRemoveItem.StackItemRemove";
    public static final String KEEPINVETORY_REMOVE = "RandomRemoveItem.OnKeepInventoryTrue";
    public static final String ENABLE_DROP_MONEY = "DropMoney.Enable";
    public static final String PERCENT_DROP_MONEY = "DropMoney.Percent";
    public static final String ENCHANT_DROP_MONEY = "DropMoney.Enchanted";
    public static final String CUSTOMDATA_DROP_MONEY = "DropMoney.CustomModelData";
    public static final String ITEM_DROP_MONEY = "DropMoney.Item";
    public static final String ITEM_DROP_NAME = "DropMoney.CustomNameDrop";
    public static final String USE_DECIMALS_NAME = "DropMoney.UseDecimals";

    //EXPModifier
    public static final String ENABLE_EXP_MODIFIER = "EXPDropModifier.Enable";
    public static final String ACTION_EXP_MODIFIER = "EXPDropModifier.Action";
    public static final String PERCENT_EXP_MODIFIER = "EXPDropModifier.EXPDropPercent";
    /**
     * Bare key, unlike PERCENT_EXP_MODIFIER, because it is only read as a child of
     * "Group.<name>.", where insertPermSection writes it.
     */
    public static final String PERCENT_EXP_MODIFIER_GROUP = "EXPDropPercent";
    public static final String KEEP_REMAINING_EXP = "EXPDropModifier.KeepRemainingExp";
    public static final String ENABLE_DROP_EXP_AS_ITEM = "EXPDropModifier.DropAsItem.Enable";
    public static final String ITEM_DROP_EXP = "EXPDropModifier.DropAsItem.Item";
    public static final String ENCHANT_DROP_EXP = "EXPDropModifier.DropAsItem.Enchanted";
    public static final String CUSTOMDATA_DROP_EXP = "EXPDropModifier.DropAsItem.CustomModelData";
    public static final String ITEM_DROP_EXP_NAME = "EXPDropModifier.DropAsItem.CustomNameDrop";
    //Command Settings
    public static final String DEATH_SERVER_KILLER_COMMAND_ENABLE = "PlayerKilledCommand.Enable";
    public static final String DEATH_SERVER_KILLER_COMMAND = "PlayerKilledCommand.ServerCommand";
    public static final String DEATH_SERVER_COMMAND_ENABLE = "RunCommandWhenDeath.Enable";
    public static final String DEATH_SERVER_COMMAND = "RunCommandWhenDeath.ServerCommand";

    //Misc
    public static final String DEBUG_CONFIG = "Debug";
    public static final String CHECK_UPDATE_HOURS = "CheckUpdate";
    public static final String CHECK_VERSION = "Version";
    public static final String POTION_ENABLE = "ApplyPotionOnRespawn";

    /**
     * Decides in three steps: ops and holders of the bypass permission always pass; if per-group
     * settings are off, everyone passes; otherwise the player's group entry decides.
     */
    public static boolean isDeathCoordinatesAllowed(final Player player) {
        if (player.isOp() || player.hasPermission("deathpenalty.bypassALL")) {
            return true;
        }

        if (!getBoolean(Settings.USER_PERGROUP)) {
            return true;
        }

        // The group name is spliced into "Group.<name>.DeathCoordinates", and a missing entry
        // falls back to true, so a group without the key still shows coordinates.
        final String group = Group.getGroup(player);
        return getConfig().getBoolean("Group." + group + "." + Settings.DEATH_COORDINATES, true);
    }

    public static int getMaxHealthLimit() {
        // Clamped to at least 1, so a configured 0 or -5 becomes 1; the default is 20 when the key
        // is absent.
        return Math.max(1, getConfig().getInt(LIMIT_MAX_HEALTH, 20));
    }

    public static int getMaxFoodLimit() {
        // Food may go down to 0, unlike health; a negative value such as -3 is raised to 0.
        return Math.max(0, getConfig().getInt(LIMIT_MAX_FOOD, 20));
    }

    public static int getMaxSaturationLimit() {
        return Math.max(0, getConfig().getInt(LIMIT_MAX_SATURATION, 20));
    }

    /**
     * Reads through the plugin instance each time, so it sees values changed by a reload or by the
     * GUI setters.
     */
    public static boolean getBoolean(final String path) {
        return DeathPenaltyPlugin.getInstance().getConfig().getBoolean(path);
    }

    public static boolean getBoolean(final String path, final boolean def) {
        return DeathPenaltyPlugin.getInstance().getConfig().getBoolean(path, def);
    }

    public static FileConfiguration getConfig() {
        return DeathPenaltyPlugin.getInstance().getConfig();
    }

    @Nullable
    public static String getConfigString(final String path) {
        return DeathPenaltyPlugin.getInstance().getConfig().getString(path);
    }

    public static String getConfigString(String path, String def) {
        return DeathPenaltyPlugin.getInstance().getConfig().getString(path, def);
    }


    /**
     * Returns the boxed result of getDouble, which yields 0.0 rather than null when the path is
     * missing.
     */
    @NotNull
    public static Double getDouble(final String path) {
        return DeathPenaltyPlugin.getInstance().getConfig().getDouble(path);
    }

    public static int getINT(final String path) {
        return DeathPenaltyPlugin.getInstance().getConfig().getInt(path);
    }

    @NotNull
    public static List<String> getEnableWorld() {
        // Yields an empty list when EnabledWorlds is absent, so any world lookup then reports
        // disabled.
        return DeathPenaltyPlugin.getInstance().getConfig().getStringList(Settings.ENABLE_WORLD);
    }

    /**
     * Only a label for display; the actual choice between percent and flat is made separately in
     * each money getter.
     */
    public static String getIsPercent() {
        return getBoolean(Settings.IS_PERCENT) ? "Percent" : "Flat";
    }

    /**
     * The group string is prefixed with no separator, so callers must pass it already ending in a
     * dot, e.g. "Group.vip." gives "Group.vip.MoneyLost". In percent mode the value is read as an
     * int and shown as "5%"; in flat mode it is read as a double and shown after the money symbol
     * as "5.0".
     */
    public static String getMoneyLostGroup(String group) {
        return getBoolean(Settings.IS_PERCENT) ? getINT(group + Settings.LOST_MONEY) + "%" : GetMessageConfig.getConfigMsg().getString("MoneySymbol") + getDouble(group + Settings.LOST_MONEY);
    }

    public static String getMoneyLost() {
        return getBoolean(Settings.IS_PERCENT) ? getINT(Settings.LOST_MONEY) + "%" : GetMessageConfig.getConfigMsg().getString("MoneySymbol") + getDouble(Settings.LOST_MONEY);
    }

    /**
     * The minimum is read as an int, so a flat minimum of 100 shows as the money symbol followed
     * by "100" without decimals; the same dotted-prefix rule applies to the group argument.
     */
    public static String getMoneyLostMinGroup(String group) {
        return GetMessageConfig.getConfigMsg().getString("MoneySymbol") + getINT(group + Settings.DEATH_MONEY_MIN);
    }

    public static String getMoneyLostMin() {
        return GetMessageConfig.getConfigMsg().getString("MoneySymbol") + getINT(Settings.DEATH_MONEY_MIN);
    }

    /**
     * Saves before reformatting because the updater works from the file on disk; an unsaved
     * version value would be lost.
     */
    public static void insertVersion(String input) {
        getConfig().set(Settings.CHECK_VERSION, input);
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }

    public static void reFormatConfig() {
        final File configFile = new File(DeathPenaltyPlugin.getInstance().getDataFolder(), "config.yml");
        try {
            // The "Group" and "RespawnPotionEffect" sections are passed as sections the updater
            // leaves as they are, so user-added groups and effects survive the rewrite.
            ConfigUpdater.update(DeathPenaltyPlugin.getInstance(), "config.yml", configFile, List.of("Group", "RespawnPotionEffect"));
        } catch (IOException e) {
            // An I/O failure is only printed; the reload below still runs, against whatever file
            // is on disk.
            e.printStackTrace();
        }
        DeathPenaltyPlugin.getInstance().reloadCommand();
    }

    public static String getMonsterSpawn() {
        // Returns a green or red label from the language messages.
        return getBoolean(ENABLE_MOBS) ? "<green>" + LanguageUtils.getMessage("EnableMsgString") + "</green>" : "<red>" + LanguageUtils.getMessage("DisableMsgString") + "</red>";
    }

    public static String getPotionEffect() {
        return getBoolean(POTION_ENABLE) ? "<green>" + LanguageUtils.getMessage("EnableMsgString") + "</green>" : "<red>" + LanguageUtils.getMessage("DisableMsgString") + "</red>";
    }

    /**
     * Reports the mob-helmet toggle.
     */
    public static String getMobHelmet() {
        return getBoolean(MOB_HELMET) ? "<green>" + LanguageUtils.getMessage("EnableMsgString") + "</green>" : "<red>" + LanguageUtils.getMessage("DisableMsgString") + "</red>";
    }
}
