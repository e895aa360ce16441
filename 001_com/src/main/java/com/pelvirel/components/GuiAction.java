package com.pelvirel.components;

import org.bukkit.event.Event;

/**
 * Base component definition with action for inventory components
 *
 * @param <T> event type
 */
@FunctionalInterface
public interface GuiAction<T extends Event> {
    /**
     * Handles an {@link Event}
     *
     * @param event Event to handle
     */
    void execute(final T event);
}
