// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** An open window: a top inventory over the player's own inventory. */
public class StandInInventoryView extends InventoryView {

    private final HumanEntity player;
    private final Inventory top;
    private final PlayerInventory bottom;

    public StandInInventoryView(HumanEntity player, Inventory top, PlayerInventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    public String getTitle() {
        return top instanceof StandInInventory inventory ? inventory.getTitle() : top.getType().name();
    }

    /** Raw slots in this window: the top inventory, then storage and hotbar (and armour and off hand in the player's own view). */
    public int countSlots() {
        return top.getSize() + (getType() == InventoryType.CRAFTING ? 41 : 36);
    }

    /** The stack at a raw slot, or null (empty or outside). */
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot < 0) {
            return InventoryType.SlotType.OUTSIDE;
        }
        if (rawSlot < top.getSize()) {
            if (getType() == InventoryType.CRAFTING || getType() == InventoryType.WORKBENCH) {
                return rawSlot == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
            }
            return InventoryType.SlotType.CONTAINER;
        }
        int slot = convertSlot(rawSlot);
        if (slot < 9) {
            return InventoryType.SlotType.QUICKBAR;
        }
        return slot >= 36 && slot < 40 ? InventoryType.SlotType.ARMOR : InventoryType.SlotType.CONTAINER;
    }
}
