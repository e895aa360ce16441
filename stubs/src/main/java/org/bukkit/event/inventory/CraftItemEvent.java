// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/**
 * A click on a crafting result; handlers of {@link InventoryClickEvent} receive it too. The view's top
 * inventory must be a {@link CraftingInventory}.
 */
public class CraftItemEvent extends InventoryClickEvent {

    public CraftItemEvent(InventoryView what, InventoryType.SlotType type, int slot, ClickType click,
                          InventoryAction action) {
        super(what, type, slot, click, action);
    }

    @Override
    public CraftingInventory getInventory() {
        return (CraftingInventory) super.getInventory();
    }
}
