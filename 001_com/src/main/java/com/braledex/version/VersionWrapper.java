/*
 * Declares what a version-specific implementation must supply to create an anvil container, open
 * and close its window for a player, and track it as the player's active container.
 */
package com.braledex.version;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public interface VersionWrapper {

    int getNextContainerId(Player player, Object container);

    void handleInventoryCloseEvent(Player player);

    void sendPacketOpenWindow(Player p, int containerId, String guiTitle);

    void sendPacketCloseWindow(Player p, int containerId);

    void setActiveContainerDefault(Player p);

    void setActiveContainer(Player p, Object container);

    void setActiveContainerId(Object container, int containerId);

    void addActiveContainerSlotListener(Object container, Player p);

    Inventory toBukkitInventory(Object container);

    /**
     * The container is typed as Object, so callers never depend on version-specific classes.
     */
    Object newContainerAnvil(Player player, String guiTitle);
}
