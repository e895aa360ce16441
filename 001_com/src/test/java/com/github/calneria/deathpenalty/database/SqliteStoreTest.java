/*
 * Checks the default SQLite store through placeholders and direct reads of
 * plugins/DeathPenalty/database.db. Deaths add to player, top and world totals. A death below the
 * minimum balance adds a death but no money and no GlobalStatsDB row. A file with an older
 * DeathLocationDB and an InsuranceDB without policies gets those columns back on the next enable.
 */
package com.github.calneria.deathpenalty.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.github.calneria.deathpenalty.ServerTest;

import standin.server.TestOptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqliteStoreTest extends ServerTest {

    @Test
    void deathsAddToTheStatisticsThatPlaceholdersRead() {
        start();
        // Steve's two deaths need a respawn between them.
        run("join Steve", "join Alex", "eco give Steve 1000", "eco give Alex 5000", "kill Steve", "kill Alex");
        server.tick(1);
        run("respawn Steve");
        server.tick(1);
        run("kill Steve");
        server.tick(1);
        String text = "papi parse Steve %dp_total_death%|%dp_money_lost_player%|%dp_top_death%|%dp_top_money_lost%"
                + "|%dp_total_money_lost_world%|%dp_total_money_lost_world_nether%|%dp_total_money_lost_all%|%dp_nope%";
        // The first request starts the cache refresh and reads the empty cache.
        assertPrinted(run(text), "papi: 0 death|0|No Data|No Data|0|0|0|%dp_nope%");
        server.awaitAsync();
        // Steve lost 100 then 90 = 190 and Alex 500; both died in world, so world and all are 690
        // while world_nether stays 0; an unknown placeholder is left as written.
        assertPrinted(run(text), "papi: 2 death|190|Steve: 2 death|Alex: 500|690|0|690|%dp_nope%");
    }

    @Test
    void aDeathBelowTheMinimumBalanceCountsTheDeathButNoWorldMoney() throws Exception {
        start();
        run("join Steve", "eco give Steve 50", "kill Steve");
        server.tick(1);
        // Starts the cache refresh that the parse after awaitAsync reads.
        run("papi parse Steve %dp_total_death%");
        server.awaitAsync();
        // The death counts, but 50 lies under the balance where money is taken, so 0 is lost.
        assertPrinted(run("papi parse Steve %dp_total_death% %dp_money_lost_player%"), "papi: 1 death 0");
        try (Connection conn = sqlite(); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM GlobalStatsDB")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void enableAddsTheColumnsAnOlderFileLacks() throws Exception {
        start();
        // Stops the server so the tables are edited between two runs of the plug-in.
        server.shutdown();
        try (Connection conn = sqlite(); Statement stmt = conn.createStatement()) {
            stmt.execute("DROP TABLE DeathLocationDB");
            stmt.execute("CREATE TABLE DeathLocationDB (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid VARCHAR(36) NOT NULL,"
                    + " player_name VARCHAR(32) NOT NULL, world_name VARCHAR(64) NOT NULL)");
            // Removes a column from a second table, so the repair is checked on more than one
            // table.
            stmt.execute("ALTER TABLE InsuranceDB DROP COLUMN policies");
        }
        restart(new TestOptions());
        assertPrinted(server.output().since(0), "Database connected successfully (SQLite)");
        assertTrue(columns("DeathLocationDB").containsAll(List.of("money_lost", "x", "y", "z", "yaw", "pitch", "death_time")));
        assertTrue(columns("InsuranceDB").contains("policies"));
    }

    private static Connection sqlite() throws Exception {
        // The same file the plug-in uses, under the shared test root.
        return DriverManager.getConnection("jdbc:sqlite:" + new File(root, "plugins/DeathPenalty/database.db"));
    }

    private static List<String> columns(String table) throws Exception {
        List<String> names = new ArrayList<>();
        try (Connection conn = sqlite(); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                // Each table_info row describes one column; "name" holds its name.
                names.add(rs.getString("name"));
            }
        }
        return names;
    }
}
