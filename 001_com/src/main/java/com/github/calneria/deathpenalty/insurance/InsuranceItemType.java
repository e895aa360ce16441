package com.github.calneria.deathpenalty.insurance;

import java.util.Locale;

/**
 * Represents the legacy types of insurance items.
 */
public enum InsuranceItemType {

    /** Insurance scroll. */
    SCROLL,

    /** Insurance book (legacy compat). */
    BOOK;

    /**
     * Safely resolves a string token to an InsuranceItemType.
     *
     * @param raw Raw identity text
     * @return Matched enum, or SCROLL if unrecognized
     */
    public static InsuranceItemType fromString(String raw) {
        // Null, blank or unknown text, including custom IDs, yields SCROLL. Matching ignores case
        // and surrounding whitespace.
        if (raw == null) return SCROLL;
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return SCROLL;
        }
    }
}
