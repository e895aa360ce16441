/*
 * Sends one action-bar message to a player once per second for a given number of seconds, using
 * the plugin's per-entity repeating scheduler. Each task keeps its own counter and cancels itself.
 */
package com.github.calneria.deathpenalty.utils.actionbar;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.scheduler.TaskHandle;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public class CreateActionBar {
    private final DeathPenaltyPlugin plugin;

    public CreateActionBar(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
    }

    public void sendActionbar(Player player, String message, int seconds) {
        plugin.getPluginScheduler().repeatEntity(player, 0L, 20L, new Consumer<TaskHandle>() {
            int time = 0;
            @Override
            public void accept(TaskHandle task) {
                // The count also stops the task, so with seconds = 3 the message is sent on runs 1
                // to 3 and run 4 cancels. Zero or negative seconds, or an offline player, cancel
                // on the first run without sending.
                if (player.isOnline() && time < seconds) {
                    time++;
                    MessageUtils.sendActionBar(player, message);
                } else {
                    task.cancel();
                }
            }
        });
    }
}
