package com.github.calneria.deathpenalty.database;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * DatabaseManager — Manages HikariCP connection pool for thread-safe database
 * access. Supports both SQLite (default) and MySQL backends.
 *
 * All consumers should obtain connections via {@link #getConnection()} and
 * close them immediately after use (try-with-resources).
 */
public class DatabaseManager {

    /**
     * Source of the config values, the data folder and the logger used throughout setup.
     */
    private final DeathPenaltyPlugin plugin;
    /**
     * Stays null if the pool constructor throws in init; getConnection checks for this and for a
     * closed pool.
     */
    private HikariDataSource dataSource;
    /**
     * Set once in init; only the value "mysql" in any letter case selects MySQL, so "MySQL" gives
     * true while any other value, or a missing key, gives false and SQLite.
     */
    private boolean isMySQL;

    public DatabaseManager(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        // Setup runs synchronously here, so once the constructor returns the tables exist or the
        // failure has already been logged.
        init();
    }

    private void init() {
        final String type = plugin.getConfig().getString("Database.Type", "SQLite");
        this.isMySQL = "mysql".equalsIgnoreCase(type);

        final HikariConfig config = new HikariConfig();
        if (isMySQL) {
            final String host = plugin.getConfig().getString("Database.MySQL.Host", "localhost");
            final int port = plugin.getConfig().getInt("Database.MySQL.Port", 3306);
            final String database = plugin.getConfig().getString("Database.MySQL.Database", "deathpenalty");
            final String username = plugin.getConfig().getString("Database.MySQL.Username", "root");
            final String password = plugin.getConfig().getString("Database.MySQL.Password", "");
            final boolean ssl = plugin.getConfig().getBoolean("Database.MySQL.SSL", false);
            final int poolSize = plugin.getConfig().getInt("Database.MySQL.PoolSize", 10);
            final int timeout = plugin.getConfig().getInt("Database.MySQL.ConnectionTimeout", 5000);

            config.setPoolName("DeathPenalty-MySQL-Pool");
            // The URL is built by concatenation, so the boolean renders as useSSL=true or
            // useSSL=false.
            config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database
                    + "?useSSL=" + ssl + "&autoReconnect=true&characterEncoding=utf8");
            config.setUsername(username);
            config.setPassword(password);
            // A non-positive value falls back to the default, e.g. PoolSize 0 or -3 both give a
            // pool of 10.
            config.setMaximumPoolSize(poolSize > 0 ? poolSize : 10);
            config.setConnectionTimeout(timeout > 0 ? timeout : 5000);
            // HikariCP forwards these data source properties to the MySQL driver to turn on its
            // prepared statement cache.
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            DeathPenaltyPlugin.debug("Connecting to MySQL: " + host + ":" + port + "/" + database);
        } else {
            // SQLite (default)
            final File dataFolder = plugin.getDataFolder();
            // The folder must exist before the driver opens database.db inside it.
            if (!dataFolder.exists())
                dataFolder.mkdirs();
            final File dbFile = new File(dataFolder, "database.db");

            config.setPoolName("DeathPenalty-SQLite-Pool");
            config.setDriverClassName("org.sqlite.JDBC");
            config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
            // Only one pooled connection exists, so a caller that holds it blocks every other
            // caller until it is closed; this is why setupTables closes its connection before
            // checkAndMigrateColumns borrows one.
            config.setMaximumPoolSize(1); // SQLite concurrency limit
            config.setConnectionTestQuery("SELECT 1");
            // These three settings reach the SQLite driver as data source properties, not as SQL
            // statements.
            config.addDataSourceProperty("journal_mode", "WAL");
            config.addDataSourceProperty("busy_timeout", "5000");
            config.addDataSourceProperty("synchronous", "NORMAL");
            DeathPenaltyPlugin.debug("Connecting to SQLite database: " + dbFile.getAbsolutePath());
        }

        // Any exception from pool creation or setup is logged here and not rethrown, so
        // construction still completes.
        try {
            dataSource = new HikariDataSource(config);
            setupTables();
            checkAndMigrateColumns();
            plugin.getLogger().info(
                    "Database connected successfully (" + (isMySQL ? "MySQL" : "SQLite") + ")");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates all required tables using compatible SQL for both SQLite & MySQL.
     */
    private void setupTables() {
        // The two engines spell an auto-incrementing primary key differently; every table with an
        // id column uses this fragment.
        final String autoInc = isMySQL ? "INT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";

        // IF NOT EXISTS leaves existing tables untouched on later startups, so older tables with
        // fewer columns are brought up to date by checkAndMigrateColumns instead.
        final String createDeathLocation = "CREATE TABLE IF NOT EXISTS DeathLocationDB ("
                + "id " + autoInc + ", "
                + "uuid VARCHAR(36) NOT NULL, "
                + "player_name VARCHAR(32) NOT NULL, "
                + "world_name VARCHAR(64) NOT NULL, "
                + "money_lost DOUBLE, "
                + "x DOUBLE DEFAULT 0, "
                + "y DOUBLE DEFAULT 0, "
                + "z DOUBLE DEFAULT 0, "
                + "yaw FLOAT DEFAULT 0, "
                + "pitch FLOAT DEFAULT 0, "
                + "death_time BIGINT DEFAULT 0"
                + ");";

        // UNIQUE on world limits this table to one totals row per world name.
        final String createGlobalStats = "CREATE TABLE IF NOT EXISTS GlobalStatsDB ("
                + "id " + autoInc + ", "
                + "world VARCHAR(64) NOT NULL UNIQUE, "
                + "total_money DOUBLE NOT NULL DEFAULT 0, "
                + "total_death INT NOT NULL DEFAULT 0"
                + ");";

        final String createPlayerStats = "CREATE TABLE IF NOT EXISTS PlayerStatsDB ("
                + "id " + autoInc + ", "
                + "uuid VARCHAR(36) NOT NULL UNIQUE, "
                + "player_name VARCHAR(32) NOT NULL, "
                + "total_death INT NOT NULL DEFAULT 0, "
                + "total_money_lost DOUBLE NOT NULL DEFAULT 0"
                + ");";

        final String createInsurance = "CREATE TABLE IF NOT EXISTS InsuranceDB ("
                + "id " + autoInc + ", "
                + "uuid VARCHAR(36) NOT NULL UNIQUE, "
                + "player_name VARCHAR(32) NOT NULL, "
                + "claims_remaining INT NOT NULL DEFAULT 0, "
                + "total_claimed INT NOT NULL DEFAULT 0, "
                + "policies TEXT, "
                + "last_updated BIGINT DEFAULT 0"
                + ");";

        final String createSoulStability = "CREATE TABLE IF NOT EXISTS SoulStabilityDB ("
                + "id " + autoInc + ", "
                + "uuid VARCHAR(36) NOT NULL UNIQUE, "
                + "player_name VARCHAR(32) NOT NULL, "
                + "instability_points INT NOT NULL DEFAULT 0, "
                + "last_death_time BIGINT DEFAULT 0, "
                + "last_recovery_time BIGINT DEFAULT 0"
                + ");";

        // Keyed by a text transaction_id instead of an auto-increment id; for older tables that
        // have an id column, the migration fills transaction_id with random UUIDs.
        final String createClericTransactions = "CREATE TABLE IF NOT EXISTS ClericTransactionDB ("
                + "transaction_id VARCHAR(36) PRIMARY KEY, "
                + "cleric_id VARCHAR(128) NOT NULL, "
                + "cleric_name VARCHAR(255) NOT NULL, "
                + "player_uuid VARCHAR(36) NOT NULL, "
                + "player_name VARCHAR(32) NOT NULL, "
                + "transaction_type VARCHAR(32) NOT NULL, "
                + "detail TEXT NOT NULL, "
                + "curse_level INT, "
                + "quantity INT, "
                + "amount DECIMAL(19,4) NOT NULL, "
                + "transaction_time BIGINT NOT NULL"
                + ");";

        // Maps a component name to an integer version; setSchemaVersion writes the rows.
        final String createSchemaVersions = "CREATE TABLE IF NOT EXISTS DatabaseSchemaVersionDB ("
                + "component VARCHAR(64) PRIMARY KEY, "
                + "version INT NOT NULL"
                + ");";

        // Keyed by uuid directly, so a player has at most one preferences row.
        final String createPlayerPreferences = "CREATE TABLE IF NOT EXISTS PlayerPreferencesDB ("
                + "uuid VARCHAR(36) PRIMARY KEY, "
                + "player_name VARCHAR(32) NOT NULL, "
                + "player_lang VARCHAR(16) NOT NULL, "
                + "last_updated BIGINT NOT NULL"
                + ");";

        // The connection is closed when this block ends, which frees the single SQLite connection
        // for the migration step.
        try (final Connection conn = getConnection();
                final Statement stmt = conn.createStatement()) {
            stmt.execute(createDeathLocation);
            stmt.execute(createGlobalStats);
            stmt.execute(createPlayerStats);
            stmt.execute(createInsurance);
            stmt.execute(createSoulStability);
            stmt.execute(createClericTransactions);
            stmt.execute(createSchemaVersions);
            stmt.execute(createPlayerPreferences);

            // Create indexes for better query performance (ignore errors if they already exist)
            try {
                // Each index creation sits in its own try so one failing statement does not stop
                // the rest.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_death_location_uuid ON DeathLocationDB (uuid, world_name);");
            } catch (SQLException ignored) {
            }
            try {
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_death_location_uuid_time ON DeathLocationDB (uuid, death_time);");
            } catch (SQLException ignored) {
            }
            try {
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_stats_uuid ON PlayerStatsDB (uuid);");
            } catch (SQLException ignored) {
            }
            try {
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_insurance_uuid ON InsuranceDB (uuid);");
            } catch (SQLException ignored) {
            }
            try {
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_soul_stability_uuid ON SoulStabilityDB (uuid);");
            } catch (SQLException ignored) {
            }
            // These two indexes are checked through JDBC metadata instead of IF NOT EXISTS before
            // they are created.
            createIndexIfMissing(conn, "ClericTransactionDB", "idx_cleric_transaction_cleric_time",
                    "cleric_id, transaction_time");
            createIndexIfMissing(conn, "ClericTransactionDB", "idx_cleric_transaction_player_time",
                    "player_uuid, transaction_time");

            DeathPenaltyPlugin.debug("Database tables verified/created successfully.");
        } catch (SQLException e) {
            // A failure here is logged, and init still goes on to the migration step.
            plugin.getLogger().severe("Could not create database tables: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Checks and adds missing columns to support upgrades from older schemas.
     */
    private void checkAndMigrateColumns() {
        // Names are lowercased so the contains checks below match whatever letter case the engine
        // reports.
        try (final Connection conn = getConnection()) {
            final List<String> existingColumns = new ArrayList<>();

            if (!isMySQL) {
                try (final Statement stmt = conn.createStatement();
                        final ResultSet rs = stmt.executeQuery("PRAGMA table_info(DeathLocationDB)")) {
                    while (rs.next())
                        existingColumns.add(rs.getString("name").toLowerCase());
                }
            } else {
                final DatabaseMetaData meta = conn.getMetaData();
                // The current catalog narrows the metadata lookup to the connected database.
                try (final ResultSet rs = meta.getColumns(conn.getCatalog(), null, "DeathLocationDB", null)) {
                    while (rs.next())
                        existingColumns.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }

            // Run ALTER statements for missing columns
            try (final Statement stmt = conn.createStatement()) {
                // Each ALTER runs only for a missing column; rows already present get the column
                // default, 0 for coordinates and time and null for money_lost.
                if (!existingColumns.contains("money_lost")) {
                    stmt.execute("ALTER TABLE DeathLocationDB ADD COLUMN money_lost DOUBLE;");
                }
                if (!existingColumns.contains("x")) {
                    stmt.execute("ALTER TABLE DeathLocationDB ADD COLUMN x DOUBLE DEFAULT 0;");
                }
                if (!existingColumns.contains("y")) {
                    stmt.execute("ALTER TABLE DeathLocationDB ADD COLUMN y DOUBLE DEFAULT 0;");
                }
                if (!existingColumns.contains("z")) {
                    stmt.execute("ALTER TABLE DeathLocationDB ADD COLUMN z DOUBLE DEFAULT 0;");
                }
                if (!existingColumns.contains("yaw")) {
                    stmt.execute("ALTER TABLE DeathLocationDB ADD COLUMN yaw FLOAT DEFAULT 0;");
                }
                if (!existingColumns.contains("pitch")) {
                    stmt.execute("ALTER TABLE DeathLocationDB ADD COLUMN pitch FLOAT DEFAULT 0;");
                }
                if (!existingColumns.contains("death_time")) {
                    stmt.execute("ALTER TABLE DeathLocationDB ADD COLUMN death_time BIGINT DEFAULT 0;");
                }

                // Migrate InsuranceDB
                final List<String> insuranceColumns = new ArrayList<>();
                if (!isMySQL) {
                    try (final ResultSet rs = stmt.executeQuery("PRAGMA table_info(InsuranceDB)")) {
                        while (rs.next())
                            insuranceColumns.add(rs.getString("name").toLowerCase());
                    }
                } else {
                    final DatabaseMetaData meta = conn.getMetaData();
                    try (final ResultSet rs = meta.getColumns(conn.getCatalog(), null, "InsuranceDB", null)) {
                        while (rs.next())
                            insuranceColumns.add(rs.getString("COLUMN_NAME").toLowerCase());
                    }
                }
                if (!insuranceColumns.contains("policies")) {
                    stmt.execute("ALTER TABLE InsuranceDB ADD COLUMN policies TEXT;");
                }
            }

            // Runs on the same borrowed connection, so it needs no second connection from the
            // pool.
            migrateClericTransactionSchema(conn);
        } catch (SQLException e) {
            // Any SQLException is only logged at debug level, and the steps after the failing
            // statement are skipped.
            DeathPenaltyPlugin.debug("Column migration check completed with message: " + e.getMessage());
        }
    }

    private void migrateClericTransactionSchema(final Connection conn) throws SQLException {
        // An empty list means the table was not found, and in that case nothing is migrated.
        List<String> columns = getColumns(conn, "ClericTransactionDB");
        if (columns.isEmpty())
            return;

        // Columns added as NOT NULL carry a default so rows already in the table get a value when
        // the column is added.
        addColumnIfMissing(conn, columns, "transaction_id", "VARCHAR(36)");
        addColumnIfMissing(conn, columns, "cleric_id", "VARCHAR(128) NOT NULL DEFAULT 'legacy'");
        addColumnIfMissing(conn, columns, "cleric_name", "VARCHAR(255) NOT NULL DEFAULT 'Legacy Cleric'");
        addColumnIfMissing(conn, columns, "player_uuid",
                "VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000000'");
        addColumnIfMissing(conn, columns, "player_name", "VARCHAR(32) NOT NULL DEFAULT 'Unknown'");
        addColumnIfMissing(conn, columns, "transaction_type", "VARCHAR(32) NOT NULL DEFAULT 'CURSE_CLEANSE'");
        addColumnIfMissing(conn, columns, "detail", "TEXT");
        addColumnIfMissing(conn, columns, "curse_level", "INT");
        addColumnIfMissing(conn, columns, "quantity", "INT");
        addColumnIfMissing(conn, columns, "amount", "DECIMAL(19,4) NOT NULL DEFAULT 0");
        addColumnIfMissing(conn, columns, "transaction_time", "BIGINT NOT NULL DEFAULT 0");

        // Re-read because columns may have been added above; an id column appears only in tables
        // from an older layout, since the CREATE statement above does not define one.
        columns = getColumns(conn, "ClericTransactionDB");
        if (columns.contains("id")) {
            // Ids are collected first so the reading ResultSet is closed before the updates run on
            // the same connection.
            final List<Long> legacyIds = new java.util.ArrayList<>();
            try (Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT id FROM ClericTransactionDB WHERE transaction_id IS NULL OR transaction_id = ''")) {
                while (rs.next())
                    legacyIds.add(rs.getLong(1));
            }
            try (PreparedStatement update = conn.prepareStatement(
                    "UPDATE ClericTransactionDB SET transaction_id = ? WHERE id = ?")) {
                for (final Long id : legacyIds) {
                    // Every legacy row gets its own random UUID string; e.g. three rows with a
                    // null transaction_id receive three distinct values in a single batch.
                    update.setString(1, UUID.randomUUID().toString());
                    update.setLong(2, id);
                    update.addBatch();
                }
                // executeBatch is skipped when no rows were queued.
                if (!legacyIds.isEmpty())
                    update.executeBatch();
            }
        }

        try (final Statement stmt = conn.createStatement()) {
            // Backfills null detail with an empty string, and sets curse_level or quantity to 1
            // only for rows of the matching transaction type.
            stmt.executeUpdate("UPDATE ClericTransactionDB SET detail = '' WHERE detail IS NULL");
            stmt.executeUpdate("UPDATE ClericTransactionDB SET curse_level = 1 WHERE transaction_type = 'CURSE_CLEANSE' AND curse_level IS NULL");
            stmt.executeUpdate("UPDATE ClericTransactionDB SET quantity = 1 WHERE transaction_type = 'INSURANCE_SALE' AND quantity IS NULL");
        }
        // The unique index is created after the backfill so that rows without an id do not block
        // it; a creation failure is only logged at debug level.
        createIndexIfMissing(conn, "ClericTransactionDB", "uq_cleric_transaction_id", "transaction_id", true);
        createIndexIfMissing(conn, "ClericTransactionDB", "idx_cleric_transaction_cleric_time",
                "cleric_id, transaction_time");
        createIndexIfMissing(conn, "ClericTransactionDB", "idx_cleric_transaction_player_time",
                "player_uuid, transaction_time");
        // Records version 1 for the cleric-ledger component each time the migration runs.
        setSchemaVersion(conn, "cleric-ledger", 1);
    }

    /**
     * Returns lowercase names using Locale.ROOT, so the result does not depend on the server
     * locale; the list is empty when the table has no columns or does not exist.
     */
    private List<String> getColumns(final Connection conn, final String table) throws SQLException {
        final List<String> columns = new java.util.ArrayList<>();
        if (!isMySQL) {
            try (Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + table + ")")) {
                while (rs.next())
                    columns.add(rs.getString("name").toLowerCase(Locale.ROOT));
            }
        } else {
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getColumns(conn.getCatalog(), null, table, null)) {
                while (rs.next())
                    columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
            }
        }
        return columns;
    }

    private void addColumnIfMissing(final Connection conn, final List<String> columns,
            final String name, final String definition) throws SQLException {
        // The check compares the name exactly as given, so callers pass lowercase names to match
        // the list from getColumns.
        if (columns.contains(name))
            return;
        try (final Statement stmt = conn.createStatement()) {
            // The definition is appended verbatim, and the target is always ClericTransactionDB
            // whatever list is passed in.
            stmt.execute("ALTER TABLE ClericTransactionDB ADD COLUMN " + name + " " + definition);
        }
        // Appending the name keeps the caller's list current, so a repeated call for the same name
        // does nothing.
        columns.add(name);
    }

    private void createIndexIfMissing(final Connection conn, final String table,
            final String index, final String columns) {
        // Delegates with unique set to false.
        createIndexIfMissing(conn, table, index, columns, false);
    }

    private void createIndexIfMissing(final Connection conn, final String table,
            final String index, final String columns, final boolean unique) {
        try {
            final DatabaseMetaData meta = conn.getMetaData();
            // The table's index metadata is scanned, and a case-insensitive name match returns
            // early without creating anything.
            try (final ResultSet rs = meta.getIndexInfo(conn.getCatalog(), null, table, false, false)) {
                while (rs.next()) {
                    if (index.equalsIgnoreCase(rs.getString("INDEX_NAME")))
                        return;
                }
            }
            try (final Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + index
                        + " ON " + table + " (" + columns + ")");
            }
        } catch (final SQLException e) {
            // Failures are logged at debug level and not propagated, so one bad index does not
            // stop the migration.
            DeathPenaltyPlugin.debug("Could not create index " + index + ": " + e.getMessage());
        }
    }

    /**
     * Upserts by trying UPDATE first and inserting only when no row matched; e.g. the first run
     * updates 0 rows and inserts (cleric-ledger, 1), while later runs update 1 row and skip the
     * insert.
     */
    private void setSchemaVersion(final Connection conn, final String component, final int version)
            throws SQLException {
        final int updated;
        try (final PreparedStatement update = conn.prepareStatement(
                "UPDATE DatabaseSchemaVersionDB SET version = ? WHERE component = ?")) {
            update.setInt(1, version);
            update.setString(2, component);
            updated = update.executeUpdate();
        }
        if (updated == 0) {
            try (final PreparedStatement insert = conn.prepareStatement(
                    "INSERT INTO DatabaseSchemaVersionDB (component, version) VALUES (?, ?)")) {
                insert.setString(1, component);
                insert.setInt(2, version);
                insert.executeUpdate();
            }
        }
    }

    /**
     * Returns a connection from the HikariCP pool.
     * Callers MUST close the connection after use (try-with-resources).
     *
     * @return a pooled database connection
     * @throws SQLException if the pool is exhausted or closed
     */
    public Connection getConnection() throws SQLException {
        // The pool is null when init failed and closed after close(), and either case throws here
        // instead of returning a connection.
        if (dataSource == null || dataSource.isClosed())
            throw new SQLException("DataSource is closed or not initialized.");
        return dataSource.getConnection();
    }

    /**
     * @return {@code true} if using MySQL, {@code false} for SQLite
     */
    public boolean isMySQL() {
        // Lets callers choose engine-specific SQL the same way setupTables does.
        return isMySQL;
    }

    /**
     * Gracefully shuts down the connection pool.
     */
    public void close() {
        // The closed check makes repeated calls harmless; only the first call closes the pool and
        // logs.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            DeathPenaltyPlugin.debug("Database connection pool closed.");
        }
    }
}
