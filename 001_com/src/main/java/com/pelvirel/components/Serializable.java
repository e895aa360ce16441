package com.pelvirel.components;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Serializable classes marker.<br>
 * Provides methods to encode and decode inventories.
 */
public interface Serializable {
    /**
     * Encode a gui or component to lines list.
     *
     * @return List of lines
     */
    List<String> encodeGui();

    /**
     * Decode lines into a gui or component.
     *
     * @param lines List of lines
     */
    void decodeGui(@NotNull List<String> lines);
}
