// Stand-in for the server API: runs a command.
package org.bukkit.command;

/** Runs a plugin command. */
public interface CommandExecutor {
    /** Runs the command; false prints its usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
