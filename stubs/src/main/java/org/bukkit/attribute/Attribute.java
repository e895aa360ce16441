// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.attribute;

/**
 * Entity attributes.
 */
public enum Attribute {
    MAX_HEALTH
}
