package com.github.calneria.deathpenalty.utils.bossbar;

import com.github.calneria.deathpenalty.scheduler.TaskHandle;

import java.util.function.Consumer;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Consumer that smoothly counts down a provided BossBar and stops/removes it
 * when time runs out or the player is no longer online.
 */
class BarCountdown implements Consumer<TaskHandle> {

    private final BossBar bar;
    private final Player player;
    private int timeLeft;
    private final int timeTotal;

    BarCountdown(BossBar bar, int seconds, Player player) {
        this.bar = bar;
        this.player = player;
        this.timeTotal = seconds;
        this.timeLeft = seconds;
    }

    @Override
    public void accept(TaskHandle task) {
        // The countdown also stops early if the bar's viewers were cleared elsewhere, not only
        // when the player leaves.
        if (player == null || !player.isOnline() || bar.getPlayers().isEmpty()) {
            bar.removeAll();
            task.cancel();
            return;
        }

        if (timeLeft > 0) {
            // Progress falls from full toward 1/timeTotal. With seconds = 4 it shows 1.0, 0.75, 0.5,
            // 0.25, and then the bar is removed. A total of zero never reaches this division.
            double progress = Math.max(0.0, Math.min(1.0, (double) timeLeft / timeTotal));
            bar.setProgress(progress);
            timeLeft--;
        } else {
            bar.removeAll();
            task.cancel();
        }
    }
}
