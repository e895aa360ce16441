/*
 * Reads and writes the plugin's SQL tables for death locations, per-world and per-player death
 * statistics, insurance policies, soul stability and language choice. Each method takes its own
 * connection from the DatabaseManager and closes it with try-with-resources, and most failures are
 * printed or logged and answered with a default value. The statistics getters never query on the
 * caller's thread. They return a cached or default value and schedule a background query, which
 * fills three static five-second caches shared by every instance. A static key set stops two
 * refreshes of the same key from running at once, and the write methods clear those caches.
 * Insurance policies are kept as a JSON list whose size is also written as claims_remaining, so
 * every insurance change reads the list, edits it and writes it back whole.
 */
package com.github.calneria.deathpenalty.database;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.insurance.InsurancePolicy;
import com.github.calneria.deathpenalty.recovery.DeathRecord;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The instance fields belong to one instance, but the caches and the in-flight key set are static,
 * so every ProcessDB shares them.
 */
public class ProcessDB {
    /**
     * Supplies the async scheduler, the logger, the config for default "book" policies, and the
     * SQLite or MySQL check in isFieldExist.
     */
    protected DeathPenaltyPlugin plugin;
    /**
     * Captured once in the constructor, so the plugin must already hold its DatabaseManager when a
     * ProcessDB is built.
     */
    private final DatabaseManager databaseManager;

    /**
     * An entry older than 5000 ms is stale but is still returned while a background refresh runs.
     */
    private static final long CACHE_TTL_MS = 5_000L;

    /**
     * Pairs an immutable cached value with the time it was stored.
     */
    private static class CachedEntry<T> {
        final T value;
        final long timestamp;

        CachedEntry(T value) {
            this.value = value;
            // The age counts from when the refresh result was stored, not from when its query
            // started.
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * For an entry stored at t=1000 this is true at t=5999 (4999 < 5000) and false from
         * t=6000.
         */
        boolean isValid() {
            return (System.currentTimeMillis() - timestamp) < CACHE_TTL_MS;
        }
    }

    /**
     * Cache untuk GlobalStats: key = world name, value = total_money
     */
    private static final Map<String, CachedEntry<Double>> GLOBAL_STATS_CACHE = new ConcurrentHashMap<>();

    /**
     * Cache untuk PlayerStats: key = UUID string + ":" + statName
     */
    private static final Map<String, CachedEntry<Integer>> PLAYER_STATS_CACHE = new ConcurrentHashMap<>();

    /**
     * Cache untuk getTopPlayers: key = category (total_death / total_money_lost)
     */
    private static final Map<String, CachedEntry<String>> TOP_PLAYERS_CACHE = new ConcurrentHashMap<>();

    /**
     * Set to track which cache keys are currently being refreshed asynchronously to avoid duplicate background tasks.
     */
    private static final Set<String> REFRESH_IN_FLIGHT = ConcurrentHashMap.newKeySet();

    /**
     * Method untuk clear semua cache secara manual (setelah update data).
     */
    public static void clearCache() {
        // Drops every cached value for all worlds, players and categories, so the next getter
        // calls return defaults until new refreshes finish.
        GLOBAL_STATS_CACHE.clear();
        PLAYER_STATS_CACHE.clear();
        TOP_PLAYERS_CACHE.clear();
        // Releasing the in-flight keys lets the next getter schedule a new refresh at once, even
        // while an older task for the same key is still running and will still write its result.
        REFRESH_IN_FLIGHT.clear();
    }

    public ProcessDB(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
    }

    private Connection getConnection() throws SQLException {
        // Each caller closes the returned connection through its own try-with-resources block.
        return databaseManager.getConnection();
    }

    /**
     * Upserts the row keyed by uuid and world in two steps, a SELECT and then an UPDATE or INSERT
     * on the same connection. It writes only player_name and money_lost, and a null cost is stored
     * as 0.0.
     */
    public void updateLocationForPlayer(Player player, String worldName, Double cost)  {

        String selectSql = "SELECT id FROM DeathLocationDB WHERE uuid = ? AND world_name = ?;";
        String updateSql = "UPDATE DeathLocationDB SET player_name = ?, money_lost = ? WHERE uuid = ? AND world_name = ?;";
        String insertSql = "INSERT INTO DeathLocationDB (uuid, player_name, world_name, money_lost) VALUES (?, ?, ?, ?);";

        try (Connection conn = getConnection()) {
            boolean exists = false;

            try (PreparedStatement ps = conn.prepareStatement(selectSql)) {
                ps.setString(1, player.getUniqueId().toString());
                ps.setString(2, worldName);
                try (ResultSet rs = ps.executeQuery()) {
                    // One matching row is enough to take the update branch.
                    if (rs.next()) {
                        exists = true;
                    }
                }
            }

            if (exists) {
                // The UPDATE has no row limit, so it sets money_lost on every row of this player
                // in this world, including rows written by saveDeathLocation.
                try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
                    ps.setString(1, player.getName());
                    ps.setDouble(2, cost != null ? cost : 0.0);
                    ps.setString(3, player.getUniqueId().toString());
                    ps.setString(4, worldName);
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
                    ps.setString(1, player.getUniqueId().toString());
                    ps.setString(2, player.getName());
                    ps.setString(3, worldName);
                    ps.setDouble(4, cost != null ? cost : 0.0);
                    ps.executeUpdate();
                }
            }

            // Logged after either branch. On an SQLException only the stack trace is printed.
            DeathPenaltyPlugin.debug(player.getName() + " Death and insert to database,  UUID: " + player.getUniqueId() + ", name : "+ player.getName()  + ", World : " + worldName);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save death location for soul anchor/recovery system.
     */
    public void saveDeathLocation(Player player, Location loc, Double cost) {
        // A location without a world is saved under the name "world", and the death time is the
        // current epoch millisecond.
        saveDeathLocation(player.getUniqueId(), player.getName(),
                loc.getWorld() != null ? loc.getWorld().getName() : "world",
                loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), cost, System.currentTimeMillis());
    }

    /**
     * Always inserts a new row, so several deaths in one world give several rows. Later deletes
     * tell them apart by uuid plus death_time.
     */
    public void saveDeathLocation(UUID uuid, String playerName, String worldName,
                                  double x, double y, double z, float yaw, float pitch, Double cost, long deathTime) {
        String insertSql = "INSERT INTO DeathLocationDB (uuid, player_name, world_name, money_lost, x, y, z, yaw, pitch, death_time) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(insertSql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, playerName);
            ps.setString(3, worldName);
            ps.setDouble(4, cost != null ? cost : 0.0);
            ps.setDouble(5, x);
            ps.setDouble(6, y);
            ps.setDouble(7, z);
            ps.setFloat(8, yaw);
            ps.setFloat(9, pitch);
            ps.setLong(10, deathTime);
            ps.executeUpdate();
            // Coordinates are floored for the log only, so -3.7 is printed as -4 while the stored
            // value stays -3.7.
            DeathPenaltyPlugin.debug("Saved death location for " + playerName + " at " + worldName + " (" +
                    (int) Math.floor(x) + "," + (int) Math.floor(y) + "," + (int) Math.floor(z) + ") with timestamp " + deathTime);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear money_lost after death notification has been delivered to the player.
     * This keeps the death location record (for recovery) but marks the notification as delivered.
     */
    public void clearMoneyLost(Player player, String worldName) {
        clearMoneyLost(player.getUniqueId(), player.getName(), worldName);
    }

    public void clearMoneyLost(UUID uuid, String playerName, String worldName) {
        // Zeroes money_lost on every row of this player in this world but keeps the rows, so
        // loadLatestDeath still finds them and getMoneyLost then reads 0.0.
        String sql = "UPDATE DeathLocationDB SET money_lost = 0 WHERE uuid = ? AND world_name = ?;";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, worldName);
            ps.executeUpdate();
            DeathPenaltyPlugin.debug(playerName + " death notification marked as delivered");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the most recent death location for a player (for recovery teleport).
     * Returns null if no death location is stored.
     */
    public DeathRecord loadLatestDeath(UUID uuid) {
        // Only the newest row by death_time is read. If that row fails the zero check below, null
        // is returned without looking at older rows.
        String sql = "SELECT player_name, world_name, money_lost, x, y, z, yaw, pitch, death_time FROM DeathLocationDB " +
                "WHERE uuid = ? ORDER BY death_time DESC LIMIT 1;";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String playerName = rs.getString("player_name");
                    String worldName = rs.getString("world_name");
                    double cost = rs.getDouble("money_lost");
                    double x = rs.getDouble("x");
                    double y = rs.getDouble("y");
                    double z = rs.getDouble("z");
                    float yaw = rs.getFloat("yaw");
                    float pitch = rs.getFloat("pitch");
                    long deathTime = rs.getLong("death_time");

                    // Check if location field is populated (not all zeros = valid death record)
                    if (deathTime > 0 || x != 0.0 || y != 0.0 || z != 0.0) {
                        // A row with death_time 0 and coordinates (0,0,0) is rejected, while a row
                        // with death_time 0 and x = 12.5 is accepted.
                        return new DeathRecord(uuid, playerName, worldName, x, y, z, yaw, pitch, cost, deathTime);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null stands for no row, a rejected row or an SQL error alike.
        return null;
    }

    /**
     * Load multiple recent death locations for a player.
     */
    public List<DeathRecord> loadRecentDeaths(UUID uuid, int limit) {
        // The list is never null. It is empty when there are no rows or when the query fails.
        List<DeathRecord> list = new ArrayList<>();
        String sql = "SELECT player_name, world_name, money_lost, x, y, z, yaw, pitch, death_time FROM DeathLocationDB " +
                "WHERE uuid = ? ORDER BY death_time DESC LIMIT ?;";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            // A limit of 0 or below is raised to 1, so a limit of -5 still fetches one row.
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                // Rows are filtered with the same zero check, so the list can be shorter than the
                // limit. With limit 3 and one all-zero row among the newest three, two records
                // come back.
                while (rs.next()) {
                    String playerName = rs.getString("player_name");
                    String worldName = rs.getString("world_name");
                    double cost = rs.getDouble("money_lost");
                    double x = rs.getDouble("x");
                    double y = rs.getDouble("y");
                    double z = rs.getDouble("z");
                    float yaw = rs.getFloat("yaw");
                    float pitch = rs.getFloat("pitch");
                    long deathTime = rs.getLong("death_time");

                    if (deathTime > 0 || x != 0.0 || y != 0.0 || z != 0.0) {
                        list.add(new DeathRecord(uuid, playerName, worldName, x, y, z, yaw, pitch, cost, deathTime));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Delete a single consumed death record by its death_time key.
     */
    public void deleteDeathRecord(UUID uuid, long deathTime) {
        // Every row of this player with exactly this millisecond is deleted, so two deaths saved
        // in the same millisecond are removed together.
        String sql = "DELETE FROM DeathLocationDB WHERE uuid = ? AND death_time = ?;";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, deathTime);
            ps.executeUpdate();
            DeathPenaltyPlugin.debug("Consumed death record for " + uuid + " at timestamp " + deathTime);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void restoreAndDelete(Player player, String worldName)  {
        restoreAndDelete(player.getUniqueId(), player.getName(), worldName);
    }

    public void restoreAndDelete(UUID uuid, String playerName, String worldName) {
        // Removes every row of the player in that world, both notification rows and saved death
        // locations. The affected count is used only to decide whether to log.
        String deleteSql = "DELETE FROM DeathLocationDB WHERE uuid = ? AND world_name = ?;";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(deleteSql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, worldName);
            int affected = ps.executeUpdate();
            if (affected > 0) {
                DeathPenaltyPlugin.debug(playerName + " Death and deleted from database");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getWorldLocation(Player player) {
        return getWorldLocation(player.getUniqueId());
    }

    public String getWorldLocation(UUID uuid) {
        // Ordered by id, not by death_time, so this returns the world of the most recently
        // inserted row. A row that updateLocationForPlayer updates keeps its old id.
        String sql = "SELECT world_name FROM DeathLocationDB WHERE uuid = ? ORDER BY id DESC LIMIT 1;";
        try (Connection conn = getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("world_name");
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Double getMoneyLost(Player player) {
        return getMoneyLost(player.getUniqueId());
    }

    public Double getMoneyLost(UUID uuid) {
        // Also picks the highest id. SQL NULL in money_lost reads as 0.0 through getDouble.
        String sql = "SELECT money_lost FROM DeathLocationDB WHERE uuid = ? ORDER BY id DESC LIMIT 1;";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble("money_lost");
                }
            }
        } catch (SQLException ignored) {
        }
        // Reached both when no row exists and when the query fails, since the SQLException is
        // swallowed, so this method never returns null.
        return 0.0;
    }


    public void updateTotalMoney(double money, String world) {

        // Invalidate relevant cache
        GLOBAL_STATS_CACHE.clear();

        // Every call adds one death to the world's counter whatever the money, and adds the amount
        // to total_money. The whole global cache was cleared above because the "all" entry depends
        // on every world.
        String updateSql = "UPDATE GlobalStatsDB SET total_money = total_money + ?, total_death = total_death + 1 WHERE world = ?;";
        String insertSql = "INSERT INTO GlobalStatsDB (world, total_money, total_death) VALUES (?, ?, 1);";

        try (Connection conn = getConnection()) {
            int updated = 0;

            try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
                ps.setDouble(1, money);
                ps.setString(2, world);
                updated = ps.executeUpdate();
            }

            if (updated == 0) {
                // With no row for the world, for example "nether", the update changes 0 rows and
                // the insert creates (nether, money, 1). If the insert throws, the update is run
                // again, and if that also throws the outer catch prints it.
                try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
                    ps.setString(1, world);
                    ps.setDouble(2, money);
                    ps.executeUpdate();
                } catch (SQLException insertEx) {
                    // If insert fails (e.g. the row was created concurrently), retry the update
                    try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
                        ps.setDouble(1, money);
                        ps.setString(2, world);
                        ps.executeUpdate();
                    }
                }
            }

            DeathPenaltyPlugin.debug("Database Total Money increase on World : " + world + " + " + money);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public void updateStatsPlayer(Player player, Double cost) {
        updateStatsPlayer(player.getUniqueId(), player.getName(), cost);
    }

    public void updateStatsPlayer(UUID uuid, String playerName, Double cost) {

        // Invalidate related caches
        PLAYER_STATS_CACHE.clear();
        // Clears the cached stats of every player and both leaderboard categories, not only this
        // player's entries.
        TOP_PLAYERS_CACHE.clear();

        // Each update also rewrites player_name with the current name, and a null name becomes
        // "Player".
        String updateSql = "UPDATE PlayerStatsDB SET total_death = total_death + 1, total_money_lost = total_money_lost + ?, player_name = ? WHERE uuid = ?;";
        String insertSql = "INSERT INTO PlayerStatsDB (uuid, player_name, total_death, total_money_lost) VALUES (?, ?, 1, ?);";

        try (Connection conn = getConnection()) {
            int updated = 0;

            try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
                ps.setDouble(1, cost != null ? cost : 0.0);
                ps.setString(2, playerName != null ? playerName : "Player");
                ps.setString(3, uuid.toString());
                updated = ps.executeUpdate();
            }

            if (updated == 0) {
                try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, playerName != null ? playerName : "Player");
                    ps.setDouble(3, cost != null ? cost : 0.0);
                    ps.executeUpdate();
                } catch (SQLException insertEx) {
                    // If insert fails (e.g., PK/unique race), update using UUID safely
                    try (PreparedStatement ps2 = conn.prepareStatement(updateSql)) {
                        // A failure of this retry update leaves the method through the outer
                        // catch, so the death is then not counted.
                        ps2.setDouble(1, cost != null ? cost : 0.0);
                        ps2.setString(2, playerName != null ? playerName : "Player");
                        ps2.setString(3, uuid.toString());
                        ps2.executeUpdate();
                    }
                }
            }

            DeathPenaltyPlugin.debug(playerName + " Death and updated in stats database, UUID: " + uuid);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void newPlayer(Player player, Double cost) {
        newPlayer(player.getUniqueId(), player.getName(), cost);
    }

    public void newPlayer(UUID uuid, String playerName, Double cost) {
        // Goes through the same update-or-insert path, so a new player's first call also counts
        // one death and adds the cost.
        updateStatsPlayer(uuid, playerName, cost);
    }

    /**
     * Returns the global stats for a specific world or aggregates across all worlds when {@code world} is "all".
     */
    public double getGlobalStats(String world) {
        // Check cache first
        CachedEntry<Double> cached = GLOBAL_STATS_CACHE.get(world);
        if (cached != null) {
            // Stale values are still returned. The set's add returns false when the key is already
            // present, so only the first caller after expiry schedules a refresh. With an entry 7
            // s old, the first call schedules one task, and later calls in the same window just
            // get the old value.
            if (!cached.isValid() && REFRESH_IN_FLIGHT.add("global:" + world)) {
                triggerAsyncGlobalStatsRefresh(world);
            }
            return cached.value;
        }

        // Cache miss: do NOT trigger synchronous database fetching on main thread!
        if (REFRESH_IN_FLIGHT.add("global:" + world)) {
            // A miss returns 0.0 at once, and callers keep seeing 0.0 until the background query
            // stores a value for this world or for "all".
            triggerAsyncGlobalStatsRefresh(world);
        }
        return 0.0;
    }

    private void triggerAsyncGlobalStatsRefresh(String world) {
        // Without a scheduler no query runs. The key is released so later calls can try again, and
        // callers keep getting the default or stale value.
        if (plugin.getPluginScheduler() == null) {
            REFRESH_IN_FLIGHT.remove("global:" + world);
            return;
        }
        // The finally block releases the key whether the query returns or throws. A thrown
        // IllegalStateException skips the put, so any old entry stays and is refreshed again on
        // the next stale read.
        plugin.getPluginScheduler().runAsync(() -> {
            try {
                double val = queryGlobalStatsDirect(world);
                GLOBAL_STATS_CACHE.put(world, new CachedEntry<>(val));
            } finally {
                REFRESH_IN_FLIGHT.remove("global:" + world);
            }
        });
    }

    /**
     * Executes database query synchronously. TO BE RUN ONLY ASYNC!
     */
    public double queryGlobalStatsDirect(String world) {
        double resultValue = 0.0;

        // "all" must match exactly, since Objects.equals is case-sensitive. "All" is looked up as
        // a world name, and a null world matches no row and gives 0.0.
        if (Objects.equals(world, "all")) {
            String sql = "SELECT SUM(total_money) AS total FROM GlobalStatsDB;";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                // SUM over an empty table yields SQL NULL, which getDouble reads as 0.0.
                if (rs.next()) {
                    resultValue = rs.getDouble("total");
                }
            } catch (Exception e) {
                // Thrown rather than returned as 0.0, so the refresh caches no false total.
                throw new IllegalStateException("Could not query the total money", e);
            }
        } else {
            String sql = "SELECT total_money FROM GlobalStatsDB WHERE world = ?;";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, world);
                try (ResultSet rs = ps.executeQuery()) {
                    // A world with no row gives 0.0 here rather than an exception, and that 0.0 is
                    // cached like any total.
                    if (rs.next()) {
                        resultValue = rs.getDouble("total_money");
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Could not query the total money of " + world, e);
            }
        }

        return resultValue;
    }

    /**
     * Retrieves a specific stat value from the player's stats in the database.
     */
    public int getPlayerStats(OfflinePlayer player, String statName) {
        // A null player gets 0 with no cache lookup and no refresh.
        if (player == null) return 0;

        // Keys look like "<uuid>:total_death". The "player:" prefix added for the in-flight set
        // keeps them apart from "global:" and "top:" keys.
        String cacheKey = player.getUniqueId() + ":" + statName;

        // Check cache first
        CachedEntry<Integer> cached = PLAYER_STATS_CACHE.get(cacheKey);
        if (cached != null) {
            if (!cached.isValid() && REFRESH_IN_FLIGHT.add("player:" + cacheKey)) {
                triggerAsyncPlayerStatsRefresh(player, statName, cacheKey);
            }
            return cached.value;
        }

        // Cache miss: do NOT trigger synchronous database fetching on main thread!
        if (REFRESH_IN_FLIGHT.add("player:" + cacheKey)) {
            triggerAsyncPlayerStatsRefresh(player, statName, cacheKey);
        }
        return 0;
    }

    private void triggerAsyncPlayerStatsRefresh(OfflinePlayer player, String statName, String cacheKey) {
        if (plugin.getPluginScheduler() == null) {
            REFRESH_IN_FLIGHT.remove("player:" + cacheKey);
            return;
        }
        // queryPlayerStatsDirect swallows SQL errors and returns 0, so a failed query is cached as
        // 0 for five seconds, unlike the global path.
        plugin.getPluginScheduler().runAsync(() -> {
            try {
                int val = queryPlayerStatsDirect(player, statName);
                PLAYER_STATS_CACHE.put(cacheKey, new CachedEntry<>(val));
            } finally {
                REFRESH_IN_FLIGHT.remove("player:" + cacheKey);
            }
        });
    }

    /**
     * Executes database query for player stats synchronously. TO BE RUN ONLY ASYNC!
     */
    public int queryPlayerStatsDirect(OfflinePlayer player, String statName) {
        String sql = "SELECT total_death, total_money_lost FROM PlayerStatsDB WHERE uuid = ?;";
        int result = 0;

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, player.getUniqueId().toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only two names select a value. Any other statName yields 0, and that 0 is
                    // still cached under its key.
                    switch (statName) {
                        // The cast truncates toward zero, so 1234.99 lost becomes 1234. Values
                        // above Integer.MAX_VALUE saturate at that limit, as Java narrowing does.
                        case "player_lost" -> result = (int) rs.getDouble("total_money_lost");
                        case "total_death" -> result = rs.getInt("total_death");
                        default -> { /* Do nothing */ }
                    }
                }
            }
        } catch (SQLException ignored) {
        }

        return result;
    }

    /**
     * Returns the leaderboard copy for the specified category.
     *
     * @param category the category to query (total_death or total_money_lost)
     * @return the formatted description or "No Data" when unavailable
     */
    public String getTopPlayers(String category) {
        // Check cache first
        CachedEntry<String> cached = TOP_PLAYERS_CACHE.get(category);
        if (cached != null) {
            if (!cached.isValid() && REFRESH_IN_FLIGHT.add("top:" + category)) {
                triggerAsyncTopPlayersRefresh(category);
            }
            return cached.value;
        }

        // Cache miss: do NOT trigger synchronous database fetching on main thread!
        if (REFRESH_IN_FLIGHT.add("top:" + category)) {
            triggerAsyncTopPlayersRefresh(category);
        }
        return "No Data";
    }

    private void triggerAsyncTopPlayersRefresh(String category) {
        if (plugin.getPluginScheduler() == null) {
            REFRESH_IN_FLIGHT.remove("top:" + category);
            return;
        }
        // queryTopPlayersDirect answers SQL errors with "No Data", which is then cached like a
        // real result.
        plugin.getPluginScheduler().runAsync(() -> {
            try {
                String val = queryTopPlayersDirect(category);
                TOP_PLAYERS_CACHE.put(category, new CachedEntry<>(val));
            } finally {
                REFRESH_IN_FLIGHT.remove("top:" + category);
            }
        });
    }

    /**
     * Executes database query for top players synchronously. TO BE RUN ONLY ASYNC!
     */
    public String queryTopPlayersDirect(String category) {
        String column;
        // The category is matched ignoring case, and the column is then set from fixed literals,
        // so only these two names are ever joined into the ORDER BY text.
        if ("total_death".equalsIgnoreCase(category)) {
            column = "total_death";
        } else if ("total_money_lost".equalsIgnoreCase(category)) {
            column = "total_money_lost";
        } else {
            // An unknown category returns without a query, and the getter caches "No Data" under
            // that category key.
            return "No Data";
        }

        // Only the single highest row is read. Among equal values SQL leaves open which row comes
        // first.
        String sql = "SELECT player_name, total_death, total_money_lost FROM PlayerStatsDB ORDER BY " + column + " DESC LIMIT 1;";
        String result = "No Data";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String name = rs.getString("player_name");
                if ("total_death".equalsIgnoreCase(column)) {
                    // Produces text such as "<name>: 12 death". A null player_name is concatenated
                    // as "null".
                    result = name + ": " + rs.getInt("total_death") + " death";
                } else {
                    // Money is formatted by GetMessageConfig.fixMoney and not by this class.
                    result = name + ": " + GetMessageConfig.fixMoney(rs.getDouble("total_money_lost"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Checks whether the specified column exists on the target table.
     *
     * @param table       table name to inspect
     * @param columnName  column to search for
     * @return {@code true} when the column is present; {@code false} otherwise
     */
    public boolean isFieldExist(String table, String columnName) {
        // Null arguments answer false without touching the database.
        if (table == null || columnName == null) return false;

        // Sanitize the table string to prevent SQL Injection constraints during PRAGMA lookups
        String safeTable = table.replaceAll("[^a-zA-Z0-9_]", "");
        // The table name has every character outside letters, digits and underscore stripped, so
        // "Player-Stats DB" is looked up as "PlayerStatsDB". A name with nothing left answers
        // false.
        if (safeTable.isEmpty()) return false;

        try (Connection conn = getConnection()) {
            if (!plugin.getDatabaseManager().isMySQL()) {
                // The column name is bound as a parameter. The table name goes into the SQL text
                // only in its stripped form.
                String sql = "SELECT COUNT(*) AS CNTREC FROM pragma_table_info('" + safeTable + "') WHERE name = ?;";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, columnName);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            return rs.getInt("CNTREC") > 0;
                        }
                    }
                }
            } else {
                DatabaseMetaData meta = conn.getMetaData();
                // JDBC getColumns treats both names as LIKE patterns, so "_" matches any single
                // character. The catalog is the connected database, so a table of this name in
                // another database on the same server does not match.
                try (ResultSet rs = meta.getColumns(conn.getCatalog(), null, safeTable, columnName)) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Also the answer when the query fails, so an error reads the same as a missing column.
        return false;
    }

    /**
     * One Gson instance is shared by all threads, which Gson's thread-safe instances permit.
     */
    private static final Gson GSON = new Gson();

    public List<InsurancePolicy> getInsurancePolicies(UUID uuid) {
        // With no fallback, padding uses fresh "book" policies built from config.
        return getInsurancePolicies(uuid, null);
    }

    public List<InsurancePolicy> getInsurancePolicies(UUID uuid, InsurancePolicy fallbackPolicy) {
        // Load stored policies
        String sql = "SELECT claims_remaining, policies FROM InsuranceDB WHERE uuid = ?;";
        // A mutable list is returned, and setInsuranceClaims, addInsuranceClaims and
        // consumeInsuranceClaim edit it in place before saving.
        List<InsurancePolicy> policies = new ArrayList<>();
        int claimsRemaining = 0;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // With no row the count stays 0 and the list empty, so nothing is padded or
                    // written.
                    claimsRemaining = rs.getInt("claims_remaining");
                    String rawJson = rs.getString("policies");
                    if (rawJson != null && !rawJson.trim().isEmpty()) {
                        try {
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds InsurancePolicy objects rather than maps.
                            Type listType = new TypeToken<List<InsurancePolicy>>() {}.getType();
                            List<InsurancePolicy> parsed = GSON.fromJson(rawJson, listType);
                            if (parsed != null) {
                                policies.addAll(parsed);
                            }
                        } catch (Exception e) {
                            // After a parse failure the list stays empty, so the padding below
                            // fills it to claims_remaining and the write-back replaces the stored
                            // JSON with those padded policies.
                            plugin.getLogger().warning("Failed to parse insurance policies for " + uuid + ": " + e.getMessage());
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Backward compatibility: if policies list is smaller than claims_remaining,
        // add policies to match the declared count
        if (policies.size() < claimsRemaining) {
            // With claims_remaining 3 and one parsed policy, two are added and the list of three
            // is saved. A list longer than the count is not trimmed; the next save sets the count
            // to the list's size.
            int missing = claimsRemaining - policies.size();
            for (int i = 0; i < missing; i++) {
                // Each padded slot gets its own copy() result rather than the fallback instance
                // itself.
                policies.add(fallbackPolicy != null ? fallbackPolicy.copy() : InsurancePolicy.fromConfig(plugin, "book"));
            }
            // Sync the database
            final List<InsurancePolicy> syncList = new ArrayList<>(policies);
            // The padded list is written back before returning, with the name "Player", so a
            // caller's own later save of the list is never overwritten by this one.
            // setInsurancePolicies swaps that for the stored offline name when one is known.
            setInsurancePolicies(uuid, "Player", syncList);
        }

        return policies;
    }

    public void setInsurancePolicies(UUID uuid, String playerName, List<InsurancePolicy> policies) {
        // A null list is stored as an empty JSON array with zero claims.
        if (policies == null) {
            policies = new ArrayList<>();
        }

        // A null name or "Player" in any case is replaced by the server's stored offline name. If
        // none is known, the name falls back to "Player" when written.
        if (playerName == null || "Player".equalsIgnoreCase(playerName)) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            if (op.getName() != null) {
                playerName = op.getName();
            }
        }

        String checkSql = "SELECT id FROM InsuranceDB WHERE uuid = ?;";
        String updateSql = "UPDATE InsuranceDB SET player_name = ?, claims_remaining = ?, policies = ?, last_updated = ? WHERE uuid = ?;";
        // A new row starts total_claimed at 0, and the update branch leaves total_claimed
        // untouched.
        String insertSql = "INSERT INTO InsuranceDB (uuid, player_name, claims_remaining, total_claimed, policies, last_updated) VALUES (?, ?, ?, 0, ?, ?);";

        long now = System.currentTimeMillis();
        String json = GSON.toJson(policies);
        // claims_remaining is always the list size, and both are written in one statement, so the
        // count and the JSON stay in step.
        int claims = policies.size();

        try (Connection conn = getConnection()) {
            boolean exists = false;
            // The SELECT only decides between UPDATE and INSERT on the same connection.
            try (PreparedStatement psCheck = conn.prepareStatement(checkSql)) {
                psCheck.setString(1, uuid.toString());
                try (ResultSet rs = psCheck.executeQuery()) {
                    exists = rs.next();
                }
            }

            if (exists) {
                try (PreparedStatement psUpdate = conn.prepareStatement(updateSql)) {
                    psUpdate.setString(1, playerName != null ? playerName : "Player");
                    psUpdate.setInt(2, claims);
                    psUpdate.setString(3, json);
                    psUpdate.setLong(4, now);
                    psUpdate.setString(5, uuid.toString());
                    psUpdate.executeUpdate();
                }
            } else {
                try (PreparedStatement psInsert = conn.prepareStatement(insertSql)) {
                    psInsert.setString(1, uuid.toString());
                    psInsert.setString(2, playerName != null ? playerName : "Player");
                    psInsert.setInt(3, claims);
                    psInsert.setString(4, json);
                    psInsert.setLong(5, now);
                    psInsert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getInsuranceClaims(UUID uuid) {
        // Counting goes through getInsurancePolicies, so a short stored list is padded and written
        // back as a side effect of this read.
        return getInsurancePolicies(uuid).size();
    }

    public void setInsuranceClaims(UUID uuid, String playerName, int claims) {
        // Start from existing policies so they are kept as they are
        List<InsurancePolicy> list = getInsurancePolicies(uuid);

        // With 2 stored policies and claims 5, three "book" policies are appended. With 5 and
        // claims 2, the first two are kept. Claims of 0 or less empty the list.
        if (claims <= 0) {
            list.clear();
        } else if (list.size() < claims) {
            int toAdd = claims - list.size();
            for (int i = 0; i < toAdd; i++) {
                // Add default book-based policy
                list.add(InsurancePolicy.fromConfig(plugin, "book"));
            }
        } else if (list.size() > claims) {
            // The subList view is copied into its own ArrayList before saving.
            list = new ArrayList<>(list.subList(0, claims));
        }

        setInsurancePolicies(uuid, playerName, list);
    }

    public void addInsuranceClaims(UUID uuid, String playerName, int amount) {
        // A non-positive amount returns without reading or writing anything.
        if (amount <= 0) return;
        List<InsurancePolicy> list = getInsurancePolicies(uuid);
        // New policies go to the end, and consumeInsuranceClaim removes from the front, so the
        // oldest policies are used first.
        for (int i = 0; i < amount; i++) {
            // Generate fresh policies from config for additions
            list.add(InsurancePolicy.fromConfig(plugin, "book"));
        }
        setInsurancePolicies(uuid, playerName, list);
    }

    public boolean consumeInsuranceClaim(UUID uuid) {
        String playerName = "Player";
        // The name is resolved here because setInsurancePolicies only replaces null or "Player".
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        if (offlinePlayer.getName() != null) {
            playerName = offlinePlayer.getName();
        }

        List<InsurancePolicy> list = getInsurancePolicies(uuid);
        // An empty list returns false and leaves total_claimed unchanged.
        if (list.isEmpty()) return false;

        // The head of the stored list is consumed.
        list.remove(0);
        setInsurancePolicies(uuid, playerName, list);

        // Increment lifetime total_claimed
        String updateSql = "UPDATE InsuranceDB SET total_claimed = total_claimed + 1, last_updated = ? WHERE uuid = ?;";
        // The counter update runs on its own connection after the shortened list is saved, so the
        // two writes are separate statements.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(updateSql)) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, uuid.toString());
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true; // Policy was consumed from list anyway
    }

    /**
     * Immutable holder for one SoulStabilityDB row. The times are kept as the stored longs.
     */
    public static class SoulStabilityRecord {
        public final UUID uuid;
        public final String playerName;
        public final int instabilityPoints;
        public final long lastDeathTime;
        public final long lastRecoveryTime;

        public SoulStabilityRecord(UUID uuid, String playerName, int instabilityPoints, long lastDeathTime, long lastRecoveryTime) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.instabilityPoints = instabilityPoints;
            this.lastDeathTime = lastDeathTime;
            this.lastRecoveryTime = lastRecoveryTime;
        }
    }

    /**
     * Retrieve persistent Soul Stability Score and timers from database.
     */
    public SoulStabilityRecord getSoulStability(UUID uuid) {
        // Null is also returned for no row or an SQL error, and the caller cannot tell these
        // apart.
        if (uuid == null) return null;
        String sql = "SELECT player_name, instability_points, last_death_time, last_recovery_time FROM SoulStabilityDB WHERE uuid = ?;";
        try (Connection conn = getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String name = rs.getString("player_name");
                        // SQL NULL in these numeric columns reads as 0 through getInt and getLong.
                        int points = rs.getInt("instability_points");
                        long lastDeath = rs.getLong("last_death_time");
                        long lastRecovery = rs.getLong("last_recovery_time");
                        return new SoulStabilityRecord(uuid, name, points, lastDeath, lastRecovery);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Save/Upsert persistent Soul Stability Score and timers in database.
     */
    public void saveSoulStability(UUID uuid, String playerName, int points, long lastDeathTime, long lastRecoveryTime) {
        if (uuid == null) return;
        // "Unknown" in any case counts as no name. That is the value savePlayerLanguage stores for
        // a null name. Without a valid name the update keeps the stored player_name, and an insert
        // writes "Player".
        boolean hasValidName = playerName != null && !playerName.isEmpty() && !playerName.equalsIgnoreCase("Unknown");

        // The two statements bind their values at different positions, so each binding block must
        // follow the same hasValidName branch.
        String updateSql = hasValidName
                ? "UPDATE SoulStabilityDB SET player_name = ?, instability_points = ?, last_death_time = ?, last_recovery_time = ? WHERE uuid = ?;"
                : "UPDATE SoulStabilityDB SET instability_points = ?, last_death_time = ?, last_recovery_time = ? WHERE uuid = ?;";
        String insertSql = "INSERT INTO SoulStabilityDB (uuid, player_name, instability_points, last_death_time, last_recovery_time) VALUES (?, ?, ?, ?, ?);";

        try (Connection conn = getConnection()) {
            int updated = 0;
            try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
                if (hasValidName) {
                    ps.setString(1, playerName);
                    ps.setInt(2, points);
                    ps.setLong(3, lastDeathTime);
                    ps.setLong(4, lastRecoveryTime);
                    ps.setString(5, uuid.toString());
                } else {
                    ps.setInt(1, points);
                    ps.setLong(2, lastDeathTime);
                    ps.setLong(3, lastRecoveryTime);
                    ps.setString(4, uuid.toString());
                }
                updated = ps.executeUpdate();
            }
            // The first save for a uuid updates 0 rows and falls through to the insert.
            if (updated == 0) {
                try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, hasValidName ? playerName : "Player");
                    ps.setInt(3, points);
                    ps.setLong(4, lastDeathTime);
                    ps.setLong(5, lastRecoveryTime);
                    ps.executeUpdate();
                } catch (SQLException insertEx) {
                    // If the insert throws, the same update is tried once more, and a failure of
                    // that retry goes to the outer catch.
                    try (PreparedStatement ps1 = conn.prepareStatement(updateSql)) {
                        if (hasValidName) {
                            ps1.setString(1, playerName);
                            ps1.setInt(2, points);
                            ps1.setLong(3, lastDeathTime);
                            ps1.setLong(4, lastRecoveryTime);
                            ps1.setString(5, uuid.toString());
                        } else {
                            ps1.setInt(1, points);
                            ps1.setLong(2, lastDeathTime);
                            ps1.setLong(3, lastRecoveryTime);
                            ps1.setString(4, uuid.toString());
                        }
                        ps1.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get custom selected player language from database.
     */
    public String getPlayerLanguage(UUID uuid) {
        if (uuid == null) return null;
        String sql = "SELECT player_lang FROM PlayerPreferencesDB WHERE uuid = ?;";
        try (Connection conn = getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("player_lang");
                    }
                }
            }
        } catch (SQLException e) {
            // Errors only reach the debug log, and the caller gets null, the same as for a player
            // with no saved language.
            DeathPenaltyPlugin.debug("Error retrieving player language from DB: " + e.getMessage());
        }
        return null;
    }

    /**
     * Save/Update custom selected player language in database.
     */
    public void savePlayerLanguage(UUID uuid, String playerName, String lang) {
        // A null uuid or language writes nothing.
        if (uuid == null || lang == null) return;
        // REPLACE INTO replaces an existing row only when the new one collides on a primary or
        // unique key. Otherwise it inserts.
        String sql = "REPLACE INTO PlayerPreferencesDB (uuid, player_name, player_lang, last_updated) VALUES (?, ?, ?, ?);";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            // A null name is stored as "Unknown", which saveSoulStability also treats as no name.
            ps.setString(2, playerName != null ? playerName : "Unknown");
            ps.setString(3, lang);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
            DeathPenaltyPlugin.debug("Saved player language " + lang + " for " + uuid + " (" + playerName + ")");
        } catch (SQLException e) {
            DeathPenaltyPlugin.debug("Error saving player language to DB: " + e.getMessage());
        }
    }

}
