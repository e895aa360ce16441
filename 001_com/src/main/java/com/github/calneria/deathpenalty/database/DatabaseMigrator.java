/*
 * Copies the plugin's SQLite data into a MySQL database when a command sender asks for it. The
 * public entry point claims a static flag so only one run happens at a time, checks that the
 * SQLite file exists, and reads MySQL settings from the config. It then hands the work to an
 * asynchronous task. That task opens both connections, creates or extends the MySQL schema, and
 * copies global stats, player stats and death locations in that order, each as JDBC batches,
 * before clearing the ProcessDB cache. Results go back to the sender through the global scheduler,
 * and the flag is cleared on the missing-file return and in the task's finally block.
 */
package com.github.calneria.deathpenalty.database;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;

/**
 * Utility class to migrate data from local SQLite database to MySQL.
 * Reads tables and uses SQL batches to port records while avoiding duplicate keys using
 * native MySQL insert-duplicate strategies.
 */
public class DatabaseMigrator {

    /**
     * Shared by every caller in the process. It becomes true on a successful compareAndSet and is
     * set back to false only on the missing-file return or in the async task's finally block.
     */
    private static final AtomicBoolean MIGRATING = new AtomicBoolean(false);

    /**
     * Reads the flag without blocking, so other code can refuse work that would clash with a
     * running migration.
     */
    public static boolean isMigrating() {
        return MIGRATING.get();
    }

    /**
     * Migrates SQLite database contents to MySQL.
     *
     * @param sender The command sender to receive progress and result messages.
     */
    public static void migrateSQLiteToMySQL(CommandSender sender) {
        // compareAndSet checks and claims the flag in one atomic step, so two senders running the
        // command at once cannot both start. The loser returns here and leaves the flag set for
        // the winner.
        if (!MIGRATING.compareAndSet(false, true)) {
            MessageUtils.sendMessage(sender, "<red>[DeathPenalty] A database migration is already in progress! Please wait.</red>");
            return;
        }
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();

        // Find SQLite file
        File dbFile = new File(plugin.getDataFolder(), "database.db");
        if (!dbFile.exists()) {
            // The flag is already claimed at this point, so it must be released before returning;
            // otherwise every later attempt would be rejected as "already in progress".
            MIGRATING.set(false);
            MessageUtils.sendMessage(sender, "<red>[DeathPenalty] SQLite database file not found: " + dbFile.getName() + "</red>");
            return;
        }

        // Read MySQL configs
        String host = plugin.getConfig().getString("Database.MySQL.Host", "localhost");
        // Each getter falls back to its default when the key is absent, so a config without a
        // MySQL section targets localhost:3306/deathpenalty as root with an empty password.
        int port = plugin.getConfig().getInt("Database.MySQL.Port", 3306);
        String database = plugin.getConfig().getString("Database.MySQL.Database", "deathpenalty");
        String username = plugin.getConfig().getString("Database.MySQL.Username", "root");
        String password = plugin.getConfig().getString("Database.MySQL.Password", "");
        boolean ssl = plugin.getConfig().getBoolean("Database.MySQL.SSL", false);

        MessageUtils.sendMessage(sender, "<gold>[DeathPenalty] <yellow>Starting migration from SQLite to MySQL...</yellow></gold>");
        // Echoes the target without the password.
        MessageUtils.sendMessage(sender, "<gray>Target: " + username + "@" + host + ":" + port + "/" + database + "</gray>");

        // Run migration asynchronously to prevent server freeze
        plugin.getPluginScheduler().runAsync(() -> {
            // Timing starts inside the task, so the reported time leaves out any wait in the
            // scheduler queue.
            long startTime = System.currentTimeMillis();
            int migratedDeathLocations = 0;
            int migratedGlobalStats = 0;
            int migratedPlayerStats = 0;

            String sqliteUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            String mysqlUrl = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + ssl + "&autoReconnect=true&characterEncoding=utf8";

            // If the active DatabaseManager already runs on MySQL, its connection is used, and the
            // config values read above play no part in connecting. Otherwise a fresh connection is
            // opened with them. Both connections belong to this try-with-resources block.
            try (Connection sqliteConn = DriverManager.getConnection(sqliteUrl);
                 Connection mysqlConn = (plugin.getDatabaseManager() != null && plugin.getDatabaseManager().isMySQL())
                         ? plugin.getDatabaseManager().getConnection()
                         : DriverManager.getConnection(mysqlUrl, username, password)) {

                // Ensure tables exist in MySQL
                setupMySQLTables(mysqlConn);

                // Migrate GlobalStatsDB
                migratedGlobalStats = migrateGlobalStats(sqliteConn, mysqlConn);

                // Migrate PlayerStatsDB
                migratedPlayerStats = migratePlayerStats(sqliteConn, mysqlConn);

                // Migrate DeathLocationDB
                migratedDeathLocations = migrateDeathLocations(sqliteConn, mysqlConn);

                // Clear Cache
                ProcessDB.clearCache();

                // Covers connecting, schema setup and all three table copies.
                long elapsed = System.currentTimeMillis() - startTime;

                // Send output messages on global thread
                // The task runs off the main thread, so messages to the sender are scheduled back
                // onto the global thread.
                sendOnGlobal(plugin, sender, "<green>[DeathPenalty] SQLite to MySQL migration completed successfully in " + elapsed + "ms!</green>");
                sendOnGlobal(plugin, sender, "<aqua>  - GlobalStatsDB: <white>" + migratedGlobalStats + " rows</white></aqua>");
                sendOnGlobal(plugin, sender, "<aqua>  - PlayerStatsDB: <white>" + migratedPlayerStats + " rows</white></aqua>");
                sendOnGlobal(plugin, sender, "<aqua>  - DeathLocationDB: <white>" + migratedDeathLocations + " rows</white></aqua>");
                
                // Shown when the plugin's active storage is not MySQL, meaning the copied data
                // sits in a database the plugin does not yet read from.
                if (plugin.getDatabaseManager() == null || !plugin.getDatabaseManager().isMySQL()) {
                    sendOnGlobal(plugin, sender, "<yellow>Tip: Set 'Database.Type: MySQL' in config.yml and restart the server to switch active storage to MySQL.</yellow>");
                }
                
                plugin.getLogger().info("SQLite to MySQL migration finished (" + elapsed + "ms). Migrated " + (migratedDeathLocations + migratedGlobalStats + migratedPlayerStats) + " total records.");

            } catch (SQLException e) {
                // Only SQLException is caught here. Other runtime exceptions skip these messages,
                // but the finally block still clears the flag. Counts for tables copied before the
                // failure are not reported.
                sendOnGlobal(plugin, sender, "<red>[DeathPenalty] Migration failed: " + e.getMessage() + "</red>");
                plugin.getLogger().severe("SQLite to MySQL migration error: " + e.getMessage());
                e.printStackTrace();
            } finally {
                MIGRATING.set(false);
            }
        });
    }

    /**
     * Helper method to send messages on the global thread via the plugin scheduler.
     */
    private static void sendOnGlobal(DeathPenaltyPlugin plugin, CommandSender sender, String message) {
        // Each message is scheduled as its own global task, so the sender is never messaged
        // directly from the async thread.
        plugin.getPluginScheduler().runGlobal(() -> MessageUtils.sendMessage(sender, message));
    }

    /**
     * Creates all four tables when absent, InsuranceDB included, although no rows are copied into
     * it here. It then runs the ALTERs and index creation, and each of these swallows its own
     * failure.
     */
    private static void setupMySQLTables(Connection conn) throws SQLException {
        String autoInc = "INT AUTO_INCREMENT PRIMARY KEY";
        String createDeathLocation = "CREATE TABLE IF NOT EXISTS DeathLocationDB (" 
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

        // The UNIQUE constraint on world is the key that the ON DUPLICATE KEY clause in
        // migrateGlobalStats matches on.
        String createGlobalStats = "CREATE TABLE IF NOT EXISTS GlobalStatsDB (" 
                + "id " + autoInc + ", " 
                + "world VARCHAR(64) NOT NULL UNIQUE, " 
                + "total_money DOUBLE NOT NULL DEFAULT 0, " 
                + "total_death INT NOT NULL DEFAULT 0" 
                + ");";

        // The UNIQUE constraint on uuid is what makes the player-stats upsert replace rows instead
        // of duplicating them.
        String createPlayerStats = "CREATE TABLE IF NOT EXISTS PlayerStatsDB (" 
                + "id " + autoInc + ", " 
                + "uuid VARCHAR(36) NOT NULL UNIQUE, " 
                + "player_name VARCHAR(32) NOT NULL, " 
                + "total_death INT NOT NULL DEFAULT 0, " 
                + "total_money_lost DOUBLE NOT NULL DEFAULT 0" 
                + ");";

        String createInsurance = "CREATE TABLE IF NOT EXISTS InsuranceDB (" 
                + "id " + autoInc + ", " 
                + "uuid VARCHAR(36) NOT NULL UNIQUE, " 
                + "player_name VARCHAR(32) NOT NULL, " 
                + "claims_remaining INT NOT NULL DEFAULT 0, " 
                + "total_claimed INT NOT NULL DEFAULT 0, " 
                + "policies TEXT, " 
                + "last_updated BIGINT DEFAULT 0" 
                + ");";

        try (Statement stmt = conn.createStatement()) {
            stmt.execute(createDeathLocation);
            stmt.execute(createGlobalStats);
            stmt.execute(createPlayerStats);
            stmt.execute(createInsurance);

            // Alter tables for missing columns
            String[] alterCols = {
                "ALTER TABLE DeathLocationDB ADD COLUMN x DOUBLE DEFAULT 0;",
                "ALTER TABLE DeathLocationDB ADD COLUMN y DOUBLE DEFAULT 0;",
                "ALTER TABLE DeathLocationDB ADD COLUMN z DOUBLE DEFAULT 0;",
                "ALTER TABLE DeathLocationDB ADD COLUMN yaw FLOAT DEFAULT 0;",
                "ALTER TABLE DeathLocationDB ADD COLUMN pitch FLOAT DEFAULT 0;",
                "ALTER TABLE DeathLocationDB ADD COLUMN death_time BIGINT DEFAULT 0;",
                "ALTER TABLE InsuranceDB ADD COLUMN policies TEXT;"
            };
            // Each ALTER has its own try, so a column that already exists does not stop the
            // remaining ones. Any SQLException is ignored here, not only a duplicate-column error.
            for (String alter : alterCols) {
                try {
                    stmt.execute(alter);
                } catch (SQLException ignored) {
                    // Column already exists
                }
            }

            // Indices
            try {
                stmt.execute("CREATE INDEX idx_death_location_uuid ON DeathLocationDB (uuid, world_name);");
            } catch (SQLException ignored) {}
            try {
                stmt.execute("CREATE INDEX idx_player_stats_uuid ON PlayerStatsDB (uuid);");
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Returns 0 without touching MySQL when the SQLite table is missing. Matching rows are
     * overwritten, not summed: a MySQL world with total_death 5 and a SQLite row with 3 ends at 3.
     */
    private static int migrateGlobalStats(Connection sqlite, Connection mysql) throws SQLException {
        if (!tableExists(sqlite, "GlobalStatsDB")) return 0;

        String selectSql = "SELECT world, total_money, total_death FROM GlobalStatsDB;";
        String insertSql = "INSERT INTO GlobalStatsDB (world, total_money, total_death) " +
                "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE total_money = VALUES(total_money), total_death = VALUES(total_death);";

        int count = 0;
        try (PreparedStatement selectPs = sqlite.prepareStatement(selectSql);
             ResultSet rs = selectPs.executeQuery();
             PreparedStatement insertPs = mysql.prepareStatement(insertSql)) {
            
            while (rs.next()) {
                insertPs.setString(1, rs.getString("world"));
                insertPs.setDouble(2, rs.getDouble("total_money"));
                insertPs.setInt(3, rs.getInt("total_death"));
                insertPs.addBatch();
                count++;
            }
            // Skips sending an empty batch when the SQLite table has no rows.
            if (count > 0) {
                insertPs.executeBatch();
            }
        }
        // Counts rows read from SQLite and queued, not rows that MySQL reports as inserted or
        // changed.
        return count;
    }

    /**
     * Follows the same upsert pattern as migrateGlobalStats, keyed on uuid. player_name is also
     * replaced with the SQLite value.
     */
    private static int migratePlayerStats(Connection sqlite, Connection mysql) throws SQLException {
        if (!tableExists(sqlite, "PlayerStatsDB")) return 0;

        String selectSql = "SELECT uuid, player_name, total_death, total_money_lost FROM PlayerStatsDB;";
        String insertSql = "INSERT INTO PlayerStatsDB (uuid, player_name, total_death, total_money_lost) " +
                "VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE " +
                "player_name = VALUES(player_name), " +
                "total_death = VALUES(total_death), " +
                "total_money_lost = VALUES(total_money_lost);";

        int count = 0;
        try (PreparedStatement selectPs = sqlite.prepareStatement(selectSql);
             ResultSet rs = selectPs.executeQuery();
             PreparedStatement insertPs = mysql.prepareStatement(insertSql)) {
            
            while (rs.next()) {
                insertPs.setString(1, rs.getString("uuid"));
                insertPs.setString(2, rs.getString("player_name"));
                insertPs.setInt(3, rs.getInt("total_death"));
                insertPs.setDouble(4, rs.getDouble("total_money_lost"));
                insertPs.addBatch();
                count++;
            }
            if (count > 0) {
                insertPs.executeBatch();
            }
        }
        return count;
    }

    /**
     * Older SQLite files may lack money_lost or the coordinate columns, so the select list is
     * built from the columns present and missing values become 0. hasCoords tests only x and then
     * reads y, z, yaw, pitch and death_time as well.
     */
    private static int migrateDeathLocations(Connection sqlite, Connection mysql) throws SQLException {
        if (!tableExists(sqlite, "DeathLocationDB")) return 0;

        // Check if columns exist in SQLite table schema to handle dynamic ALTERs
        boolean hasMoneyLost = columnExists(sqlite, "DeathLocationDB", "money_lost");
        boolean hasCoords = columnExists(sqlite, "DeathLocationDB", "x");

        // With neither optional column present, the query is just SELECT uuid, player_name,
        // world_name FROM DeathLocationDB;.
        StringBuilder selectBuilder = new StringBuilder("SELECT uuid, player_name, world_name");
        if (hasMoneyLost) selectBuilder.append(", money_lost");
        if (hasCoords) selectBuilder.append(", x, y, z, yaw, pitch, death_time");
        selectBuilder.append(" FROM DeathLocationDB;");

        // Clear MySQL old entries for the same uuid & world
        String deleteSql = "DELETE FROM DeathLocationDB WHERE uuid = ? AND world_name = ?;";
        // The insert always names all ten columns and receives the zero defaults where the source
        // lacked them.
        String insertSql = "INSERT INTO DeathLocationDB (uuid, player_name, world_name, money_lost, x, y, z, yaw, pitch, death_time) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

        int count = 0;
        try (PreparedStatement selectPs = sqlite.prepareStatement(selectBuilder.toString());
             ResultSet rs = selectPs.executeQuery();
             PreparedStatement deletePs = mysql.prepareStatement(deleteSql);
             PreparedStatement insertPs = mysql.prepareStatement(insertSql)) {
            
            while (rs.next()) {
                String uuid = rs.getString("uuid");
                String name = rs.getString("player_name");
                String world = rs.getString("world_name");
                double moneyLost = hasMoneyLost ? rs.getDouble("money_lost") : 0.0D;
                double x = hasCoords ? rs.getDouble("x") : 0.0D;
                double y = hasCoords ? rs.getDouble("y") : 0.0D;
                double z = hasCoords ? rs.getDouble("z") : 0.0D;
                float yaw = hasCoords ? rs.getFloat("yaw") : 0.0F;
                float pitch = hasCoords ? rs.getFloat("pitch") : 0.0F;
                long deathTime = hasCoords ? rs.getLong("death_time") : 0L;

                // Remove older location for the same uuid & world
                deletePs.setString(1, uuid);
                deletePs.setString(2, world);
                deletePs.addBatch();

                // Insert record
                insertPs.setString(1, uuid);
                insertPs.setString(2, name);
                insertPs.setString(3, world);
                insertPs.setDouble(4, moneyLost);
                insertPs.setDouble(5, x);
                insertPs.setDouble(6, y);
                insertPs.setDouble(7, z);
                insertPs.setFloat(8, yaw);
                insertPs.setFloat(9, pitch);
                insertPs.setLong(10, deathTime);
                
                insertPs.addBatch();
                count++;
            }
            // The delete batch runs in full before the insert batch. If SQLite holds two rows for
            // the same uuid and world, both deletes run first and both inserts follow, leaving two
            // rows in MySQL.
            if (count > 0) {
                deletePs.executeBatch();
                insertPs.executeBatch();
            }
        }
        return count;
    }

    /**
     * Queries sqlite_master, so this only works against the SQLite connection. Any SQLException is
     * reported as false, which makes the caller skip that table and count 0.
     */
    private static boolean tableExists(Connection conn, String tableName) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?;")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    private static boolean columnExists(Connection conn, String tableName, String column) {
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + tableName + ")")) {
                while (rs.next()) {
                    if (column.equalsIgnoreCase(rs.getString("name"))) {
                        return true;
                    }
                }
            }
        } catch (SQLException ignored) {
        }
        return false;
    }
}
