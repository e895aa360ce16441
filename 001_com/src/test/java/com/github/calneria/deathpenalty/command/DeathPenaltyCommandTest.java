/*
 * Runs /dp as the console, as a plain player and as an operator on one server shared by the whole
 * class, with both players joined in @BeforeAll. Tests that change config.yml or permissions set
 * them back at their end, because later tests read the same files and the same player. Text files
 * are edited directly where the reload must pick up new content, and config is used for plain
 * values.
 */
package com.github.calneria.deathpenalty.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.github.calneria.deathpenalty.ServerTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /dp typed by the console and by players: help, reload, the chat summary, mistakes, completion and the Premium gate. */
class DeathPenaltyCommandTest extends ServerTest {

    @BeforeAll
    static void startServer() {
        start();
        run("join Steve", "join Alex", "op Alex");
    }

    @Test
    void helpAndTestLinesForConsoleAndPlayers() {
        // The console and a player get different help lines and different test replies from the
        // same two commands.
        List<String> out = run("dp", "dp test");
        assertPrinted(out, "[CONSOLE] [DP] DeathPenalty commands:");
        assertPrinted(out, "[CONSOLE] [DP] /dp reload - reload the files (admin)");
        assertPrinted(out, "[CONSOLE] just for test");
        out = run("as Steve dp", "as Steve dp test");
        assertPrinted(out, "[Steve] chat: [DP] /dp info - your death penalties");
        assertPrinted(out, "[Steve] chat: Jangan dihiraukan");
    }

    @Test
    void reloadRereadsConfigMessagesAndLanguageFiles() throws IOException {
        Path folder = new File(root, "plugins/DeathPenalty").toPath();
        // PlayerInfoCmd is switched to chat so dp info prints its summary. A new ReloadCommand
        // text is appended to messages.yml, and a help line is inserted before the reload line.
        // One reload must pick up all three.
        edit(folder.resolve("config.yml"), "PlayerInfoCmd: gui", "PlayerInfoCmd: chat");
        Files.writeString(folder.resolve("messages.yml"), "\nReloadCommand: <green>Files read again!\n",
                java.nio.file.StandardOpenOption.APPEND);
        edit(folder.resolve("lang/en_US.yml"), "- <yellow>/dp reload", "- Ask an admin\n- <yellow>/dp reload");

        assertPrinted(run("as Alex dp reload"), "[Alex] chat: [DP] Files read again!");
        assertPrinted(run("dp"), "[CONSOLE] [DP] Ask an admin");
        assertPrinted(run("as Steve dp info"), "[Steve] chat: ====== [ Death Penalty Group : GLOBAL ] ======");
        // Set back for the tests that follow.
        config("PlayerInfoCmd", "gui");
    }

    @Test
    void chatSummaryIsGlobalOrByGroup() {
        // Without per-permission groups the summary shows the GLOBAL values: 10 percent of money,
        // 3.0 heart bars and 50 percent dropped as money.
        config("PlayerInfoCmd", "chat", "DropMoney.Enable", true);
        List<String> out = run("as Steve dp info");
        assertPrinted(out, "[Steve] chat: > Money Lost : 10%");
        assertPrinted(out, "[Steve] chat: > Heart Lost : 3.0 Bar");
        assertPrinted(out, "[Steve] chat: > Drop as money : 50%");

        config("UserPerPermission", true);
        // With UserPerPermission on and the vip node granted, the header and the values switch to
        // the VIP group.
        out = run("perm Steve deathpenalty.group.vip true", "as Steve dp info");
        assertPrinted(out, "[Steve] chat: ====== [ Death Penalty Group : VIP ] ======");
        assertPrinted(out, "[Steve] chat: > Money Min Lost : $500");
        assertPrinted(out, "[Steve] chat: > Food Lost : 1.0 Bar");
        run("perm Steve deathpenalty.group.vip false");
        // Restores the three settings this test changed.
        config("PlayerInfoCmd", "gui", "DropMoney.Enable", false, "UserPerPermission", false);
    }

    @Test
    void mistakesGetTheirReplyOrNone() {
        // info and back need a player, so the console is refused, and a player without the node is
        // refused config.
        assertPrinted(run("dp info"), "[CONSOLE] [DP] Only players can execute this command!");
        assertPrinted(run("dp back"), "[CONSOLE] [DP] Only players can execute this command!");
        assertPrinted(run("as Steve dp config"), "[Steve] chat: [DP] You do not have permission!");
        // Subcommands match only in lower case, and an unknown one prints nothing at all, for the
        // console and the operator alike.
        assertEquals(List.of(), run("dp Reload", "as Alex dp Reload", "as Alex dp nothing"));
    }

    @Test
    void tabCompletionFollowsPermissions() {
        // A plain player sees the five player subcommands; for the operator the prefix co adds the
        // admin ones starting with co.
        assertEquals(List.of("info", "back", "deaths", "history", "compass"),
                server.tabComplete(server.player("Steve"), "dp "));
        assertEquals(List.of("compass", "config", "convert"), server.tabComplete(server.player("Alex"), "dp co"));
        run("perm Steve deathpenalty.back false", "perm Steve deathpenalty.deaths false",
                "perm Steve deathpenalty.compass false");
        // Without those three nodes, only info remains.
        assertEquals(List.of("info"), server.tabComplete(server.player("Steve"), "dp "));
        // Nothing is offered after info.
        assertEquals(List.of(), server.tabComplete(server.player("Steve"), "dp info "));
        // Grants the nodes again for later tests.
        run("perm Steve deathpenalty.back true", "perm Steve deathpenalty.deaths true",
                "perm Steve deathpenalty.compass true");
    }

    @Test
    void premiumCommandsShowTheirUpgradeNoticeOnly() {
        // Each of the three recovery commands gives the same upgrade line and refusal sound.
        for (String command : List.of("back", "compass", "deaths")) {
            List<String> out = run("as Steve dp " + command);
            assertPrinted(out, "[Steve] chat:   ✖ Recovery System (/dp back & Recovery Compass)");
            assertPrinted(out, "[Steve] sound: ENTITY_VILLAGER_NO");
        }
        // The permission check comes before the gate.
        run("perm Steve deathpenalty.compass false");
        assertEquals(List.of("[Steve] chat: [DP] You do not have permission!"), run("as Steve dp compass"));
        run("perm Steve deathpenalty.compass true", "eco set Steve 1000");

        // The Premium-only commands, run by a player, an operator and the console, each print a
        // notice. No raw tag may remain in the output, the 1000 balance must stay untouched, and
        // none of their data files may be created.
        List<String> out = run("as Steve dp insurance buy 2", "as Alex dp curse remove Steve", "as Steve dp soul info",
                "dp stability set Steve 50");
        assertPrinted(out, "[Steve] chat: [DeathPenalty] ★ Death Insurance is exclusive to DeathPenalty Premium! here");
        assertPrinted(out, "[Alex] chat: [DP] ★ Death Curse System is exclusive to DeathPenalty Premium!");
        assertPrinted(out, "[Steve] chat: [DP] Soul Stability is a Premium feature.");
        assertPrinted(out, "[CONSOLE] [DP] Soul Stability is a Premium feature.");
        assertFalse(String.join("\n", out).contains("<"), String.join("\n", out));
        assertPrinted(run("eco balance Steve"), "Steve has $1,000.00");
        for (String file : List.of("insurance.yml", "curses.yml", "stability.yml")) {
            assertFalse(new File(root, "plugins/DeathPenalty/" + file).exists(), file);
        }
    }

    /**
     * Replaces text in a file, but fails first when the expected text is missing, so a changed
     * bundled file cannot leave a test's edit silently undone.
     */
    private static void edit(Path file, String from, String to) throws IOException {
        String text = Files.readString(file);
        assertTrue(text.contains(from), file + " has no " + from);
        Files.writeString(file, text.replace(from, to));
    }
}
