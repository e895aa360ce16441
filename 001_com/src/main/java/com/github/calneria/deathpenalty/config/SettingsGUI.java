/*
 * Backs a settings editor. Read helpers turn config values into booleans, numbers, strings or
 * colored enabled/disabled labels. Each mutator changes one path in the shared live config, saves
 * it, then calls reFormatConfig. The save has to come first, because the updater rewrites
 * config.yml from the file on disk and the plugin is then reloaded. Group entries and respawn
 * potion effects are created with fixed default values and removed by setting their section to
 * null.
 */
package com.github.calneria.deathpenalty.config;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.tchristofferson.configupdater.ConfigUpdater;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

public class SettingsGUI {

    public static boolean checkWorldBoolean(String name) {
        // Exact, case-sensitive match against the EnabledWorlds list.
        return Settings.getEnableWorld().contains(name);
    }

    public static String checkWorldsName(String name) {
        if (checkWorldBoolean(name)) {
            return "<green>" + LanguageUtils.getMessage("EnableMsgString", "Enable") + "</green>";
        }
        return "<red>" + LanguageUtils.getMessage("DisableMsgString", "Disable") + "</red>";
    }

    public static boolean checkSettingsBoolean(String name) {
        return Settings.getBoolean(name);
    }

    /**
     * Toggles membership: a listed world is removed and an unlisted one appended. The list is then
     * written back with set, so the change reaches the config before saving.
     */
    public static void setWorldName(String name) {
        final List<String> list = Settings.getConfig().getStringList(Settings.ENABLE_WORLD);
        if (checkWorldBoolean(name)) {
            list.remove(name);
        } else {
            list.add(name);
        }
        Settings.getConfig().set(Settings.ENABLE_WORLD, list);
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }

    public static String checkSettings(String name) {
        if (Settings.getBoolean(name)) {
            return "<green>" + LanguageUtils.getMessage("EnableMsgString", "Enable") + "</green>";
        }
        return "<red>" + LanguageUtils.getMessage("DisableMsgString", "Disable") + "</red>";
    }

    public static int checkIntSettings(String name) {
        return Settings.getINT(name);
    }

    @Nullable
    public static String checkStringSettings(String name) {
        return Settings.getConfigString(name);
    }

    /**
     * Flips the boolean at the path; a missing key reads as false and is therefore written as
     * true.
     */
    public static void setBooleanSettings(String name) {
        final boolean setting = Settings.getBoolean(name);
        if (setting) {
            Settings.getConfig().set(name, false);
        } else {
            Settings.getConfig().set(name, true);
        }
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }

    /**
     * Toggles a string setting between "drop" and "delete": only an exact "drop" becomes "delete",
     * and any other text, including "delete", becomes "drop". The path must already hold a string.
     */
    public static void setBooleanSettingsCustom(String name) {
        final String setting = Settings.getConfigString(name);
        assert setting != null;
        if (setting.contentEquals("drop")) {
            Settings.getConfig().set(name, "delete");
        } else {
            Settings.getConfig().set(name, "drop");
        }
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }

    public static void setNumber(final String name, final int number) {
        Settings.getConfig().set(name, number);
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }

    public static void setString(final String name, final String text) {
        Settings.getConfig().set(name, text);
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }

    public static void insertPermSection(String input) {
        // Normalizes the typed name into a key, e.g. "Vip Gold" becomes "vip_gold". The "Group"
        // section must already exist, or requireNonNull throws before anything is written.
        final String groupKey = input.toLowerCase(Locale.ROOT).replace(" ", "_");
        Objects.requireNonNull(Settings.getConfig().getConfigurationSection("Group")).createSection(groupKey);
        // Seeds every per-group key the Settings getters read, so a new group never falls back to
        // missing values.
        Settings.getConfig().set("Group." + groupKey + "." + Settings.LOST_MONEY, 1);
        Settings.getConfig().set("Group." + groupKey + "." + Settings.DEATH_MONEY_MIN, 100);
        Settings.getConfig().set("Group." + groupKey + "." + Settings.DEATH_REMOVE_HEALTH, 6);
        Settings.getConfig().set("Group." + groupKey + "." + Settings.DEATH_REMOVE_FOOD, 6);
        Settings.getConfig().set("Group." + groupKey + "." + Settings.DEATH_SATURATION, 1);
        Settings.getConfig().set("Group." + groupKey + "." + Settings.DEBUFF_DURATION, 10);
        Settings.getConfig().set("Group." + groupKey + "." + Settings.PERCENT_EXP_MODIFIER_GROUP, 10);
        Settings.getConfig().set("Group." + groupKey + "." + Settings.DEATH_COORDINATES, true);
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }

    public static void insertPotionEffect(String input) {
        // Uses the input as the key without normalizing it, unlike group names, and requires an
        // existing "RespawnPotionEffect" section.
        Objects.requireNonNull(Settings.getConfig().getConfigurationSection("RespawnPotionEffect")).createSection(input);
        Settings.getConfig().set("RespawnPotionEffect." + input + ".Duration", 20);
        Settings.getConfig().set("RespawnPotionEffect." + input + ".Amplifier", 1);
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }


    public static void deletePermSection(String input) {
        // Setting a path to null removes that key and its whole subtree from the configuration.
        Settings.getConfig().set("Group." + input, null);
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }

    public static void deletePotionSection(String section) {
        Settings.getConfig().set("RespawnPotionEffect." + section, null);
        DeathPenaltyPlugin.getInstance().saveConfig();
        reFormatConfig();
    }

    public static void reFormatConfig() {
        final File configFile = new File(DeathPenaltyPlugin.getInstance().getDataFolder(), "config.yml");
        try {
            // Passes four sections to the updater to leave as they are, two more than
            // Settings.reFormatConfig, so user-edited "Database" and "Limits" contents are kept
            // when saving from here.
            ConfigUpdater.update(DeathPenaltyPlugin.getInstance(), "config.yml", configFile, List.of("Group", "RespawnPotionEffect", "Database", "Limits"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        DeathPenaltyPlugin.getInstance().reloadCommand();
    }
}
