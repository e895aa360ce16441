/*
 * Registers bStats custom charts that report how the plugin's config.yml is set up. Both fields
 * are filled when the object is built, from the plugin instance that DeathPenaltyPlugin.onEnable
 * stores before it constructs this class. Each chart gets a lambda rather than a fixed value, so
 * the setting is read again from the held configuration whenever bStats collects chart data.
 * registerMetrics must be called once to attach the charts. Booleans and numbers are sent as text,
 * and one drilldown chart groups servers by money mode.
 */
package com.github.calneria.deathpenalty;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.DrilldownPie;
import org.bstats.charts.SimplePie;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public class BStatsMetrics {

    Metrics metrics = new Metrics(DeathPenaltyPlugin.getInstance(), 12267);
    /**
     * Captured once at construction, and every chart lambda below reads this same object, so the
     * charts report whatever it holds when bStats polls them.
     */
    FileConfiguration config = DeathPenaltyPlugin.getInstance().getConfig();

    public void registerMetrics() {
        metrics.addCustomChart(new SimplePie("userpergroup", () -> Boolean.toString(config.getBoolean("UserPerPermission"))));
        metrics.addCustomChart(new SimplePie("spawn_mobs", () -> Boolean.toString(config.getBoolean("SpawnMobs.Enable"))));
        metrics.addCustomChart(new SimplePie("spawn_mobs_helmet", () -> Boolean.toString(config.getBoolean("SpawnMobs.WithHelmet"))));
        metrics.addCustomChart(new SimplePie("disable_drop_mobs", () -> Boolean.toString(config.getBoolean("SpawnMobs.DisableMobsDrop"))));
        metrics.addCustomChart(new SimplePie("mobs_name", () -> Boolean.toString(config.getBoolean("SpawnMobs.WithName.Enable"))));
        metrics.addCustomChart(new SimplePie("mobs_custom_health", () -> Boolean.toString(config.getBoolean("SpawnMobs.CustomMobsHealth.Enable"))));
        // Doubles go through String.valueOf, so a MaxHealth of 40 appears as the slice "40.0".
        metrics.addCustomChart(new SimplePie("max_mobs_custom_health", () -> String.valueOf(config.getDouble("SpawnMobs.CustomMobsHealth.MaxHealth"))));
        // A missing MobType key is reported as ZOMBIE through the getString default.
        metrics.addCustomChart(new SimplePie("monster_type", () -> config.getString("SpawnMobs.MobType", "ZOMBIE")));
        metrics.addCustomChart(new SimplePie("death_money_min", () -> String.valueOf(config.getDouble("DeathMoneyMin"))));
        metrics.addCustomChart(new SimplePie("death_remove_healthbar", () -> String.valueOf(config.getDouble("DeathRemoveHealthBar"))));
        metrics.addCustomChart(new SimplePie("death_remove_foodbar", () -> String.valueOf(config.getDouble("DeathRemoveFoodBar"))));
        metrics.addCustomChart(new SimplePie("death_set_saturation", () -> String.valueOf(config.getDouble("DeathsetSaturation"))));
        metrics.addCustomChart(new SimplePie("check_update", () -> Boolean.toString(config.getBoolean("CheckUpdate"))));
        metrics.addCustomChart(new SimplePie("random_delete_item", () -> Boolean.toString(config.getBoolean("RandomRemoveItem.Enable"))));
        metrics.addCustomChart(new SimplePie("random_delete_item_total", () -> String.valueOf(config.getDouble("RandomRemoveItem.RemoveSlot"))));
        metrics.addCustomChart(new SimplePie("drop_money", () -> Boolean.toString(config.getBoolean("DropMoney.Enable"))));

        metrics.addCustomChart(new DrilldownPie("money_type", () -> {
            Map<String, Map<String, Integer>> map = new HashMap<>();

            String isPercent = config.getString("IsPercent");
            Map<String, Integer> entry = new HashMap<>();
            entry.put(isPercent, 1);
            assert isPercent != null;
            // Bukkit's getString turns a YAML boolean into its text, so IsPercent: true yields
            // {"Percent": {"true": 1}} and false yields {"Flat": {"false": 1}}. Any other text
            // leaves the map empty.
            if (isPercent.equals("true")) {
                map.put("Percent", entry);
            } else if (isPercent.equals("false")) {
                map.put("Flat", entry);
            }
            return map;
        }));
    }
}
