// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.Locale;

/**
 * Entity attributes. The pre-1.21.3 {@code GENERIC_*} names are kept and have the same key as the new name
 * (GENERIC_MAX_HEALTH and MAX_HEALTH are both {@code minecraft:max_health}).
 */
public enum Attribute implements Keyed {
    MAX_HEALTH, FOLLOW_RANGE, KNOCKBACK_RESISTANCE, MOVEMENT_SPEED, FLYING_SPEED, ATTACK_DAMAGE, ATTACK_KNOCKBACK,
    ATTACK_SPEED, ARMOR, ARMOR_TOUGHNESS, FALL_DAMAGE_MULTIPLIER, LUCK, MAX_ABSORPTION, SAFE_FALL_DISTANCE, SCALE,
    STEP_HEIGHT, GRAVITY, JUMP_STRENGTH, BLOCK_INTERACTION_RANGE, ENTITY_INTERACTION_RANGE,
    GENERIC_MAX_HEALTH, GENERIC_FOLLOW_RANGE, GENERIC_KNOCKBACK_RESISTANCE, GENERIC_MOVEMENT_SPEED,
    GENERIC_ATTACK_DAMAGE, GENERIC_ATTACK_SPEED, GENERIC_ARMOR, GENERIC_ARMOR_TOUGHNESS, GENERIC_LUCK;

    private final NamespacedKey key;

    Attribute() {
        this.key = NamespacedKey.minecraft(name().replaceFirst("^GENERIC_", "").toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
