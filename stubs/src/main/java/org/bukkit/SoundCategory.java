// Stand-in for the server API: sound channels.
package org.bukkit;

/** The channel a sound plays on. */
public enum SoundCategory {
    MASTER
}
