// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Suggestions for the last argument, or null for the default (online player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
