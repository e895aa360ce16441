// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit;

import java.util.Locale;

/**
 * Particle effects.
 */
public enum Particle implements Keyed {
    ANGRY_VILLAGER, BUBBLE, CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, DAMAGE_INDICATOR, DRAGON_BREATH, DRIPPING_WATER, DUST,
    ENCHANT, ENCHANTED_HIT, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FALLING_DUST, FIREWORK, FLAME, GLOW,
    HAPPY_VILLAGER, HEART, INSTANT_EFFECT, ITEM, LARGE_SMOKE, LAVA, NOTE, POOF, PORTAL, REVERSE_PORTAL, SCULK_SOUL,
    SMOKE, SNOWFLAKE, SOUL, SOUL_FIRE_FLAME, SPLASH, TOTEM_OF_UNDYING, WITCH;

    private final NamespacedKey key;

    Particle() {
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
