package com.pelvirel.builder.gui;

import com.pelvirel.components.GuiType;
import com.pelvirel.guis.Gui;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * An inventory builder for {@link Gui}.<br>
 * This guiBuilder is used to create {@link Gui} from format.
 */
public final class ChestGuiBuilder extends BaseChestGuiBuilder<Gui, ChestGuiBuilder> {

    /**
     * Define type of gui to inventory builder.
     *
     * @param guiType inventory type
     * @return typed inventory builder
     */
    @Contract("_ -> new")
    public @NotNull TypedGuiBuilder type(@NotNull GuiType guiType) {
        // Each call makes a new TypedGuiBuilder tied to this builder.
        return new TypedGuiBuilder(guiType, this);
    }

    @Override
    @Contract(" -> new")
    public @NotNull Gui create() {
        // The consumer runs only after the gui is fully constructed from the container and
        // modifiers. A null consumer is skipped.
        Gui gui = new Gui(this.createContainer(), this.getModifiers());

        Consumer<Gui> consumer = this.getConsumer();
        if (consumer != null) {
            consumer.accept(gui);
        }
        return gui;
    }
}
