package com.pelvirel.components;

/**
 * Scroll type indicator.<br>
 * Used in scrolling gui.
 */
public enum ScrollType {
    /**
     * Code choosing by scroll direction handles only these two values.
     */
    HORIZONTAL, VERTICAL
}
