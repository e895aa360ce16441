// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off
 * hand. {@link #addItem} fills slots 0-35 only; the main hand is hotbar slot 0.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    public static final int HELMET = 39;
    public static final int OFF_HAND = 40;
    private static final int MAIN_HAND = 0;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    /** The stack in the slot, or an empty (air) stack, as the hand getters of a real server return. */
    private ItemStack orAir(int slot) {
        ItemStack item = getItem(slot);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(MAIN_HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(MAIN_HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
