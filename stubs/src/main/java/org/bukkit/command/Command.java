// Stand-in for the server API: a command with its name and usage.
package org.bukkit.command;

/** A named command. */
public class Command {
    private final String name;
    private final String usage;

    /** A command with its usage line. */
    public Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }
}
