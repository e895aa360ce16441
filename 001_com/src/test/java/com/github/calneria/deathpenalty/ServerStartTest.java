/*
 * Covers the plug-in's life cycle on separate servers, each test calling start for a new temporary
 * folder. The tests check the enable banner and hooks, /dp reload from the console and from a
 * player before and after operator status, shutdown, a damaged messages file, and a server with no
 * economy.
 */
package com.github.calneria.deathpenalty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.server.TestOptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerStartTest extends ServerTest {

    @Test
    void enablesReloadsForAdminsOnlyAndDisables() {
        start();
        List<String> banner = server.output().since(0);
        assertPrinted(banner, "DeathPenalty: v1.0.0 COMMUNITY");
        assertPrinted(banner, "StandInEconomy : Success");
        assertPrinted(banner, "WorldGuard : Success");
        assertPrinted(run("dp reload"), "[CONSOLE] [DP] DeathPenalty has been reloaded!");

        // A joined player without operator status is refused, and succeeds once made operator.
        assertPrinted(run("join Steve", "as Steve dp reload"), "[Steve] chat: [DP] You do not have permission!");
        assertPrinted(run("op Steve", "as Steve dp reload"), "[Steve] chat: [DP] DeathPenalty has been reloaded!");

        // The mark is taken before shutdown, so only the disable output is checked.
        long mark = server.output().mark();
        server.shutdown();
        assertPrinted(server.output().since(mark), "Disabling DeathPenalty");
        assertFalse(server.getPluginManager().isPluginEnabled("DeathPenalty"));
    }

    @Test
    void aBrokenMessagesFileIsLeftAsItIsOnReload() throws IOException {
        start();
        Path messages = new File(root, "plugins/DeathPenalty/messages.yml").toPath();
        // The appended unclosed bracket makes the file invalid YAML. After reload the file must be
        // byte for byte the same, which shows it was not rewritten.
        String broken = Files.readString(messages) + "Broken: [\n";
        Files.writeString(messages, broken);
        run("dp reload");
        assertEquals(broken, Files.readString(messages));
    }

    @Test
    void disablesItselfWithoutAnEconomy() {
        // Without an economy provider the plug-in prints its error and ends up disabled.
        start(TestOptions.without("Economy"));
        List<String> out = server.output().since(0);
        assertPrinted(out, "Can't find Economy Plugin's!");
        assertTrue(!server.getPluginManager().isPluginEnabled("DeathPenalty"));
    }
}
