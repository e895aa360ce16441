// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack lying in the world. */
public class StandInItem extends StandInEntity implements Item {

    private final ItemStack stack;

    public StandInItem(StandInServer server, Location location, ItemStack stack) {
        super(server, EntityType.ITEM, location);
        this.stack = stack.clone();
    }

    /** The stack itself, as on a real server: changing its amount changes the dropped item. */
    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    /** The custom name, else the item's display name or its material as the game names it. */
    @Override
    public String getName() {
        if (getCustomName() == null && stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()) {
            return stack.getItemMeta().getDisplayName();
        }
        return getCustomName() != null ? getCustomName() : nameOf(stack.getType().name());
    }
}
