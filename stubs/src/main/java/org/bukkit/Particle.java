// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit;

/**
 * Particle effects.
 */
public enum Particle {
    ENCHANT, HAPPY_VILLAGER, HEART, SOUL, TOTEM_OF_UNDYING
}
