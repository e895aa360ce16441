/*
 * Moves statistics from SQLite into the MariaDB that MariaDb.clean finds, then proves that MySQL
 * serves them. Three deaths (Steve twice, Alex once) fill the SQLite store, and dp convert reports
 * the copied row counts. A write lock held by another connection keeps that run busy while dp
 * convert and dp migrate are refused. The config menu's hopper then runs the same migration, and a
 * restart on MySQL reads the totals through placeholders.
 */
package com.github.calneria.deathpenalty.database;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.github.calneria.deathpenalty.ServerTest;

import standin.server.TestOptions;

class MigrationTest extends ServerTest {

    @Test
    void convertCopiesTheSqliteStatisticsThatMySqlServesAfterARestart() throws Exception {
        // Skips the test when no database listens, and drops every plug-in table so the reported
        // row counts start from nothing.
        MariaDb.clean();
        // The store stays SQLite, but the config already carries the MySQL password, so convert
        // can reach the target.
        start(new TestOptions().config(MariaDb.config("SQLite", "deathpenalty")));
        run("join Steve", "join Alex", "eco give Steve 1000", "eco give Alex 5000", "kill Steve", "kill Alex");
        server.tick(1);
        run("respawn Steve");
        server.tick(1);
        run("kill Steve");
        server.tick(1);

        // Only output after the mark is checked, so earlier startup lines cannot satisfy the
        // asserts.
        long mark = server.output().mark();
        run("dp convert");
        server.tick(1);
        List<String> out = server.output().since(mark);
        assertPrinted(out, "[CONSOLE] [DeathPenalty] Starting migration from SQLite to MySQL...");
        assertPrinted(out, "[CONSOLE] Target: deathpenalty@127.0.0.1:3306/deathpenalty");
        assertPrinted(out, "[CONSOLE]   - GlobalStatsDB: 1 rows");
        assertPrinted(out, "[CONSOLE]   - PlayerStatsDB: 2 rows");
        assertPrinted(out, "[CONSOLE]   - DeathLocationDB: 2 rows");
        assertPrinted(out, "Tip: Set 'Database.Type: MySQL' in config.yml and restart the server");

        // A table held by another client keeps the first run going while the second is asked for.
        try (Connection conn = MariaDb.connect(); Statement stmt = conn.createStatement()) {
            // The open migration blocks on this lock, so both commands below find a migration
            // already running.
            stmt.execute("LOCK TABLES GlobalStatsDB WRITE");
            assertPrinted(run("dp convert", "dp migrate"),
                    "[CONSOLE] [DeathPenalty] A database migration is already in progress! Please wait.");
        }
        // Closing the connection released the lock; this tick lets the blocked run finish before
        // the menu starts another.
        server.tick(1);

        // The hopper of the config menu closes the menu and runs the same migration.
        run("op Steve", "as Steve dp config");
        mark = server.output().mark();
        run("click Steve 25");
        server.tick(1);
        out = server.output().since(mark);
        assertPrinted(out, "[Steve] chat: [DeathPenalty] SQLite to MySQL migration completed successfully");
        assertPrinted(out, "[Steve] chat:   - PlayerStatsDB: 2 rows");

        restart(new TestOptions().config(MariaDb.config("MySQL", "deathpenalty")));
        assertPrinted(server.output().since(0), "Database connected successfully (MySQL)");
        String text = "papi parse Steve %dp_total_death%|%dp_money_lost_player%|%dp_top_death%|%dp_top_money_lost%"
                + "|%dp_total_money_lost_all%";
        // The first parse starts the cache refresh; the second, after awaitAsync, reads the filled
        // cache.
        run(text);
        server.awaitAsync();
        // Steve loses 10% of 1000 = 100, then 10% of 900 = 90, giving 190; Alex loses 10% of 5000
        // = 500; all together 690.
        assertPrinted(run(text), "papi: 2 death|190|Steve: 2 death|Alex: 500|690");
    }
}
