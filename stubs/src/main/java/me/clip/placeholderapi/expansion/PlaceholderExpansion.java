// Stand-in for PlaceholderAPI: the base of an expansion that answers %identifier_params%.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** Answers the placeholders of one identifier. */
public abstract class PlaceholderExpansion {
    /** The part before the first underscore. */
    public abstract String getIdentifier();

    /** Who wrote it. */
    public abstract String getAuthor();

    /** Its version. */
    public abstract String getVersion();

    /** Whether it stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value of the params for the player; null leaves the placeholder as typed. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers it; false if the identifier is taken. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
