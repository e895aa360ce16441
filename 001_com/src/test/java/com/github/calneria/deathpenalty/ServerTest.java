package com.github.calneria.deathpenalty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;

import standin.server.StandInServer;
import standin.server.TestOptions;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in server with the plug-in from the class path, one server per test class, and acts
 * through the same console lines a user types.
 */
public abstract class ServerTest {

    protected static StandInServer server;
    protected static File root;

    protected static StandInServer start(TestOptions options) {
        stopServer();
        try {
            root = Files.createTempDirectory("dp-test").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server = StandInServer.startForTests(root, options);
        return server;
    }

    protected static StandInServer start() {
        return start(new TestOptions());
    }

    /** Stops the server and starts a new one on the same folder, as a restart does (menus get no clicks after it). */
    protected static StandInServer restart(TestOptions options) {
        server.shutdown();
        server = StandInServer.startForTests(root, options);
        return server;
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    /** Runs console lines and returns what they printed. */
    protected static List<String> run(String... lines) {
        long mark = server.output().mark();
        for (String line : lines) {
            server.line(line);
        }
        return server.output().since(mark);
    }

    /** Sets config.yml values as an admin would edit the file, then reloads the plug-in. */
    protected static void config(Object... pathsAndValues) {
        setAndReload("config.yml", pathsAndValues);
    }

    /** Sets values in a file of the plug-in's folder as an admin would edit it, then reloads the plug-in. */
    protected static void setAndReload(String name, Object... pathsAndValues) {
        File file = new File(root, "plugins/DeathPenalty/" + name);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        run("dp reload");
    }

    protected static void assertPrinted(List<String> output, String expected) {
        assertTrue(output.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line containing \"" + expected + "\" in:\n" + String.join("\n", output));
    }
}
