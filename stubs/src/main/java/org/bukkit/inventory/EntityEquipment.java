// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.inventory;

public interface EntityEquipment {

    void setHelmet(ItemStack helmet);

    void setHelmetDropChance(float chance);
}
