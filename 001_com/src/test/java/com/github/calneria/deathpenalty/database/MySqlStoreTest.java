/*
 * Runs the plug-in against the MariaDB that MariaDb.clean finds. The first test leaves an old
 * DeathLocationDB with four columns, then checks that enabling creates the missing tables, adds
 * the missing columns and counts one death. The second test gives a wrong password and checks that
 * the plug-in stays enabled, reloads, and finds no SQLite file to convert.
 */
package com.github.calneria.deathpenalty.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.github.calneria.deathpenalty.ServerTest;

import standin.server.TestOptions;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MySqlStoreTest extends ServerTest {

    @Test
    void enableCreatesTheTablesAddsMissingColumnsAndDeathsAreCounted() throws Exception {
        MariaDb.clean();
        try (Connection conn = MariaDb.connect(); Statement stmt = conn.createStatement()) {
            // A table with only id, uuid, player_name and world_name, so enabling has to add every
            // later column.
            stmt.execute("CREATE TABLE DeathLocationDB (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL,"
                    + " player_name VARCHAR(32) NOT NULL, world_name VARCHAR(64) NOT NULL)");
        }
        start(new TestOptions().config(MariaDb.config("MySQL", "deathpenalty")));
        // since(0) searches all output from startup, where the connect message is logged.
        assertPrinted(server.output().since(0), "Database connected successfully (MySQL)");
        try (Connection conn = MariaDb.connect(); Statement stmt = conn.createStatement()) {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery("SHOW TABLES")) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            // The supplier prints the found table names only when the assert fails.
            assertTrue(names.containsAll(List.of("GlobalStatsDB", "PlayerStatsDB", "PlayerPreferencesDB")), names::toString);
            names.clear();
            try (ResultSet rs = stmt.executeQuery("SHOW COLUMNS FROM DeathLocationDB")) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            assertTrue(names.containsAll(List.of("money_lost", "x", "y", "z", "yaw", "pitch", "death_time")), names::toString);
        }

        run("join Steve", "eco give Steve 1000", "kill Steve");
        server.tick(1);
        String text = "papi parse Steve %dp_total_death% %dp_money_lost_player% %dp_total_money_lost_world%";
        // This parse only triggers the cache refresh; its answer is not checked.
        run(text);
        server.awaitAsync();
        // 10% of 1000 is 100, both for the player and for the world's total.
        assertPrinted(run(text), "papi: 1 death 100 100");
    }

    @Test
    void aWrongPasswordLeavesThePluginRunningAndLogsTheFailure() throws Exception {
        MariaDb.clean();
        // The config names MySQL with a password the database rejects.
        start(new TestOptions().config(MariaDb.config("MySQL", "wrong")));
        assertPrinted(server.output().since(0), "[SEVERE] [DeathPenalty] Failed to initialize database: ");
        assertTrue(server.getPluginManager().isPluginEnabled("DeathPenalty"));
        assertPrinted(run("dp reload"), "[CONSOLE] [DP] DeathPenalty has been reloaded!");
        // A MySQL store leaves no SQLite file to convert.
        assertPrinted(run("dp convert"), "[CONSOLE] [DeathPenalty] SQLite database file not found: database.db");
    }
}
