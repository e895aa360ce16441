// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/** Every item gets a {@link CraftMetaItem}; air gets none. */
public final class StandInItemFactory implements ItemFactory {

    public static final StandInItemFactory INSTANCE = new StandInItemFactory();

    private StandInItemFactory() {
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        return material.isAir() ? null : new CraftMetaItem();
    }
}
