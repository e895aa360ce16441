// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {

    /** A new, empty meta for the material, or null for materials that cannot hold one (air). */
    ItemMeta getItemMeta(Material material);
}
