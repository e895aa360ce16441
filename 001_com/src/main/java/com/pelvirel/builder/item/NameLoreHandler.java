package com.pelvirel.builder.item;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Item meta modifier to add name and lore
 */
public interface NameLoreHandler {
    /**
     * Adds name to the item meta
     *
     * @param itemMeta  target item meta
     * @param component name to apply
     */
    void name(@NotNull ItemMeta itemMeta, @NotNull Component component);

    /**
     * Sets lore to the item meta
     *
     * @param itemMeta target item meta
     * @param lore     lore to apply
     */
    void lore(@NotNull ItemMeta itemMeta, @NotNull List<Component> lore);

    /**
     * Sets lore to the item meta processing with {@link Consumer}
     *
     * @param itemMeta target item meta
     * @param lore     lore to apply
     */
    void lore(@NotNull ItemMeta itemMeta, @NotNull Consumer<List<@Nullable Component>> lore);
}
