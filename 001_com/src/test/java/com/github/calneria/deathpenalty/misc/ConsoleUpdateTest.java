/*
 * Checks the update notice and version comparison on a server started with an offered version of
 * 9.9.9 and update checks on. The two ordered tests depend on the ticks run before them: the first
 * notice comes between tick 390 and 410 and writes 9.9.9 into config.yml, later checks repeat, and
 * an operator who joins is told, until the Global menu turns checks off. The other tests call
 * isNewerVersion directly and need no server.
 */
package com.github.calneria.deathpenalty.misc;

import com.github.calneria.deathpenalty.ServerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandInServer;
import standin.server.TestOptions;

import static com.github.calneria.deathpenalty.misc.ConsoleUpdate.isNewerVersion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleUpdateTest extends ServerTest {

    /** The replacement offers 9.9.9 and a check every 0.01 hours (720 ticks). */
    @BeforeAll
    static void startWithAHigherVersion() throws Exception {
        // A fresh root, set before the server starts, so web.properties is there when the server
        // reads it.
        root = Files.createTempDirectory("dp-test").toFile();
        Files.writeString(new File(root, "web.properties").toPath(), "resource.94788=9.9.9\ntime_update=0.01\n");
        // Copies the packaged config with CheckUpdate switched on.
        String config = new String(ConsoleUpdateTest.class.getResourceAsStream("/config.yml").readAllBytes(),
                StandardCharsets.UTF_8);
        // Starts the server on this root itself, with web answers enabled and the edited config.
        server = StandInServer.startForTests(root,
                new TestOptions().web(true).config(config.replace("CheckUpdate: false", "CheckUpdate: true")));
    }

    private static long boxes(List<String> output) {
        // Each notice prints this line once, so the count is the number of notices.
        return output.stream().filter(line -> line.contains("-> New version available! v9.9.9")).count();
    }

    @Test
    @Order(1)
    void announcesTheHigherVersion400TicksAfterStart() {
        // Nothing has been announced by tick 390; by tick 410 there is exactly one notice.
        server.tick(390);
        assertEquals(0, boxes(server.output().since(0)));
        server.tick(20);
        List<String> out = server.output().since(0);
        assertEquals(1, boxes(out));
        assertPrinted(out, "[CONSOLE] -> Download at https://www.spigotmc.org/resources/94788");
        // The found version is also written to config.yml on disk.
        assertEquals("9.9.9", YamlConfiguration.loadConfiguration(
                new File(root, "plugins/DeathPenalty/config.yml")).getString("Version"));
    }

    @Test
    @Order(2)
    void checksEveryIntervalUntilTurnedOffInTheGlobalMenu() {
        long mark = server.output().mark();
        server.tick(400);
        // One more check announces within the next 400 ticks.
        assertEquals(1, boxes(server.output().since(mark)));

        run("op Steve", "join Steve");
        server.tick(210);
        // About 210 ticks after joining, the operator gets the versions in chat.
        assertPrinted(server.output().since(mark), "[Steve] chat: Latest version: 9.9.9 | Your version: 1.0.0");
        // Slot 10 opens Global, and slot 11 there turns update checks off.
        run("as Steve dp config", "click Steve 10", "click Steve 11");
        mark = server.output().mark();
        // 1500 ticks cover more than two 720-tick intervals, yet no notice follows.
        server.tick(1500);
        assertEquals(0, boxes(server.output().since(mark)));
    }

    @Test
    void comparesPartsAsNumbers() {
        // Parts are compared as numbers, so 10 beats 9; a missing part counts as 0, so 1.0.1 is
        // newer than 1.0 but 1.2 equals 1.2.0.
        assertTrue(isNewerVersion("1.2.10", "1.2.9"));
        assertTrue(isNewerVersion("2.0", "1.9.9"));
        assertTrue(isNewerVersion("1.0.1", "1.0"));
        assertFalse(isNewerVersion("1.9", "1.10"));
        assertFalse(isNewerVersion("1.0.0", "1.0.0"));
        assertFalse(isNewerVersion("1.2", "1.2.0"));
    }

    @Test
    void dropsSuffixesAndLettersAndRefusesBadInput() {
        // A leading v and anything after a dash are dropped, so 1.2.0-rc2 equals 1.2.0.
        assertTrue(isNewerVersion("v1.3", "1.2.9"));
        assertTrue(isNewerVersion("1.2.1-beta", "1.2.0"));
        assertFalse(isNewerVersion("1.2.0-rc2", "1.2.0"));
        // A null on either side gives false.
        assertFalse(isNewerVersion(null, "1.0.0"));
        assertFalse(isNewerVersion("1.0.0", null));
        // A part as large as 99999999999 is refused and gives false.
        assertFalse(isNewerVersion("99999999999", "1.0.0"));
    }
}
