/*
 * Checks the menus that players see on one shared server, where Steve joins and Alex joins as
 * operator. The info menu shows penalties, mob and potion settings and the player's statistics
 * after a death. The language button steps through languages per player, and a player without a
 * choice gets the config's lang. The locked buttons of the config menu only send a notice and
 * close the menu.
 */
package com.github.calneria.deathpenalty.gui;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.github.calneria.deathpenalty.ServerTest;


/** The info and config menus as players click them. */
class InfoAndLanguageMenuTest extends ServerTest {

    @BeforeAll
    static void startServer() {
        start();
        run("join Steve", "join Alex", "op Alex");
    }

    @Test
    void infoMenuShowsPenaltiesMobPotionsAndDatabaseStatistics() {
        // Turned on here and back off at the end, so the other tests see the defaults again.
        config("ApplyPotionOnRespawn", true, "SpawnMobs.Enable", true);
        // The first dp info starts loading statistics; the second, after awaitAsync, shows them:
        // 10% of 1000 is 100 lost over 1 death.
        run("eco set Steve 1000", "kill Steve", "respawn Steve", "as Steve dp info");
        server.awaitAsync();
        List<String> out = run("as Steve dp info", "view Steve");
        assertPrinted(out, "[Steve] view: \"Death Penalty - Info\" CHEST 54 slots");
        assertPrinted(out, "slot 20: BOOK x1 \"Death Penalty\" | Global | Money Type : Percent | Money Lost : 10%");
        assertPrinted(out, "slot 22: ZOMBIE_HEAD x1 \"Revenge Mob\" | A mob spawns | where you died. | Status : Enable | Mob Type : ZOMBIE");
        assertPrinted(out, "slot 24: PLAYER_HEAD x1 \"Your Statistics\" | Name : Steve | Total Money Lost : 100 | Total Deaths : 1");
        assertPrinted(out, "Effect : WEAKNESS Duration : 20s Level : 1");
        // Slot 53 closes the info menu.
        assertPrinted(run("click Steve 53", "view Steve"), "[Steve] view: no menu open");
        config("ApplyPotionOnRespawn", false, "SpawnMobs.Enable", false);
    }

    @Test
    void languageClicksCycleAreKeptPerPlayerAndDefaultComesFromConfig() throws InterruptedException {
        run("join Mia", "as Mia dp info");
        // Mia has no choice yet, so the left click steps from English to Indonesian.
        assertPrinted(run("click Mia 49 left", "view Mia"), "slot 49: MAP x1 \"🌐 Bahasa\" | Aktif: 🟢 Bahasa Indonesia (id_ID)");
        // Clicks are spaced 300 ms apart in real time, not in ticks.
        Thread.sleep(300);
        // Right clicks step the other way: back to en_US, then on to ru_RU.
        assertPrinted(run("click Mia 49 right", "view Mia"), "(en_US)");
        Thread.sleep(300);
        assertPrinted(run("click Mia 49 right", "view Mia"), "slot 49: MAP x1 \"🌐 Язык\" | Активно: 🟢 Русский (ru_RU)");

        // Alex has not chosen a language, so the config menu starts from this default.
        config("lang", "de_DE");
        run("as Alex dp config");
        assertPrinted(run("view Alex"), "slot 40: MAP x1 \"🌐 Sprache\" | Aktiv: 🟢 Deutsch (de_DE)");
        // A left click steps from de_DE to fr_FR, and the menu stays open, as the next view shows.
        assertPrinted(run("click Alex 40 left", "view Alex"), "slot 40: MAP x1 \"🌐 Langue\" | Actif: 🟢 Français (fr_FR)");
        assertPrinted(run("view Alex"), "\"Death Penalty v1.0.0 Free\" CHEST 45 slots");
        config("lang", "en_US");
    }

    @Test
    void premiumButtonsOfTheConfigMenuShowTheirNoticeOnly() {
        // Each pair is a config-menu slot and the feature name in its notice.
        String[][] buttons = {{"19", "Recovery System"}, {"21", "Death Insurance System"},
                {"23", "Death Curse System"}, {"28", "Soul Stability"}};
        for (String[] button : buttons) {
            // Reopens the menu on each pass, because every click closes it.
            run("as Alex dp config");
            List<String> out = run("click Alex " + button[0] + " right", "view Alex");
            assertPrinted(out, "[Alex] chat: [DeathPenalty] ★ " + button[1] + " is exclusive to DeathPenalty Premium! here");
            assertPrinted(out, "[Alex] sound: ENTITY_VILLAGER_NO");
            assertPrinted(out, "[Alex] view: no menu open");
        }
    }
}
