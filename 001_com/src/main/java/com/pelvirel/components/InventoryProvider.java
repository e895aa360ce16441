package com.pelvirel.components;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Inventory creation provider interface.<br>
 * Used by inventory builders.
 */
public final class InventoryProvider {

    /**
     * Functional interface for {@link InventoryProvider} creating inventories by row count.
     */
    @FunctionalInterface
    public interface Chest {
        /**
         * Creates an inventory.
         *
         * @param title  Inventory title
         * @param holder Inventory holder
         * @param rows   Inventory rows
         * @return Created inventory
         */
        @NotNull Inventory getInventory(@NotNull Component title, @NotNull InventoryHolder holder, int rows);
    }

    /**
     * Functional interface for {@link InventoryProvider} creating inventories by inventory type.
     */
    @FunctionalInterface
    public interface Typed {
        /**
         * Creates an inventory.
         *
         * @param title           Inventory title
         * @param inventoryHolder Inventory holder
         * @param inventoryType   Inventory type
         * @return Created inventory
         */
        @NotNull Inventory getInventory(@NotNull Component title, @NotNull InventoryHolder inventoryHolder, @NotNull InventoryType inventoryType);
    }
}
