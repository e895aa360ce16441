/*
 * Stores and queries cleric service ledger rows in the ClericTransactionDB table, running every
 * database call as an async task on the plugin scheduler and handing results back through
 * CompletableFutures. Public methods validate their arguments on the caller's thread, so bad input
 * throws directly instead of failing the future, then pass a SqlOperation to submit. submit
 * records each unfinished future in a shared pending set that close drains, and the closed flag is
 * checked before registering, after registering and again when the task starts. Each query helper
 * opens a fresh connection and closes it with try-with-resources.
 */
package com.github.calneria.deathpenalty.database.cleric;

import com.github.calneria.deathpenalty.database.DatabaseManager;
import com.github.calneria.deathpenalty.scheduler.PluginScheduler;
import com.github.calneria.deathpenalty.scheduler.TaskHandle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asynchronous persistence for auditable cleric service ledger entries.
 *
 * <p>Database work runs as async tasks on the plugin scheduler; pending futures
 * fail once the repository is closed.
 */
public final class ClericTransactionRepository implements AutoCloseable {

    /**
     * Upper bound on pageSize in validatePage, which caps how many rows one page query can return.
     */
    private static final int MAX_PAGE_SIZE = 200;
    /**
     * Column list shared by both paging queries, so that readTransaction can fetch each column by
     * name.
     */
    private static final String SELECT_COLUMNS = "transaction_id, cleric_id, cleric_name, player_uuid, "
            + "player_name, transaction_type, detail, curse_level, quantity, amount, transaction_time";

    private final DatabaseManager database;
    private final PluginScheduler scheduler;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Futures created by submit that have not completed yet. It is a concurrent set because
     * callers add entries, scheduler threads remove them, and close iterates over it.
     */
    private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();

    public ClericTransactionRepository(DatabaseManager database, PluginScheduler scheduler) {
        this.database = Objects.requireNonNull(database, "database");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    /** Persists a transaction and returns the stored ledger entry. */
    public CompletableFuture<ClericTransaction> insert(ClericTransaction transaction) {
        Objects.requireNonNull(transaction, "transaction");
        // Completes with the same record it was given, once executeUpdate returns without error.
        return submit(() -> {
            String sql = "INSERT INTO ClericTransactionDB (transaction_id, cleric_id, cleric_name, "
                    + "player_uuid, player_name, transaction_type, detail, curse_level, quantity, "
                    + "amount, transaction_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try (Connection conn = database.getConnection();
                 PreparedStatement statement = conn.prepareStatement(sql)) {
                statement.setString(1, transaction.transactionId().toString());
                statement.setString(2, transaction.clericId());
                statement.setString(3, transaction.clericName());
                statement.setString(4, transaction.playerUuid().toString());
                statement.setString(5, transaction.playerName());
                // Stores the enum constant name, which readTransaction turns back into the enum
                // with valueOf.
                statement.setString(6, transaction.type().name());
                statement.setString(7, transaction.detail());
                // Null-aware binding keeps the column NULL for the service type that does not use
                // it, for example quantity on a curse cleanse.
                setNullableInteger(statement, 8, transaction.curseLevel());
                setNullableInteger(statement, 9, transaction.quantity());
                statement.setBigDecimal(10, transaction.amount());
                statement.setLong(11, transaction.timestamp());
                statement.executeUpdate();
            }
            return transaction;
        });
    }

    /** Pages one cleric's ledger, newest first, deterministic for tied timestamps. */
    public CompletableFuture<List<ClericTransaction>> findByCleric(String clericId, int page, int pageSize) {
        requireText(clericId, "clericId");
        // validatePage returns pageSize unchanged after checking it, so limit is the page size.
        int limit = validatePage(page, pageSize);
        // Pages are zero-based, so page 2 with pageSize 50 skips 100 rows. multiplyExact throws
        // ArithmeticException instead of wrapping: for example, page 20,000,000 times 200 exceeds
        // the int range.
        int offset = Math.multiplyExact(page, limit);
        // The transaction_id tiebreak gives rows that share a timestamp a fixed order, so
        // consecutive offsets neither repeat nor skip them.
        return submit(() -> queryTransactions(
                "SELECT " + SELECT_COLUMNS + " FROM ClericTransactionDB WHERE cleric_id = ? "
                        + "ORDER BY transaction_time DESC, transaction_id DESC LIMIT ? OFFSET ?",
                statement -> {
                    statement.setString(1, clericId);
                    statement.setInt(2, limit);
                    statement.setInt(3, offset);
                }));
    }

    public CompletableFuture<Long> countByCleric(String clericId) {
        requireText(clericId, "clericId");
        return submit(() -> queryCount(
                "SELECT COUNT(*) FROM ClericTransactionDB WHERE cleric_id = ?",
                statement -> statement.setString(1, clericId)));
    }

    /** Returns a player's ledger in the half-open interval [from, to), newest first. */
    public CompletableFuture<List<ClericTransaction>> findByPlayer(UUID playerUuid,
                                                                   long fromInclusive,
                                                                   long toExclusive,
                                                                   int page,
                                                                   int pageSize) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        // The range is checked before paging, so both kinds of bad argument fail on the caller's
        // thread.
        validateRange(fromInclusive, toExclusive);
        int limit = validatePage(page, pageSize);
        int offset = Math.multiplyExact(page, limit);
        return submit(() -> queryTransactions(
                "SELECT " + SELECT_COLUMNS + " FROM ClericTransactionDB WHERE player_uuid = ? "
                        + "AND transaction_time >= ? AND transaction_time < ? "
                        + "ORDER BY transaction_time DESC, transaction_id DESC LIMIT ? OFFSET ?",
                statement -> {
                    statement.setString(1, playerUuid.toString());
                    statement.setLong(2, fromInclusive);
                    statement.setLong(3, toExclusive);
                    statement.setInt(4, limit);
                    statement.setInt(5, offset);
                }));
    }

    public CompletableFuture<Long> countByPlayer(UUID playerUuid, long fromInclusive, long toExclusive) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        validateRange(fromInclusive, toExclusive);
        return submit(() -> queryCount(
                "SELECT COUNT(*) FROM ClericTransactionDB WHERE player_uuid = ? "
                        + "AND transaction_time >= ? AND transaction_time < ?",
                statement -> {
                    statement.setString(1, playerUuid.toString());
                    statement.setLong(2, fromInclusive);
                    statement.setLong(3, toExclusive);
                }));
    }

    /** Calculates per-service revenue and counts for [from, to). */
    public CompletableFuture<ClericRevenue> getRevenueByCleric(String clericId,
                                                               long fromInclusive,
                                                               long toExclusive) {
        requireText(clericId, "clericId");
        validateRange(fromInclusive, toExclusive);
        return submit(() -> queryRevenue(clericId, fromInclusive, toExclusive));
    }

    public CompletableFuture<ClericRevenue> getLifetimeRevenueByCleric(String clericId) {
        // 0 and Long.MAX_VALUE pass validateRange, and the window covers every timestamp from 0 up
        // to, but not including, Long.MAX_VALUE.
        return getRevenueByCleric(clericId, 0L, Long.MAX_VALUE);
    }

    private ClericRevenue queryRevenue(String clericId, long fromInclusive, long toExclusive)
            throws SQLException {
        // One aggregate pass computes all four figures with conditional sums. Each CASE has its
        // own placeholder, so each type name is bound twice below. Without GROUP BY the query
        // yields one row even when nothing matches, and in that case the SUMs come back NULL.
        String sql = "SELECT SUM(CASE WHEN transaction_type = ? THEN amount ELSE 0 END) "
                + "AS cleanse_revenue, SUM(CASE WHEN transaction_type = ? THEN 1 ELSE 0 END) "
                + "AS cleanse_count, SUM(CASE WHEN transaction_type = ? THEN amount ELSE 0 END) "
                + "AS insurance_revenue, SUM(CASE WHEN transaction_type = ? THEN 1 ELSE 0 END) "
                + "AS insurance_count FROM ClericTransactionDB WHERE cleric_id = ? "
                + "AND transaction_time >= ? AND transaction_time < ?";
        try (Connection conn = database.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, ClericTransactionType.CURSE_CLEANSE.name());
            statement.setString(2, ClericTransactionType.CURSE_CLEANSE.name());
            statement.setString(3, ClericTransactionType.INSURANCE_SALE.name());
            statement.setString(4, ClericTransactionType.INSURANCE_SALE.name());
            statement.setString(5, clericId);
            statement.setLong(6, fromInclusive);
            statement.setLong(7, toExclusive);
            try (ResultSet result = statement.executeQuery()) {
                // Fallback in case no row comes back; it reports zeros rather than failing.
                if (!result.next()) {
                    return emptyRevenue(clericId);
                }
                // getLong yields 0 for a NULL count, but the NULL revenue sums need zeroIfNull
                // because ClericRevenue rejects null amounts.
                return new ClericRevenue(
                        clericId,
                        zeroIfNull(result.getBigDecimal("cleanse_revenue")),
                        result.getLong("cleanse_count"),
                        zeroIfNull(result.getBigDecimal("insurance_revenue")),
                        result.getLong("insurance_count"));
            }
        }
    }

    private List<ClericTransaction> queryTransactions(String sql, StatementBinder binder) throws SQLException {
        List<ClericTransaction> transactions = new ArrayList<ClericTransaction>();
        try (Connection conn = database.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    transactions.add(readTransaction(result));
                }
            }
        }
        // Returns an unmodifiable copy; an empty result gives an empty list.
        return List.copyOf(transactions);
    }

    private long queryCount(String sql, StatementBinder binder) throws SQLException {
        try (Connection conn = database.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet result = statement.executeQuery()) {
                // COUNT(*) yields one row, so the 0 fallback applies only if no row comes back.
                return result.next() ? result.getLong(1) : 0L;
            }
        }
    }

    private ClericTransaction readTransaction(ResultSet result) throws SQLException {
        // Rebuilding through the record constructor re-runs its validation. A stored row that
        // breaks the type rules, or holds an unparsable UUID or type name, throws here and fails
        // the caller's future through submit.
        return new ClericTransaction(
                UUID.fromString(result.getString("transaction_id")),
                result.getString("cleric_id"),
                result.getString("cleric_name"),
                UUID.fromString(result.getString("player_uuid")),
                result.getString("player_name"),
                ClericTransactionType.valueOf(result.getString("transaction_type")),
                result.getString("detail"),
                getNullableInteger(result, "curse_level"),
                getNullableInteger(result, "quantity"),
                result.getBigDecimal("amount"),
                result.getLong("transaction_time"));
    }

    private <T> CompletableFuture<T> submit(SqlOperation<T> operation) {
        // Once the repository is closed, no future is registered and no task is queued.
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Cleric ledger is closed"));
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        // Registering before the second check matters. If close ran between the first check and
        // this add, it never saw this future, so the recheck fails it here before any task is
        // queued.
        pending.add(future);
        if (closed.get()) {
            pending.remove(future);
            future.completeExceptionally(new IllegalStateException("Cleric ledger is closed"));
            return future;
        }
        TaskHandle handle = scheduler.runAsync(() -> {
            // A task that starts after close skips its SQL. Its future is normally already failed
            // by close, so this completion then has no effect.
            if (closed.get()) {
                future.completeExceptionally(new IllegalStateException("Cleric ledger is closed"));
                pending.remove(future);
                return;
            }
            try {
                // Catching Throwable routes SQLExceptions and runtime errors, such as a failed
                // record check, into the future; finally removes the entry so pending does not
                // keep growing.
                future.complete(operation.run());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            } finally {
                pending.remove(future);
            }
        });
        // A handle that already reports cancellation while the future is still open is treated as
        // a refused task, and the future is failed here with a distinct message.
        if (handle.isCancelled() && !future.isDone()) {
            pending.remove(future);
            future.completeExceptionally(new IllegalStateException("Database scheduler is unavailable"));
        }
        return future;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call fail the pending futures; later calls return at
        // once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        IllegalStateException error = new IllegalStateException("Cleric ledger is closed");
        // All pending futures share one exception instance. A task already past its closed check
        // still runs its SQL, but its later complete call is ignored because the future is already
        // done.
        for (CompletableFuture<?> future : pending) {
            future.completeExceptionally(error);
        }
        pending.clear();
    }

    private static void setNullableInteger(PreparedStatement statement, int index, Integer value)
            throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    private static Integer getNullableInteger(ResultSet result, String column) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a missing
        // value.
        int value = result.getInt(column);
        return result.wasNull() ? null : value;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static ClericRevenue emptyRevenue(String clericId) {
        return new ClericRevenue(clericId, BigDecimal.ZERO, 0L, BigDecimal.ZERO, 0L);
    }

    private static int validatePage(int page, int pageSize) {
        if (page < 0) {
            throw new IllegalArgumentException("page cannot be negative");
        }
        // Accepts 1 to 200 rows per page; zero or larger requests throw before any work is queued.
        if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
            throw new IllegalArgumentException("pageSize must be between 1 and " + MAX_PAGE_SIZE);
        }
        return pageSize;
    }

    private static void validateRange(long fromInclusive, long toExclusive) {
        // Timestamps must be non-negative and the half-open window must not be empty: from 5 to 5
        // throws, while from 5 to 6 covers only timestamp 5.
        if (fromInclusive < 0L || toExclusive <= fromInclusive) {
            throw new IllegalArgumentException("invalid timestamp range");
        }
    }

    private static void requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " cannot be blank");
        }
    }

    @FunctionalInterface
    private interface SqlOperation<T> {
        T run() throws SQLException;
    }

    @FunctionalInterface
    private interface StatementBinder {
        void bind(PreparedStatement statement) throws SQLException;
    }
}
