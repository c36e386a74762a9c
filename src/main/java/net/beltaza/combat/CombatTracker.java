package net.beltaza.combat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The combat-tag state of all players, together with the opponent of each
 * tag and the last known opponent name per player.
 */
final class CombatTracker {
    /**
     * @param until point in time in epoch ms at which the tag expires
     */
    private record Tag(long until, long length, UUID opponent, String opponentName) {
    }

    /**
     * Also read from the per-tick watchers of FoliaTeleportGuard on player threads. Expired
     * entries are not swept; they are dropped only when remainingMillis reads them.
     */
    private final Map<UUID, Tag> tags = new ConcurrentHashMap<>();

    /**
     * Outlives the tags and is cleared only by forget and clearAll, so opponentName can still
     * answer after a tag has expired.
     */
    private final Map<UUID, String> lastOpponent = new ConcurrentHashMap<>();

    /**
     * @return true if the player was <em>not</em> in combat before
     */
    boolean tag(Player player, Player opponent, long durationMillis) {
        // Taken before the compute below, so the result reflects the state before this call. The
        // check also purges an expired tag.
        boolean wasFree = !inCombat(player);
        // A duration of zero or less yields a tag that has already expired. Example: 15000 ms at
        // time t gives until = t + 15000.
        long until = System.currentTimeMillis() + durationMillis;
        UUID opponentId = opponent == null ? null : opponent.getUniqueId();
        // An empty name makes opponentName fall back to lastOpponent.
        String opponentName = opponent == null ? "" : opponent.getName();
        // a shorter new tag keeps the longer running time but takes the new opponent
        tags.compute(player.getUniqueId(), (id, current) -> current != null && current.until() > until
                ? new Tag(current.until(), current.length(), opponentId, opponentName)
                : new Tag(until, durationMillis, opponentId, opponentName));
        // A tag without an opponent leaves the previous last opponent in place.
        if (opponent != null) {
            lastOpponent.put(player.getUniqueId(), opponent.getName());
        }
        return wasFree;
    }

    /**
     * Extends the tag if one is still running; never starts a new one.
     *
     * @return true if a running tag was found
     */
    boolean refresh(UUID player, long durationMillis) {
        long now = System.currentTimeMillis();
        boolean[] refreshed = { false };
        // The check, the removal of an expired tag (returning null) and the extension happen
        // atomically for this key. The array lets the lambda report back.
        tags.computeIfPresent(player, (id, current) -> {
            if (current.until() <= now) {
                return null;
            }
            refreshed[0] = true;
            // never make it shorter
            long newUntil = now + durationMillis;
            // Example: 10 s left and a refresh with 5 s keeps the current tag; with 20 s it
            // becomes now + 20 s.
            return newUntil > current.until()
                    ? new Tag(newUntil, durationMillis, current.opponent(), current.opponentName())
                    : current;
        });
        return refreshed[0];
    }

    /**
     * @return the player the player was <em>last</em> fighting - or null
     */
    UUID opponentId(Player player) {
        if (!inCombat(player)) {
            return null;
        }
        // Can still be null if another thread removed the tag after the check.
        Tag tag = tags.get(player.getUniqueId());
        return tag == null ? null : tag.opponent();
    }

    boolean inCombat(Player player) {
        return player != null && remainingMillis(player.getUniqueId()) > 0;
    }

    boolean inCombat(UUID player) {
        return player != null && remainingMillis(player) > 0;
    }

    long remainingMillis(UUID player) {
        Tag tag = tags.get(player);
        if (tag == null) {
            return 0;
        }
        long left = tag.until() - System.currentTimeMillis();
        if (left <= 0) {
            // Expired tags are removed lazily on read; only this tag, not one stored meanwhile.
            tags.remove(player, tag);
            return 0;
        }
        return left;
    }

    /** Seconds to show, rounded up so the display never shows "0" too early. */
    int remainingSeconds(UUID player) {
        // Examples: 1 ms gives 1, 15000 ms gives 15, 15001 ms gives 16.
        return (int) ((remainingMillis(player) + 999) / 1000);
    }

    int remainingSeconds(Player player) {
        return remainingSeconds(player.getUniqueId());
    }

    /** 0..1, the share of the tag time still left. */
    double remainingFraction(UUID player) {
        Tag tag = tags.get(player);
        // A length of zero would divide by zero. Example: length 20000 with 5000 left gives 0.25.
        if (tag == null || tag.length() <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (double) remainingMillis(player) / tag.length()));
    }

    /**
     * The name of the player who <em>last</em> was the opponent, or an empty
     * string if there never was one.
     */
    String opponentName(UUID player) {
        // Also reads a tag that has expired but not yet been purged.
        Tag tag = tags.get(player);
        if (tag != null && !tag.opponentName().isEmpty()) {
            return tag.opponentName();
        }
        return lastOpponent.getOrDefault(player, "");
    }

    String opponentName(Player player) {
        return opponentName(player.getUniqueId());
    }

    /**
     * Removes the running combat tag of all players whose opponent is the
     * given player.
     *
     * @return the players whose tag was removed
     */
    Set<UUID> clearOpponentsOf(UUID opponent) {
        // Ids are collected first and removed afterwards. The remainingMillis call may itself
        // remove expired entries, which the map's weakly consistent iterator tolerates. The
        // opponent must not be null.
        Set<UUID> cleared = new HashSet<>();
        for (var entry : tags.entrySet()) {
            if (opponent.equals(entry.getValue().opponent()) && remainingMillis(entry.getKey()) > 0) {
                cleared.add(entry.getKey());
            }
        }
        for (UUID id : cleared) {
            tags.remove(id);
        }
        return cleared;
    }

    /** @return true if there was a tag */
    boolean clear(UUID player) {
        // Also true for an expired tag that is still stored.
        return tags.remove(player) != null;
    }

    void forget(UUID player) {
        // Unlike clear, this also drops the last known opponent.
        tags.remove(player);
        lastOpponent.remove(player);
    }

    void clearAll() {
        tags.clear();
        lastOpponent.clear();
    }

    /** The players whose tag is still running. */
    Set<UUID> tagged() {
        Set<UUID> result = new HashSet<>();
        for (UUID uuid : tags.keySet()) {
            if (remainingMillis(uuid) > 0) {
                result.add(uuid);
            }
        }
        return result;
    }
}
