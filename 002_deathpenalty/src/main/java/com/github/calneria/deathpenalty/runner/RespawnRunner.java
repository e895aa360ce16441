/*
 * Sets a respawned player's health, food and saturation from per-group or global config, then
 * optionally adds respawn potion effects. It is scheduled by the respawn listener a few ticks
 * after respawn and holds the target player for that single run.
 */
package com.github.calneria.deathpenalty.runner;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Group;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.listener.PlayerRespawnListener;

import java.util.Objects;

import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class RespawnRunner extends BukkitRunnable {

    private final DeathPenaltyPlugin plugin;
    /**
     * Food is reduced from this fixed maximum rather than from the player's current food level.
     */
    private static final int FOOD_LEVEL_MAX_VALUE = 20;
    private final Player player;

    public RespawnRunner(Player player, DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        this.player = player;
    }

    @Override
    public void run() {
        FileConfiguration config = plugin.getConfig();
        // Computed even when UserPerPermission is false, though only the per-group branch uses it.
        String playerGroup = Group.getGroup(player);

        if (config.getBoolean("UserPerPermission")) {
            // Health becomes max health minus the configured bar amount, e.g. 20 max and 6 removed
            // leaves 14.
            player.setHealth(Objects.requireNonNull(player.getAttribute(Attribute.GENERIC_MAX_HEALTH)).getValue()
                    - config.getDouble("Group." + playerGroup + ".DeathRemoveHealthBar"));
            // The result is truncated to int, e.g. removing 4.5 gives 20 - 4.5 = 15.5, stored as
            // 15.
            player.setFoodLevel((int) (FOOD_LEVEL_MAX_VALUE - (config.getDouble("Group." + playerGroup + ".DeathRemoveFoodBar"))));
            player.setSaturation((config.getInt("Group." + playerGroup + ".DeathsetSaturation")));
        } else {
            player.setHealth(Objects.requireNonNull(player.getAttribute(Attribute.GENERIC_MAX_HEALTH)).getValue()
                    - config.getDouble("DeathRemoveHealthBar"));
            player.setFoodLevel((int) (FOOD_LEVEL_MAX_VALUE - (config.getDouble("DeathRemoveFoodBar"))));
            player.setSaturation((config.getInt("DeathsetSaturation")));
        }
        // Delegates to the listener's static helper so potion handling is shared with its config
        // parsing.
        if (Settings.getBoolean("ApplyPotionOnRespawn")) {
            PlayerRespawnListener.addPotion(player);
        }
    }
}
