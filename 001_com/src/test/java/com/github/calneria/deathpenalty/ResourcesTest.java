/*
 * Checks the data folder files on a server that stays up for the whole class. The first ordered
 * test reads the files a fresh start wrote. The second edits them, restarts on the same folder and
 * expects the edits to survive. The order matters because the second test works on the folder the
 * first one inspected and the server it left running.
 */
package com.github.calneria.deathpenalty;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.github.calneria.deathpenalty.config.Settings;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandInServer;
import standin.server.TestOptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bundled files as the server loads them: copied on a fresh start, updated at each start, user edits kept. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResourcesTest extends ServerTest {

    /**
     * The language files expected under lang/, each compared with its bundled copy.
     */
    private static final List<String> LANGUAGES = List.of(
            "en_US", "id_ID", "zh_CN", "ja_JP", "es_ES", "it_IT", "ar_SA", "de_DE", "fr_FR", "ru_RU");

    @BeforeAll
    static void startServer() {
        start();
    }

    @Test
    @Order(1)
    void freshStartWritesConfigMessagesAndLanguagesWithEveryBundledKey() throws Exception {
        assertTrue(server.getPluginManager().isPluginEnabled("DeathPenalty"));
        assertHoldsBundle("config.yml");
        assertHoldsBundle("messages.yml");
        for (String lang : LANGUAGES) {
            assertHoldsBundle("lang/" + lang + ".yml");
        }
        // The Community edition copies no Premium file.
        assertFalse(new File(root, "plugins/DeathPenalty/insurance.yml").exists());
    }

    @Test
    @Order(2)
    void userEditsSurviveARestartAndTheMenuReformat() throws Exception {
        // The edits cover a changed value, a replaced list, a new group beside the bundled default
        // group, and a value in a deeper section.
        edit("config.yml", "MoneyLost", 25, "EnabledWorlds", List.of("world", "mining"),
                "Group.builder.MoneyLost", 3, "RecoverySystem.CompassMode", "ALL");
        edit("messages.yml", "MoneySymbol", "€");
        edit("lang/en_US.yml", "StarTitle", "Our Rules");

        // The new server reuses root, so it starts from the edited files instead of a fresh copy
        // of the bundle.
        server.shutdown();
        server = StandInServer.startForTests(root, new TestOptions());
        assertTrue(server.getPluginManager().isPluginEnabled("DeathPenalty"));
        // The update check's write, followed by the re-format the menus run after every save.
        Settings.insertVersion("9.9.9");

        YamlConfiguration config = load("config.yml");
        assertEquals(25, config.getInt("MoneyLost"));
        assertEquals(List.of("world", "mining"), config.getStringList("EnabledWorlds"));
        assertEquals(3, config.getInt("Group.builder.MoneyLost"));
        // Group.default.MoneyLost 10 is a bundled value that must stay beside the added builder
        // group.
        assertEquals(10, config.getInt("Group.default.MoneyLost"));
        assertEquals("ALL", config.getString("RecoverySystem.CompassMode"));
        // The version write is expected to change only Version and to leave every edit checked
        // here in place.
        assertEquals("9.9.9", config.getString("Version"));
        assertEquals("€", load("messages.yml").getString("MoneySymbol"));
        assertEquals("Our Rules", load("lang/en_US.yml").getString("StarTitle"));
    }

    private static File file(String name) {
        return new File(root, "plugins/DeathPenalty/" + name);
    }

    /** Parses a file of the data folder, failing on a YAML error instead of reading it as empty. */
    private static YamlConfiguration load(String name) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file(name));
        return yaml;
    }

    private static void assertHoldsBundle(String name) throws Exception {
        YamlConfiguration bundled = new YamlConfiguration();
        bundled.load(new InputStreamReader(DeathPenaltyPlugin.getInstance().getResource(name), StandardCharsets.UTF_8));
        // A bundled copy with no top-level keys fails, so a blank resource cannot pass. After
        // that, every nested key path of the bundle must exist in the file on disk, and extra user
        // keys are allowed.
        assertFalse(bundled.getKeys(false).isEmpty(), name);
        assertTrue(load(name).getKeys(true).containsAll(bundled.getKeys(true)), name);
    }

    private static void edit(String name, Object... pathsAndValues) throws Exception {
        YamlConfiguration yaml = load(name);
        // Arguments come in path-then-value pairs, and an odd count fails at the missing value.
        // Saving writes the YAML back in the library's own layout.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        yaml.save(file(name));
    }
}
