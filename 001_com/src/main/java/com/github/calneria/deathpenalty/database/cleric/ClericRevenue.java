/*
 * Immutable summary of one cleric's earnings, pairing a revenue total with a row count for curse
 * cleanses and for insurance sales. Combined totals are derived on demand rather than stored.
 */
package com.github.calneria.deathpenalty.database.cleric;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Earnings and service volume for a cleric in a timestamp window.
 */
public record ClericRevenue(
        String clericId,
        BigDecimal cleanseRevenue,
        long cleanseCount,
        BigDecimal insuranceRevenue,
        long insuranceCount) {

    public ClericRevenue {
        Objects.requireNonNull(cleanseRevenue, "cleanseRevenue");
        Objects.requireNonNull(insuranceRevenue, "insuranceRevenue");
        // Zero counts and zero revenue are accepted, which is how a window with no matching rows
        // is represented.
        if (cleanseCount < 0L || insuranceCount < 0L) {
            throw new IllegalArgumentException("transaction counts cannot be negative");
        }
    }

    public BigDecimal combinedRevenue() {
        return cleanseRevenue.add(insuranceRevenue);
    }

    public long combinedCount() {
        return cleanseCount + insuranceCount;
    }
}
