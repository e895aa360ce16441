// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.entity;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.Locale;

/**
 * Entity types; every living type except PLAYER and ARMOR_STAND has a {@code <NAME>_SPAWN_EGG} material.
 */
public enum EntityType implements Keyed {
    ITEM(false), EXPERIENCE_ORB(false),
    ALLAY, ARMADILLO, AXOLOTL, BAT, BEE, BLAZE, BOGGED, BREEZE, CAMEL, CAT, CAVE_SPIDER, CHICKEN, COD, COW,
    CREAKING, CREEPER, DOLPHIN, DONKEY, DROWNED, ELDER_GUARDIAN, ENDER_DRAGON, ENDERMAN, ENDERMITE, EVOKER, FOX,
    FROG, GHAST, GLOW_SQUID, GOAT, GUARDIAN, HOGLIN, HORSE, HUSK, IRON_GOLEM, LLAMA, MAGMA_CUBE, MOOSHROOM, MULE,
    OCELOT, PANDA, PARROT, PHANTOM, PIG, PIGLIN, PIGLIN_BRUTE, PILLAGER, POLAR_BEAR, PUFFERFISH, RABBIT, RAVAGER,
    SALMON, SHEEP, SHULKER, SILVERFISH, SKELETON, SKELETON_HORSE, SLIME, SNIFFER, SNOW_GOLEM, SPIDER, SQUID,
    STRAY, STRIDER, TADPOLE, TRADER_LLAMA, TROPICAL_FISH, TURTLE, VEX, VILLAGER, VINDICATOR, WANDERING_TRADER,
    WARDEN, WITCH, WITHER, WITHER_SKELETON, WOLF, ZOGLIN, ZOMBIE, ZOMBIE_HORSE, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN,
    ARMOR_STAND, PLAYER, UNKNOWN(false);

    private final boolean living;

    EntityType() {
        this(true);
    }

    EntityType(boolean living) {
        this.living = living;
    }

    /** Whether entities of this type are living entities. */
    public boolean isAlive() {
        return living;
    }

    @Override
    public NamespacedKey getKey() {
        return this == UNKNOWN ? null : NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
