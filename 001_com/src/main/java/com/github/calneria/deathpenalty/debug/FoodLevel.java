/*
 * Prints the exhaustion, food level and saturation to any player holding deathpenalty.admin on
 * every move event while DebugFood is true; the constructor registers the listener with the plugin
 * manager, so creating one instance activates it.
 */
package com.github.calneria.deathpenalty.debug;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class FoodLevel implements Listener {

    private DeathPenaltyPlugin plugin;

    public FoodLevel(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // The config is fetched again on each event, so a reload through the deathpenalty command
        // turns this output on or off without registering the listener again.
        FileConfiguration config = plugin.getConfig();
        Player player = event.getPlayer();
        if(player.hasPermission("deathpenalty.admin")) {
            if (config.getBoolean("DebugFood")) {
                player.sendMessage(ChatColor.AQUA + "Player Exhaustion : " + ChatColor.YELLOW + player.getExhaustion());
                player.sendMessage(ChatColor.AQUA + "Player FoodLevel : " + ChatColor.YELLOW + player.getFoodLevel());
                player.sendMessage(ChatColor.AQUA + "Player Saturation : " + ChatColor.YELLOW + player.getSaturation());
            }
        }
    }

}
