package com.github.calneria.deathpenalty.utils.bossbar;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Display and manage boss bar to players
 */
public class BossBarHandler {
    DeathPenaltyPlugin plugin;
    public BossBarHandler(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Send a BossBar to the provided player and start a lightweight countdown
     * that updates once per second for {@code time} seconds.
     *
     * @param bar Bossbar to Display
     * @param time Time to live in seconds
     * @param player Player to display to
     */
    public void sendBar(BossBar bar, int time, Player player) {
        bar.addPlayer(player);
        // Both tasks start now. The delayed removeAll below ends the bar at time * 20 ticks
        // independently, and once the viewers are gone the countdown cancels itself on its next
        // run.
        plugin.getPluginScheduler().repeatEntity(player, 0L, 20L, new BarCountdown(bar, time, player));
        plugin.getPluginScheduler().runEntityLater(player, time * 20L, bar::removeAll);
    }
}
