// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.Locale;

/**
 * Entity attributes.
 */
public enum Attribute implements Keyed {
    MAX_HEALTH, FOLLOW_RANGE, KNOCKBACK_RESISTANCE, MOVEMENT_SPEED, FLYING_SPEED, ATTACK_DAMAGE, ATTACK_KNOCKBACK,
    ATTACK_SPEED, ARMOR, ARMOR_TOUGHNESS, FALL_DAMAGE_MULTIPLIER, LUCK, MAX_ABSORPTION, SAFE_FALL_DISTANCE, SCALE,
    STEP_HEIGHT, GRAVITY, JUMP_STRENGTH, BLOCK_INTERACTION_RANGE, ENTITY_INTERACTION_RANGE;

    private final NamespacedKey key;

    Attribute() {
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
