// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.scheduler;

/** A task handed to the {@link BukkitScheduler}. */
public interface BukkitTask {
    /** Stops further runs; a run already in progress completes. */
    void cancel();
}
