/*
 * Runs console commands from config lists after a death, filling placeholders with cleaned names.
 * deathKillerCommand uses PlayerKilledCommand.ServerCommand and fills player, victim, killer and
 * both display-name tokens. deathSoloCommand uses RunCommandWhenDeath.ServerCommand and fills only
 * the victim's tokens.
 */
package com.github.calneria.deathpenalty.runner;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Settings;

import java.util.List;

import org.bukkit.Bukkit;

public class ConsoleCommand {

    /** Strip control characters that could break command parsing. */
    private static String sanitize(String input) {
        // Null becomes an empty string, so its placeholder is blanked rather than printed as
        // "null".
        if (input == null) return "";
        // Removes control characters such as newline and tab, then trims; for example "Steve\n "
        // becomes "Steve".
        return input.replaceAll("\\p{Cntrl}", "").trim();
    }

    public static void deathKillerCommand(String playerName, String playerDisplayName, String killerName, String killerDisplayName) {
        DeathPenaltyPlugin.debug("Progress Run command Player Killer");

        // A missing key yields an empty list, so no command runs.
        List<String> commands = Settings.getConfig().getStringList("PlayerKilledCommand.ServerCommand");

        String safePlayer = sanitize(playerName);
        String safePlayerDisplay = sanitize(playerDisplayName);
        String safeKiller = sanitize(killerName);
        String safeKillerDisplay = sanitize(killerDisplayName);

        for (String cmd : commands) {
            // Replacement order is harmless: no token appears inside another, because "%killer%"
            // needs a closing % right after "killer".
            String sanitizedCmd = cmd
                    .replace("%player%", safePlayer)
                    .replace("%victim%", safePlayer)
                    .replace("%killer%", safeKiller)
                    .replace("%displayname%", safePlayerDisplay)
                    .replace("%killer_displayname%", safeKillerDisplay);
            // Commands run as the console sender, so they carry console permissions.
            Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), sanitizedCmd);
            DeathPenaltyPlugin.debug("run command Player Killer is done: " + safePlayer + " " + safeKiller);
        }
    }
    public static void deathSoloCommand(String playerName, String playerDisplayName) {
        DeathPenaltyPlugin.debug("Progress Run command Player Death");

        List<String> commands = Settings.getConfig().getStringList("RunCommandWhenDeath.ServerCommand");

        String safePlayer = sanitize(playerName);
        String safePlayerDisplay = sanitize(playerDisplayName);

        // Only these three tokens are filled here; a %killer% token in this list stays as literal
        // text.
        for (String cmd : commands) {
            String sanitizedCmd = cmd
                    .replace("%player%", safePlayer)
                    .replace("%victim%", safePlayer)
                    .replace("%displayname%", safePlayerDisplay);
            Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), sanitizedCmd);
            DeathPenaltyPlugin.debug("run command Player death by: " + safePlayer);
        }
    }
}
