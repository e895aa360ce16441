// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * An enchantment type; the constants use their 1.20.5+ names.
 */
public abstract class Enchantment implements Keyed {
    public static final Enchantment UNBREAKING = of("unbreaking", 3);
    public static final Enchantment LURE = of("lure", 3);

    public abstract int getMaxLevel();

    @Override
    public String toString() {
        return "Enchantment[" + getKey() + "]";
    }

    private static Enchantment of(String key, int maxLevel) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        return new Enchantment() {
            @Override
            public NamespacedKey getKey() {
                return namespacedKey;
            }

            @Override
            public int getMaxLevel() {
                return maxLevel;
            }
        };
    }
}
