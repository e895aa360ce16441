// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server.inventory;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** A mob's worn items, or a player's (then kept in the player's inventory). */
public class StandInEntityEquipment implements EntityEquipment {

    private final StandInPlayerInventory inventory;
    private ItemStack helmet;
    private float helmetDropChance = 0.085f;

    /** @param inventory the player's inventory, or null for a mob */
    public StandInEntityEquipment(StandInPlayerInventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public void setHelmet(ItemStack item) {
        if (inventory != null) {
            inventory.setItem(StandInPlayerInventory.HELMET, item);
        } else {
            helmet = StandInInventory.isEmpty(item) ? null : item.clone();
        }
    }

    public ItemStack getHelmet() {
        return inventory != null ? inventory.getItem(StandInPlayerInventory.HELMET) : helmet;
    }

    @Override
    public void setHelmetDropChance(float chance) {
        if (inventory != null) {
            throw new IllegalArgumentException("Cannot set drop chance for non-Mob entity");
        }
        helmetDropChance = chance;
    }

    public float getHelmetDropChance() {
        return helmetDropChance;
    }
}
