// Stand-in for the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> BANNERS = new Tag<>() {
        private final Set<Material> values = Collections.unmodifiableSet(EnumSet.of(Material.WHITE_BANNER,
                Material.RED_BANNER, Material.BLUE_BANNER, Material.BLACK_BANNER));

        @Override
        public NamespacedKey getKey() {
            return NamespacedKey.minecraft("banners");
        }

        @Override
        public boolean isTagged(Material item) {
            return values.contains(item);
        }

        @Override
        public Set<Material> getValues() {
            return values;
        }
    };

    boolean isTagged(T item);

    Set<T> getValues();
}
