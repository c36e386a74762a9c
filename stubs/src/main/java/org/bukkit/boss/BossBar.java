// Stand-in for the server API: a boss bar, printed for each player who sees it when it changes.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

/** A bar at the top of the screen of the players added to it. */
public final class BossBar {
    private final List<Player> players = new ArrayList<>();
    private final BarColor color;
    private final BarStyle style;
    private String title;
    private double progress = 1.0;

    /** A bar with nobody added yet. */
    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    /** Shows the bar to a player. */
    public void addPlayer(Player player) {
        players.add(player);
        show(player);
    }

    /** Hides the bar from everyone. */
    public void removeAll() {
        for (Player p : players) {
            p.show("boss bar", "removed");
        }
        players.clear();
    }

    /** Changes the title. */
    public void setTitle(String title) {
        if (!title.equals(this.title)) {
            this.title = title;
            players.forEach(this::show);
        }
    }

    /** Changes the progress; it must lie within 0..1. */
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        if (progress != this.progress) {
            this.progress = progress;
            players.forEach(this::show);
        }
    }

    private void show(Player player) {
        player.show("boss bar", title + " [" + color + " " + style + " "
                + String.format(Locale.ROOT, "%.2f", progress) + "]");
    }
}
