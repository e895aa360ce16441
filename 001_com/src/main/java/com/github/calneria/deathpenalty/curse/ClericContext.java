package com.github.calneria.deathpenalty.curse;

/**
 * Immutable snapshot of the cleric used to open the cleric GUI.
 */
public record ClericContext(String id, String name) {

    /**
     * Rejects null or blank id and name, so every context that reaches the GUI has both.
     */
    public ClericContext {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("cleric id cannot be blank");
        }
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("cleric name cannot be blank");
        }
    }
}
