/*
 * Checks that a language picked in the info menu survives a restart: one click on slot 49 changes
 * it, 21 ticks pass the save delay, and the rejoined player sees Bahasa Indonesia again.
 */
package com.github.calneria.deathpenalty.database;

import org.junit.jupiter.api.Test;

import com.github.calneria.deathpenalty.ServerTest;

import standin.server.TestOptions;

class LanguagePreferenceTest extends ServerTest {

    @Test
    void aChosenLanguageIsSavedAndReadBackAfterARestart() {
        start();
        run("join Steve", "as Steve dp info");
        assertPrinted(run("click Steve 49"), "[Steve] sound: UI_BUTTON_CLICK");
        // Saved after 20 ticks without another click.
        server.tick(21);
        restart(new TestOptions());
        run("join Steve");
        // The menu is read only after the background work started by the join has finished.
        server.awaitAsync();
        assertPrinted(run("as Steve dp info", "view Steve"), "slot 49: MAP x1 \"🌐 Bahasa\" | Aktif: 🟢 Bahasa Indonesia (id_ID)");
    }
}
