// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * What a player sees while an inventory is open: the top inventory above the bottom (player) inventory.
 * Raw slots count the top inventory first, then the bottom one. A class, as in Bukkit.
 */
public abstract class InventoryView {

    /** Raw slot of a click outside the window. */
    public static final int OUTSIDE = -999;

    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public abstract InventoryType getType();

    public void setCursor(ItemStack item) {
        getPlayer().setItemOnCursor(item);
    }

    public ItemStack getCursor() {
        return getPlayer().getItemOnCursor();
    }

    /** The inventory a raw slot belongs to, or null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) {
            return null;
        }
        if (rawSlot < 0) {
            throw new IllegalArgumentException("Negative raw slot " + rawSlot);
        }
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /**
     * Converts a raw slot to the index inside its inventory. Below the top inventory the window shows the
     * player's storage rows (indexes 9-35) and then the hotbar (0-8); the player's own view (CRAFTING)
     * also shows the armour (39-36) before them and the off hand (40) last.
     */
    public int convertSlot(int rawSlot) {
        int numInTop = getTopInventory().getSize();
        if (rawSlot < numInTop) {
            return rawSlot;
        }
        int slot = rawSlot - numInTop;
        if (getType() == InventoryType.CRAFTING) {
            if (slot < 4) {
                return 39 - slot;
            }
            if (slot == 40) {
                return 40;
            }
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }
}
