/*
 * Checks the chat prompts opened from the config menus, on one shared server with Steve as
 * operator. promptMoneyLost opens the Death Money Lost prompt; Steve's next chat lines then answer
 * it until it is saved, cancelled, expired or lost on quit. Tests reset MoneyLost first, because
 * the answers change config.yml for the whole class. The click and saved helpers of ConfigMenuTest
 * read the reopened menu and the file.
 */
package com.github.calneria.deathpenalty.gui;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.github.calneria.deathpenalty.ServerTest;

import static com.github.calneria.deathpenalty.gui.ConfigMenuTest.click;
import static com.github.calneria.deathpenalty.gui.ConfigMenuTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Chat prompts of the config menus: bounds, cancel, the 1200-tick expiry and a quit. */
class InputPromptTest extends ServerTest {

    @BeforeAll
    static void startWithAdmin() {
        start();
        run("join Steve", "op Steve");
    }

    /** Opens the Death Money Lost prompt of the Global menu. */
    private static List<String> promptMoneyLost() {
        // Slot 10 opens Global and slot 28 the Death Money Lost prompt.
        return run("as Steve dp config", "click Steve 10", "click Steve 28");
    }

    private static void assertNotPrinted(List<String> output, String text) {
        // On failure, all output is printed.
        assertFalse(output.stream().anyMatch(line -> line.contains(text)), () -> String.join("\n", output));
    }

    @Test
    void numberIsCheckedAgainstItsBoundsThenSavedAndTheMenuReopens() {
        config("MoneyLost", 10);
        assertPrinted(promptMoneyLost(), "[Steve] chat: Current value: 10");
        // A refused answer keeps the prompt open, so each next line is still read as an answer.
        assertPrinted(run("chat Steve ten", "wait 1"), "Numbers only! Please enter a valid number");
        assertPrinted(run("chat Steve -5", "wait 1"), "Min input is 0.");
        // 10000000 is one above the largest allowed value, 9999999.
        assertPrinted(run("chat Steve 10000000", "wait 1"), "Max input is 9999999.");
        assertPrinted(run("chat Steve 250", "wait 1"), "Value updated to: 250");
        // The prompt reopens the menu on its own; click() only views it.
        assertPrinted(click(), "slot 28: WRITABLE_BOOK x1 \"Death Money Lost\" | Value : 250");
        assertEquals(250, saved().getInt("MoneyLost"));
    }

    @Test
    void textIsSavedAndCancelAbortsBackToTheMenu() {
        config("SpawnMobs.Enable", true, "SpawnMobs.WithName.Enable", true);
        // Slot 16 opens Mobs and slot 22 the name prefix prompt; the answer keeps its tags.
        run("as Steve dp config", "click Steve 16", "click Steve 22", "chat Steve <red>Ghost %player%", "wait 1");
        // The lore shows the name without its <red> tag, while the file below keeps it.
        assertPrinted(click(), "\"Prefix Mob Name\" | Format : Ghost %player%");
        assertEquals("<red>Ghost %player%", saved().getString("SpawnMobs.WithName.PrefixName"));

        // CANCEL leaves the saved prefix as it was and returns to the Mobs menu.
        assertPrinted(run("click Steve 22", "chat Steve CANCEL", "wait 1"), "Input cancelled.");
        assertPrinted(click(), "\"Death Penalty - Mobs\"");
        assertEquals("<red>Ghost %player%", saved().getString("SpawnMobs.WithName.PrefixName"));
    }

    @Test
    void promptExpiresAfter1200Ticks() {
        config("MoneyLost", 10);
        promptMoneyLost();
        // Still open after 1199 ticks; the 1200th tick cancels it.
        assertNotPrinted(run("wait 1199"), "Input cancelled.");
        assertPrinted(run("wait 1"), "Input cancelled.");
        // Once expired, the line goes to public chat and MoneyLost stays 10.
        assertPrinted(run("chat Steve 5", "wait 1"), "[Steve] chat: <Steve> 5");
        assertEquals(10, saved().getInt("MoneyLost"));
    }

    @Test
    void playerWhoQuitsLosesThePrompt() {
        config("MoneyLost", 10);
        promptMoneyLost();
        // After rejoining, Steve's chat no longer answers the prompt.
        run("quit Steve", "join Steve");
        assertPrinted(run("chat Steve 5", "wait 1"), "[Steve] chat: <Steve> 5");
        // No expiry notice comes later, so the quit removed the pending timeout as well.
        assertNotPrinted(run("wait 1200"), "Input cancelled.");
        assertEquals(10, saved().getInt("MoneyLost"));
    }
}
