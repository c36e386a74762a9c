// Stand-in for the server API: a command that plugin.yml declares.
package org.bukkit.command;

import java.util.List;

/** A plugin's command with its executor and completer. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    /** A command of plugin.yml. */
    public PluginCommand(String name, String usage) {
        super(name, usage);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; false prints the usage with the label. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (executor != null && !executor.onCommand(sender, this, label, args) && getUsage() != null) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
    }

    /** The completer's offers, never null. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> offers = completer == null ? null : completer.onTabComplete(sender, this, label, args);
        return offers == null ? List.of() : offers;
    }
}
