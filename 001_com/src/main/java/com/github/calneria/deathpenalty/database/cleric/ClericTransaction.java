/*
 * Immutable ledger row for one paid cleric service. All validation happens in the compact
 * constructor, so every instance already meets the rules for its type, whether it was built by the
 * two factories or read back from storage. The factories generate a random transaction id and
 * leave the field that belongs to the other service type null.
 */
package com.github.calneria.deathpenalty.database.cleric;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

/**
 * One immutable service ledger row. Curse-specific and insurance-specific fields
 * are checked against the transaction type at construction time.
 */
public record ClericTransaction(
        UUID transactionId,
        String clericId,
        String clericName,
        UUID playerUuid,
        String playerName,
        ClericTransactionType type,
        String detail,
        Integer curseLevel,
        Integer quantity,
        BigDecimal amount,
        long timestamp) {

    /**
     * Throws on the first rule that fails. detail must be non-null but may be empty, and an amount
     * of zero or a timestamp of zero passes.
     */
    public ClericTransaction {
        Objects.requireNonNull(transactionId, "transactionId");
        requireText(clericId, "clericId");
        requireText(clericName, "clericName");
        Objects.requireNonNull(playerUuid, "playerUuid");
        requireText(playerName, "playerName");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(amount, "amount");
        if (amount.signum() < 0) {
            throw new IllegalArgumentException("amount cannot be negative");
        }
        if (timestamp < 0L) {
            throw new IllegalArgumentException("timestamp cannot be negative");
        }
        // Each type checks only its own field: a curse cleanse needs a curseLevel of at least 1,
        // but nothing here rejects a quantity on it, and the reverse holds for insurance sales.
        if (type == ClericTransactionType.CURSE_CLEANSE && (curseLevel == null || curseLevel < 1)) {
            throw new IllegalArgumentException("curseLevel must be positive for a curse cleanse");
        }
        if (type == ClericTransactionType.INSURANCE_SALE && (quantity == null || quantity < 1)) {
            throw new IllegalArgumentException("quantity must be positive for an insurance sale");
        }
    }

    public static ClericTransaction curseCleanse(String clericId, String clericName, UUID playerUuid,
                                                 String playerName, String detail, int curseLevel,
                                                 BigDecimal amount, long timestamp) {
        return new ClericTransaction(UUID.randomUUID(), clericId, clericName, playerUuid, playerName,
                ClericTransactionType.CURSE_CLEANSE, detail, curseLevel, null, amount, timestamp);
    }

    public static ClericTransaction insuranceSale(String clericId, String clericName, UUID playerUuid,
                                                  String playerName, String detail, int quantity,
                                                  BigDecimal amount, long timestamp) {
        return new ClericTransaction(UUID.randomUUID(), clericId, clericName, playerUuid, playerName,
                ClericTransactionType.INSURANCE_SALE, detail, null, quantity, amount, timestamp);
    }

    /**
     * Rejects null and also strings that are empty or only whitespace, since isBlank is true for
     * both.
     */
    private static void requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " cannot be blank");
        }
    }
}
