package com.pelvirel.builder.gui;

import com.pelvirel.guis.StorageGui;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Builder for {@link StorageGui}.<br>
 * Used to create {@link StorageGui} from format.
 */
public final class StorageBuilder extends BaseChestGuiBuilder<StorageGui, StorageBuilder> {
    @Override
    @Contract(" -> new")
    public @NotNull StorageGui create() {
        // The optional consumer runs on every created gui before it is returned.
        StorageGui gui = new StorageGui(this.createContainer(), this.getModifiers());

        Consumer<StorageGui> consumer = this.getConsumer();
        if (consumer != null) {
            consumer.accept(gui);
        }
        return gui;
    }
}
