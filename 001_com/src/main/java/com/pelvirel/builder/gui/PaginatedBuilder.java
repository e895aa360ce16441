package com.pelvirel.builder.gui;

import com.pelvirel.guis.PaginatedGui;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * A guiBuilder for chest-like inventories to initialize {@link PaginatedGui}.
 */
public class PaginatedBuilder extends BaseChestGuiBuilder<PaginatedGui, PaginatedBuilder> {

    /**
     * Stays 0 unless pageSize() is called, and is passed unchecked to PaginatedGui.
     */
    private int pageSize = 0;

    /**
     * Sets the page size for the GUI. Effect is only applied to {@link PaginatedGui}.
     *
     * @param pageSize Page size
     * @return callback guiBuilder
     */
    @Contract("_ -> this")
    public @NotNull PaginatedBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    @Override
    @Contract(" -> new")
    public @NotNull PaginatedGui create() {
        // Each call builds a new gui from the current settings and runs the consumer again on it.
        PaginatedGui gui = new PaginatedGui(this.createContainer(), this.pageSize, this.getModifiers());

        Consumer<PaginatedGui> consumer = this.getConsumer();
        if (consumer != null) {
            consumer.accept(gui);
        }
        return gui;
    }
}
