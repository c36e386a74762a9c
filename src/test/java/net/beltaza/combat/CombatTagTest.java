package net.beltaza.combat;

import static net.beltaza.combat.ServerRun.count;
import static net.beltaza.combat.ServerRun.has;
import static net.beltaza.combat.ServerRun.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Combat tag and what it blocks, each job driven through the stand-in server's console. */
class CombatTagTest {
    /** The middle of the chat line a player gets when tagged. */
    private static final String IN = "] [Combat] You are in combat with ";

    @TempDir
    File dir;

    /** The server of the running test. */
    private ServerRun s;

    /** Starts the server with these settings overrides. */
    private void start(String... settings) throws Exception {
        s = new ServerRun(dir, false, settings);
    }

    /** Runs console lines split at ";"; returns what they printed, which must hold no failed verb or error. */
    private String go(String lines) throws Exception {
        String out = s.run(lines.split(";"));
        lacks(out, "Cannot do that", "Exception");
        return out;
    }

    /** Stops the server. */
    @AfterEach
    void stop() throws Exception {
        s.run("stop");
    }

    /** Job 1: melee, arrow, pet and TNT hits tag both sides, with opponent, seconds and cue. */
    @Test
    void pvpHitsTagBothSides() throws Exception {
        start();
        for (String k : new String[]{"melee", "arrow", "pet", "tnt"}) {
            String out = go("join v" + k + ";join a" + k + ";hit a" + k + " v" + k + " 1 " + k);
            has(out, "[v" + k + IN + "a" + k + "! Do not log out for 15s.", "[a" + k + IN + "v" + k + "!",
                    "[v" + k + " sound] block.note_block.pling 1.0 0.5", "[a" + k + " sound] block.note_block.pling");
        }
    }

    /** A repeated hit keeps one tag; bypass holders, self-damage and safe worlds tag nobody. */
    @Test
    void whoIsNotTagged() throws Exception {
        start("safe-worlds: [world_nether]");
        String out = go("join alice;join bob;join carol;join dave;perm carol skcombat.bypass;"
                + "hit bob alice;hit bob alice;hit alice bob");
        assertEquals(2, count(out, IN), out);
        out = go("hit carol dave");
        has(out, "[dave" + IN + "carol!");
        lacks(out, "[carol" + IN);
        out = go("join eve;join fay;hit eve eve;tp eve 0 64 0 world_nether;hit fay eve;hit eve fay");
        lacks(out, IN);
    }

    /** Job 2: a bed or respawn anchor clicked just before a block explosion tags clicker and victim. */
    @Test
    void bedAndAnchorBlastsTag() throws Exception {
        start();
        String out = go("join alice;join bob;join carol;join dave;setblock world 10 64 10 RED_BED;"
                + "setblock world 30 64 30 RESPAWN_ANCHOR;click bob 10 64 10;explode world 10 64 10 alice;"
                + "click dave 30 64 30;explode world 32 64 30 carol");
        has(out, "[alice" + IN + "bob!", "[bob" + IN + "alice!", "[carol" + IN + "dave!", "[dave" + IN + "carol!");
    }

    /** A blast tags nobody after a click on another block, over two blocks away or over a second ago. */
    @Test
    void blastsWithoutANearRecentBedTagNobody() throws Exception {
        start();
        String out = go("join alice;join bob;setblock world 10 64 10 STONE;setblock world 20 64 20 RED_BED;"
                + "click bob 10 64 10;explode world 10 64 10 alice;click bob 20 64 20;explode world 22 65 20 alice;"
                + "wait 1.2;explode world 20 64 20 alice");
        lacks(out, IN);
    }

    /** Job 3: with combat-only zones only hits inside them tag, and never in a no-combat zone. */
    @Test
    void zonesDecideWhereHitsTag() throws Exception {
        start("combat-only-zones.zones: {arena: {world: world, x1: 100, y1: 0, z1: 100, x2: 120, y2: 99, z2: 120}}",
                "no-combat-zones.zones: {rest: {world: world, x1: 115, y1: 0, z1: 115, x2: 120, y2: 99, z2: 120}}");
        String out = go("join alice;join bob;hit bob alice;move alice 110 64 110;hit bob alice;"
                + "move bob 118 64 118;hit bob alice;hit alice bob");
        lacks(out, IN);
        out = go("move bob 111 64 110;hit bob alice");
        has(out, "[alice" + IN + "bob!", "[bob" + IN + "alice!");
    }

    /** Job 4: action bar and boss bar count down; at the end the ended text and cue, the bar gone. */
    @Test
    void displayCountsDownAndEnds() throws Exception {
        start("duration-seconds: 2", "boss-bar.enabled: true", "boss-bar.color: BLUE", "boss-bar.style: SEGMENTED_6");
        String out = go("join alice;join bob;hit bob alice;wait 3");
        has(out, "[alice action bar] In combat with bob - 2s", "[alice action bar] In combat with bob - 1s",
                "2s [BLUE SEGMENTED_6 1.00]", "[BLUE SEGMENTED_6 0.", "[alice boss bar] removed", "[bob boss bar] removed",
                "[alice action bar] You are no longer in combat.", "[alice sound] entity.experience_orb.pickup 1.0 1.0");
    }

    /** Job 5: listed commands, also namespaced, are blocked in combat only and not for bypass holders. */
    @Test
    void blockedCommands() throws Exception {
        start();
        String out = go("join alice;join bob;chat alice /spawn");
        lacks(out, "cannot use");
        out = go("hit bob alice;chat alice /spawn;chat alice /minecraft:tp bob;chat alice /Essentials:TPA bob;"
                + "chat alice /msg bob hi");
        has(out, "[alice] [Combat] You cannot use /spawn in combat. (15s)", "[alice sound] block.note_block.bass 1.0 1.0",
                "You cannot use /tp in", "You cannot use /tpa in");
        lacks(out, "/msg in");
        out = go("perm alice skcombat.bypass-commands;chat alice /spawn");
        lacks(out, "cannot use");
    }

    /** With "*" every command is blocked but allowed-commands, namespaced there too, win. */
    @Test
    void wildcardWithAllowedCommands() throws Exception {
        start("blocked-commands: ['*']", "allowed-commands: ['/Essentials:MSG']");
        String out = go("join alice;join bob;hit bob alice;chat alice /msg bob hi;chat alice /essentials:msg bob;"
                + "chat alice /skcombat stats");
        has(out, "every command blocked (1 allowed)", "You cannot use /skcombat in");
        lacks(out, "/msg in");
    }

    /** Job 6: a blocked item is denied in combat by its readable name; an unknown name is logged. */
    @Test
    void blockedItems() throws Exception {
        start("blocked-items: [ENDER_PEARL, NOT_AN_ITEM]");
        String out = go("join alice;join bob;give alice ENDER_PEARL;use alice 5 64 5");
        has(out, "Unknown item 'NOT_AN_ITEM' in blocked-items - ignored.", "1 blocked items",
                "alice teleported to world 5 64 5 (ENDER_PEARL)");
        out = go("hit bob alice;give alice ENDER_PEARL;use alice 9 64 9");
        has(out, "[alice] [Combat] You cannot use Ender Pearl in combat. (15s)", "[alice sound] block.note_block.bass");
        lacks(out, "teleported");
    }

    /** Job 7: listed causes (chorus naming both) are blocked in combat; staff naming the player lets one through. */
    @Test
    void blockedTeleportsAndStaffPass() throws Exception {
        start("blocked-teleport-causes: [COMMAND, CHORUS_FRUIT, WARP_DRIVE]");
        String out = go("join alice;join bob;join staff op;tp alice 1 64 1;hit bob alice;tp alice 2 64 2;"
                + "tp alice 3 64 3 world CONSUMABLE_EFFECT;tp alice 4 64 4 world PLUGIN");
        has(out, "Unknown teleport cause 'WARP_DRIVE'", "alice teleported to world 1 64 1 (COMMAND)",
                "[alice] [Combat] You cannot teleport in combat. (15s)", "alice teleported to world 4 64 4 (PLUGIN)");
        lacks(out, "world 2 64 2", "world 3 64 3");
        out = go("chat staff /tp alice staff;tp alice 5 64 5");
        has(out, "alice teleported to world 0.50 64 0.50 (COMMAND)", "You cannot teleport");
    }

    /** The staff pass needs skcombat.teleport-others and lapses after two seconds. */
    @Test
    void staffPassNeedsPermissionAndLapses() throws Exception {
        start();
        String out = go("join alice;join bob;join staff op;join mod;hit bob alice;chat mod /msg alice;"
                + "tp alice 1 64 1;chat staff /msg alice;wait 2.2;tp alice 5 64 5");
        assertEquals(2, count(out, "You cannot teleport"), out);
        lacks(out, "alice teleported");
    }

    /** Job 8: pearl and chorus fruit extend a running tag, never shorten or start one, and redraw. */
    @Test
    void pearlAndChorusRefreshTag() throws Exception {
        start("duration-seconds: 3", "ender-pearl.refresh-tag: true", "ender-pearl.seconds: 10",
                "chorus-fruit.refresh-tag: true", "chorus-fruit.seconds: 8");
        String out = go("join alice;join bob;give alice ENDER_PEARL;use alice 1 64 1;skcombat list");
        has(out, "Nobody is in combat.");
        out = go("hit bob alice;give alice ENDER_PEARL;use alice 2 64 2;give alice CHORUS_FRUIT;use alice 3 64 3;"
                + "give bob CHORUS_FRUIT;use bob 4 64 4;skcombat list");
        has(out, "[alice action bar] In combat with bob - 10s", "[bob action bar] In combat with alice - 8s",
                "alice (10s)", "bob (8s)");
    }

    /** Job 9: tagged survival players are grounded and cannot start flying; creative keeps flight. */
    @Test
    void flightBlocked() throws Exception {
        start();
        String out = go("join alice;join bob;join carol;gamemode carol creative;fly alice;fly carol;"
                + "hit bob alice;hit bob carol;fly bob;fly carol");
        has(out, "alice stops flying", "[alice] [Combat] You cannot fly in combat. (15s)",
                "[bob] [Combat] You cannot fly in combat.", "(PlayerToggleFlightEvent cancelled)");
        assertEquals(2, count(out, "carol is flying"), out);
        lacks(out, "carol stops flying", "bob is flying", "[carol] [Combat] You cannot fly");
    }

    /** Job 10: a death ends the victim's tag and releases its opponents; kills, deaths, streaks counted. */
    @Test
    void deathEndsTheFight() throws Exception {
        start();
        String out = go("join alice;join bob;join carol;hit carol alice;hit bob alice 30;skcombat list;"
                + "hit alice bob 30;skcombat stats bob;skcombat stats alice");
        has(out, "alice died, killed by bob", "[carol action bar] You are no longer in combat.",
                "[bob action bar] You are no longer in combat.", "Nobody is in combat.",
                "bob: 1 kills, 1 deaths, K/D 1.00, streak 0 (best 1)", "alice: 1 kills, 1 deaths, K/D 1.00, streak 1");
    }

    /** A death without a killer counts only in combat. */
    @Test
    void deathWithoutKillerCountsOnlyInCombat() throws Exception {
        start();
        String out = go("join alice;join bob;explode world 40 64 40 alice 30;hit alice bob;"
                + "explode world 40 64 40 alice 30;skcombat stats alice;skcombat stats bob");
        has(out, "alice: 0 kills, 1 deaths", "bob: 0 kills, 0 deaths");
    }

    /** disable-flight, tag-through-pets, release-on-kill and statistics.enabled switched off. */
    @Test
    void switchesOff() throws Exception {
        start("disable-flight: false", "tag-through-pets: false", "release-on-kill: false", "statistics.enabled: false");
        String out = go("join alice;join bob;join carol;hit bob alice 1 pet");
        lacks(out, IN);
        out = go("fly alice;hit carol alice;fly alice;hit bob alice 30;skcombat list;skcombat stats bob");
        has(out, "carol (15s)", "Statistics are switched off.");
        assertEquals(2, count(out, "alice is flying"), out);
        lacks(out, "stops flying", "cannot fly");
    }
}
