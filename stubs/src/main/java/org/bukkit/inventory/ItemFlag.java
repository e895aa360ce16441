// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_UNBREAKABLE,
    HIDE_ADDITIONAL_TOOLTIP
}
