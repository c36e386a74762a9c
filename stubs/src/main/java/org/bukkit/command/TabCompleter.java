// Stand-in for the server API: completes a command's words.
package org.bukkit.command;

import java.util.List;

/** Offers completions for a plugin command. */
public interface TabCompleter {
    /** Completions for the last argument, or null. */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
