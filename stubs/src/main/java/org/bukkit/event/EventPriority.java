// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
