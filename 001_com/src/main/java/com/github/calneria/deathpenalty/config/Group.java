/*
 * Picks a player's group name from the Group section of the main settings, returning 'default'
 * when the section is missing or no group permission is held.
 */
package com.github.calneria.deathpenalty.config;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class Group {

    public static String getGroup(Player player) {
        FileConfiguration config = Settings.getConfig();
        String group = "default";
        ConfigurationSection groupSection = config.getConfigurationSection("Group");

        if (groupSection == null) return group;

        // Later matching keys overwrite earlier ones, so the last permitted group wins.
        for (String section : groupSection.getKeys(false)) {
            if (player.hasPermission("deathpenalty.group." + section)) {
                group = section;
            }
        }
        return group;
    }
}
