package net.beltaza.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.SoundCategory;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The plugin's sound cues, read from the config's {@code sounds:} section and
 * looked up by name in {@link #play}.
 */
final class CombatSounds {

    /** One sound, fully resolved: key, volume and pitch. */
    private record Cue(String key, float volume, float pitch) {
    }

    private final Map<String, Cue> cues = new HashMap<>();

    /** Re-read the {@code sounds:} section. An empty {@code sound:} mutes that cue. */
    void reload(ConfigurationSection section) {
        // Cleared first so a cue removed from the config goes silent after a reload.
        cues.clear();
        if (section == null) {
            return;
        }
        for (String name : section.getKeys(false)) {
            ConfigurationSection cue = section.getConfigurationSection(name);
            if (cue == null) {
                continue;
            }
            String key = cue.getString("sound", "");
            if (key == null || key.isEmpty()) {
                continue; // feature reachable, just silent
            }
            // Volume and pitch default to 1.0 when left out.
            cues.put(name, new Cue(key, (float) cue.getDouble("volume", 1.0), (float) cue.getDouble("pitch", 1.0)));
        }
    }

    /** Play the given cue for the player, if it is configured. */
    void play(Player player, String name) {
        Cue cue = cues.get(name);
        if (cue == null || player == null) {
            return;
        }
        // Plays only for this player, at their own position, on the master channel.
        player.playSound(player, cue.key(), SoundCategory.MASTER, cue.volume(), cue.pitch());
    }
}
