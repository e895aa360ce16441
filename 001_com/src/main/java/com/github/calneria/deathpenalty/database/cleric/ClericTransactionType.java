package com.github.calneria.deathpenalty.database.cleric;

/**
 * Kind of service recorded in a cleric ledger row.
 */
public enum ClericTransactionType {
    /**
     * Stored with name() and read back with valueOf, so renaming a constant makes existing rows
     * unreadable.
     */
    CURSE_CLEANSE,
    INSURANCE_SALE
}
