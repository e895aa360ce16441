/*
 * Resets a player's health, food level and saturation from plugin config values when this
 * scheduled task runs. If the "UserPerPermission" flag is true, the values come from the player's
 * section under "Group.<group>."; otherwise they come from top-level keys.
 */
package com.github.calneria.deathpenalty.runner;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Group;
import com.github.calneria.deathpenalty.debuff.DebuffManager;

import java.util.Objects;

import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class RespwanRunner extends BukkitRunnable {
    private DeathPenaltyPlugin plugin;
    /**
     * This is the full food bar that the configured amount is subtracted from; for example, 6.5
     * gives (int) 13.5 = 13, because the cast truncates.
     */
    private static final int FOOD_LEVEL_MAX_VALUE = 20;
    private Player player;

    public RespwanRunner(Player player, DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        this.player = player;
    }

    @Override
    public void run() {
        FileConfiguration config = plugin.getConfig();
        // The group is looked up on every run, but only the per-group branch uses it.
        String playerGroup = Group.getGroup(player);
        if (config.getBoolean("UserPerPermission")) {
            // Health is max health minus the configured amount, but at least half a heart;
            // setHealth throws if the result is above max.
            player.setHealth(Math.max(DebuffManager.MIN_HEALTH, Objects.requireNonNull(player.getAttribute(Attribute.MAX_HEALTH)).getValue() - config.getDouble("Group." + playerGroup + ".DeathRemoveHealthBar")));
            player.setFoodLevel((int) (FOOD_LEVEL_MAX_VALUE - config.getDouble("Group." + playerGroup + ".DeathRemoveFoodBar")));
            // Saturation is set to the configured value rather than reduced by it.
            player.setSaturation((float) config.getDouble("Group." + playerGroup + ".DeathsetSaturation"));
        } else {
            // For example, a max health of 20 and DeathRemoveHealthBar 8 give 12.
            player.setHealth(Math.max(DebuffManager.MIN_HEALTH, Objects.requireNonNull(player.getAttribute(Attribute.MAX_HEALTH)).getValue() - config.getDouble("DeathRemoveHealthBar")));
            player.setFoodLevel((int) (FOOD_LEVEL_MAX_VALUE - config.getDouble("DeathRemoveFoodBar")));
            player.setSaturation((float) config.getDouble("DeathsetSaturation"));
        }
    }
}
