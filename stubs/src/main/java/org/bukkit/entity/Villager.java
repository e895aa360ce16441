// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.entity;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.Locale;

public interface Villager extends LivingEntity {
    void setProfession(Profession profession);

    void setVillagerType(Type type);

    enum Profession implements Keyed {
        CLERIC;

        @Override
        public NamespacedKey getKey() {
            return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        }
    }

    /** The biome style of a villager. */
    enum Type implements Keyed {
        PLAINS;

        @Override
        public NamespacedKey getKey() {
            return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        }
    }
}
