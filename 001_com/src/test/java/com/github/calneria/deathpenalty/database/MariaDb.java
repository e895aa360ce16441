package com.github.calneria.deathpenalty.database;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The MariaDB that stubs/mariadb.sh starts: 127.0.0.1:3306, database and user deathpenalty. */
final class MariaDb {

    private MariaDb() {
    }

    /** The plug-in's config.yml as an admin edits it for this server, with the given storage type and password. */
    static String config(String type, String password) throws IOException {
        try (InputStream in = MariaDb.class.getResourceAsStream("/config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("  Type: SQLite", "  Type: " + type)
                    .replace("    Host: localhost", "    Host: 127.0.0.1")
                    .replace("    Username: root", "    Username: deathpenalty")
                    .replace("    Password: ''", "    Password: '" + password + "'");
        }
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/deathpenalty", "deathpenalty", "deathpenalty");
    }

    /** Skips the test when nothing listens on 127.0.0.1:3306, else drops the plug-in's tables. */
    static void clean() throws SQLException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 3306), 1000);
        } catch (IOException e) {
            assumeTrue(false, "nothing listens on 127.0.0.1:3306");
        }
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS DeathLocationDB, GlobalStatsDB, PlayerStatsDB, InsuranceDB,"
                    + " SoulStabilityDB, ClericTransactionDB, DatabaseSchemaVersionDB, PlayerPreferencesDB");
        }
    }
}
