/*
 * Names the kinds of death that can carry a curse and maps a Bukkit damage cause, plus the
 * damaging entity, to one of them. Several causes share a type, and fromCause returns null for
 * deaths that give no curse.
 */
package com.github.calneria.deathpenalty.curse;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageEvent;

public enum DeathCurseType {
    DROWNING,
    FALL,
    STARVATION,
    SUFFOCATION,
    FREEZE,
    FIRE,
    WITHER,
    VOID,
    MAGIC,
    SONIC_BOOM,
    ENTITY_ATTACK,
    PROJECTILE,
    EXPLOSION,
    POISON,
    LIGHTNING,
    DEFAULT;

    public static DeathCurseType fromCause(EntityDamageEvent.DamageCause cause, Entity damager) {
        // An unknown last damage still yields a curse, DEFAULT, rather than none.
        if (cause == null) {
            return DEFAULT;
        }
        return switch (cause) {
            case DROWNING -> DROWNING;
            case FALL -> FALL;
            case STARVATION -> STARVATION;
            case SUFFOCATION -> SUFFOCATION;
            case FREEZE -> FREEZE;
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR, CAMPFIRE -> FIRE;
            case WITHER -> WITHER;
            case VOID -> VOID;
            case MAGIC, DRAGON_BREATH -> MAGIC;
            case SONIC_BOOM -> SONIC_BOOM;
            case PROJECTILE -> PROJECTILE;
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION -> EXPLOSION;
            case POISON -> POISON;
            case LIGHTNING -> LIGHTNING;
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK -> ENTITY_ATTACK;
            // null means no curse; CurseListener stores nothing for these deaths.
            case SUICIDE, CUSTOM -> null; // No curse for suicide / custom deaths
            default -> {
                // Causes not listed above fall here; a projectile damager still maps to
                // PROJECTILE, and anything else maps to DEFAULT.
                if (damager instanceof Projectile) {
                    yield PROJECTILE;
                }
                yield DEFAULT;
            }
        };
    }
}
