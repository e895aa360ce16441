// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import standin.server.StandInEntity;

/**
 * A container with its holder and title. As on a real server, {@link #setItem} stores a copy and
 * {@link #getItem} returns the stored stack itself, so changing its amount changes the inventory.
 */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] items;

    /** @param title the title as legacy (section-sign) text; null gives the type's default */
    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0)) {
            throw new IllegalArgumentException(
                    "Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        this.holder = holder;
        this.type = type;
        this.title = title != null ? title : StandInEntity.nameOf(type.name());
        this.items = new ItemStack[size];
    }

    public static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    public String getTitle() {
        return title;
    }

    /** How many slots {@link #addItem} fills: all of them, or the player's 36 storage slots. */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = isEmpty(item) ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) throws IllegalArgumentException {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i] == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            ItemStack item = stacks[i].clone();
            // The cap is fixed at 64 here, while a real inventory also caps at its own maximum
            // stack size, which is 64 unless setMaxStackSize changed it.
            int max = Math.max(1, Math.min(item.getMaxStackSize(), 64));
            while (item.getAmount() > 0) {
                int slot = firstPartial(item, max);
                if (slot >= 0) {
                    ItemStack partial = items[slot];
                    int moved = Math.min(item.getAmount(), max - partial.getAmount());
                    partial.setAmount(partial.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                    continue;
                }
                slot = firstEmpty();
                if (slot < 0) {
                    leftover.put(i, item);
                    break;
                }
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(item.getAmount(), max));
                items[slot] = placed;
                item.setAmount(item.getAmount() - placed.getAmount());
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item, int max) {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (items[slot] != null && items[slot].getAmount() < max && items[slot].isSimilar(item)) {
                return slot;
            }
        }
        return -1;
    }

    private int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (isEmpty(items[slot])) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(items, storageSize());
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        // Iterates a copy of the slot array, though its stacks are still the stored ones. A real
        // server's iterator is a ListIterator over the live slots whose set writes into the
        // inventory, which this one cannot do.
        return Arrays.asList(getContents()).iterator();
    }
}
