/*
 * Serves PlaceholderAPI placeholders under the "dp" prefix with death and money-loss statistics
 * for a player. Fixed names such as total_death are answered from per-player or top-player lookups
 * in ProcessDB. Names starting with total_money_lost_ are answered from global stats for the text
 * after that prefix. Money values are formatted by GetMessageConfig.fixMoney.
 */
package com.github.calneria.deathpenalty.placeholder;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.database.ProcessDB;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class PlayerStats extends PlaceholderExpansion {

    /**
     * This runs at construction, so the plugin's static instance must already be set.
     */
    private final String VERSION = DeathPenaltyPlugin.getInstance().getDescription().getVersion();
    private final DeathPenaltyPlugin plugin;

    public PlayerStats(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "dp";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "example-author";
    }

    @NotNull
    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String identifier) {
        if (player == null) {
            return "";
        }

        switch (identifier) {
            case "total_death":
                // Each lookup builds its own ProcessDB from the shared plugin.
                return new ProcessDB(plugin).getPlayerStats(player, "total_death") + " death";
            case "money_lost_player":
                return GetMessageConfig.fixMoney(new ProcessDB(plugin).getPlayerStats(player, "player_lost"));
            case "top_death":
                return new ProcessDB(plugin).getTopPlayers("total_death");
            case "top_money_lost":
                return new ProcessDB(plugin).getTopPlayers("total_money_lost");
        }
        if (identifier.startsWith("total_money_lost_")) {
            // For "total_money_lost_world", split gives ["", "world"], so args[1] is "world". The
            // bare prefix gives no second element, which leads to "0".
            String[] args = identifier.split("total_money_lost_");
            if (args.length > 1) {
                return GetMessageConfig.fixMoney(new ProcessDB(plugin).getGlobalStats(args[1]));
            }
            return "0";
        }
        // A null result tells PlaceholderAPI the placeholder is unknown.
        return null;
    }
}
