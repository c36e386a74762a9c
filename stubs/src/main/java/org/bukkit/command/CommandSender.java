// Stand-in for the server API: who runs a command.
package org.bukkit.command;

/** A player or the console. */
public interface CommandSender {
    /** Sends a chat line. */
    void sendMessage(String message);

    /** Whether the sender has the permission. */
    boolean hasPermission(String permission);

    /** The sender's name. */
    String getName();
}
