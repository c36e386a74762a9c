package net.beltaza.combat.lib.platform;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Helpers around the online players.
 */
public final class Players {

    /** Only static helpers. */
    private Players() {
    }

    /**
     * Names of the online players the sender can see that start with {@code prefix}, case
     * ignored. The console and other non-players see everyone.
     */
    public static List<String> visibleNames(CommandSender sender, String prefix) {
        String anfang = prefix == null ? "" : prefix;
        List<String> namen = new ArrayList<>();
        for (Player online : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (sender instanceof Player viewer && !viewer.canSee(online)) {
                continue;
            }
            String name = online.getName();
            if (name.regionMatches(true, 0, anfang, 0, anfang.length())) {
                namen.add(name);
            }
        }
        return namen;
    }
}
