// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.command;

public interface CommandExecutor {
    /** Runs the command; false makes the command print its usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
