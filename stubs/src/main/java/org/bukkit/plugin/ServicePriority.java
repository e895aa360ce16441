// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.plugin;

/** Ranks providers of the same service; the highest is returned first. */
public enum ServicePriority {
    Normal
}
