// Stand-in of the Paper API (not the real server): Folia schedulers, only so DeathPenalty compiles; unused on Paper.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.function.Consumer;

/** Runs work on the region that owns an entity; {@code retired} runs instead if the entity is removed. */
public interface EntityScheduler {
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);

    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                 long initialDelayTicks, long periodTicks);
}
