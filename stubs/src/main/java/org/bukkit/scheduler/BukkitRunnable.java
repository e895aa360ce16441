// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.scheduler;

/** A task the project subclasses; it never schedules one through this class, so nothing more is here. */
public abstract class BukkitRunnable implements Runnable {
}
