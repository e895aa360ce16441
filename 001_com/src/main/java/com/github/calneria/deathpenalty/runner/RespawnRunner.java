/*
 * Applies respawn penalties to one player when run, and does nothing if the player has gone
 * offline. If ModifyFoodandHealth is on, it reads the health, food and saturation amounts and the
 * duration from the player's group section or from global keys, depending on UserPerPermission.
 * Each amount covered by a bypass permission keeps its default. Stability multipliers above 1 then
 * make the amounts harsher, and DebuffManager receives the results. Potions are then added
 * separately when ApplyPotionOnRespawn is set and not bypassed.
 */
package com.github.calneria.deathpenalty.runner;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Group;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.debuff.DebuffManager;
import com.github.calneria.deathpenalty.listener.PlayerRespawnListener;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class RespawnRunner implements Runnable {

    private final DeathPenaltyPlugin plugin;
    private static final int FOOD_LEVEL_MAX_VALUE = 20;
    private final Player player;

    public RespawnRunner(Player player, DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        this.player = player;
    }

    @Override
    public void run() {
        // The player may have logged out between scheduling and running.
        if (!player.isOnline()) return;

        FileConfiguration config = plugin.getConfig();
        String playerGroup = Group.getGroup(player);

        if (Settings.getBoolean("ModifyFoodandHealth")) {
            // These defaults stand for a bypassed value: no health or food removed, saturation 5
            // and a duration of 10.
            double removeHealth = 0;
            int removeFood = 0;
            float targetSat = 5F;
            int duration = 10;

            if (config.getBoolean("UserPerPermission")) {
                if (!player.hasPermission("deathpenalty.bypassHealth")) {
                    removeHealth = config.getDouble("Group." + playerGroup + ".DeathRemoveHealthBar");
                }
                if (!player.hasPermission("deathpenalty.bypassFood")) {
                    // The cast truncates, so a configured 3.7 removes 3 food points.
                    removeFood = (int) config.getDouble("Group." + playerGroup + ".DeathRemoveFoodBar");
                }
                if (!player.hasPermission("deathpenalty.bypassSaturation")) {
                    targetSat = (float) config.getDouble("Group." + playerGroup + ".DeathsetSaturation");
                }
                // The group duration falls back to the global DebuffDuration, then to 10, and no
                // permission bypasses it.
                duration = config.getInt("Group." + playerGroup + ".DebuffDuration",
                           config.getInt("DebuffDuration", 10));
            } else {
                if (!player.hasPermission("deathpenalty.bypassHealth")) {
                    removeHealth = config.getDouble("DeathRemoveHealthBar");
                }
                if (!player.hasPermission("deathpenalty.bypassFood")) {
                    removeFood = (int) config.getDouble("DeathRemoveFoodBar");
                }
                if (!player.hasPermission("deathpenalty.bypassSaturation")) {
                    targetSat = (float) config.getDouble("DeathsetSaturation");
                }
                duration = config.getInt("DebuffDuration", 10);
            }

            // Apply stability debuff multipliers
            if (plugin.getStabilityService() != null && plugin.getStabilityService().isEnabled()) {
                double healthMult = plugin.getStabilityService().getHealthMultiplier(player);
                double foodMult = plugin.getStabilityService().getFoodMultiplier(player);
                double satMult = plugin.getStabilityService().getSaturationMultiplier(player);

                // Multipliers of 1 or less are ignored, so stability can only worsen the penalty.
                if (healthMult > 1.0) {
                    removeHealth *= healthMult;
                }
                if (foodMult > 1.0) {
                    // Rounds to the nearest whole point; for example 3 food times 1.5 is 4.5,
                    // which becomes 5.
                    removeFood = (int) Math.round(removeFood * foodMult);
                }
                if (satMult > 1.0) {
                    // Higher multiplier means lower saturation target
                    // Base saturation is 5.0. We scale the lost saturation.
                    float defaultSat = 5F;
                    // Example: targetSat 2 with satMult 2 gives 3 lost, scaled to 6, so the target
                    // is max(0, -1) = 0. A target above 5 counts as 0 lost and stays unchanged.
                    float baseSatLost = Math.max(0, defaultSat - targetSat);
                    float scaledSatLost = (float) (baseSatLost * satMult);
                    targetSat = Math.max(0, defaultSat - scaledSatLost);
                }
            }

            DebuffManager.applyDebuff(player, removeHealth, removeFood, targetSat, duration);
        }

        // Runs whether or not ModifyFoodandHealth is enabled.
        if (Settings.getBoolean("ApplyPotionOnRespawn")) {
            if (!player.hasPermission("deathpenalty.bypassPotion")) {
                PlayerRespawnListener.addPotion(player);
            }
        }
    }
}
