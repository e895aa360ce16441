package com.github.calneria.deathpenalty.curse;

import org.bukkit.entity.Player;

/**
 * Per-player scaling: the duration result is multiplied in, and the amplifier result is added on
 * top.
 */
public interface CurseMultiplierProvider {

    /**
     * Returns a multiplier applied to the curse duration for the given player.
     */
    double getDurationMultiplier(Player player, DeathCurse curse);

    /**
     * Returns a flat amplifier bonus applied to the curse for the given player.
     */
    int getAmplifierBonus(Player player, DeathCurse curse);
}
