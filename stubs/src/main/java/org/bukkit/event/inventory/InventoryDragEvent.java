// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A drag spreading the cursor stack over several raw slots of a view. */
public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList handlers = new HandlerList();
    private final Map<Integer, ItemStack> addedItems;
    private final ItemStack oldCursor;

    /**
     * @param oldCursor the cursor before the drag
     * @param slots     raw slot to the stack it will hold after the drag
     */
    public InventoryDragEvent(InventoryView what, ItemStack oldCursor, Map<Integer, ItemStack> slots) {
        super(what);
        this.oldCursor = oldCursor;
        this.addedItems = new HashMap<>(slots);
    }

    public Set<Integer> getRawSlots() {
        return Collections.unmodifiableSet(addedItems.keySet());
    }

    /** A copy of the cursor as it was before the drag. */
    public ItemStack getOldCursor() {
        return oldCursor == null ? null : oldCursor.clone();
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
