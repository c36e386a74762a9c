package net.beltaza.combat;

import static net.beltaza.combat.ServerRun.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SKCombat in Folia mode: the schedulers and the Folia teleport guard. */
class TeleportGuardFoliaTest {
    /** The safe zone x 20..40, z -10..10 in world. */
    static final String ZONE = "safe-zones.zones: {s: {world: world, x1: 20, y1: 0, z1: -10, x2: 40, y2: 99, z2: 10}}";
    /** alice's blocked teleport undone back to x. */
    static final String BACK = "alice teleported to world %s 64 %s (PLUGIN)";
    /** The blocked-teleport message. */
    static final String NO_TP = "[alice] [Combat] You cannot teleport in combat.";
    /** The safe-zone message. */
    static final String NO_ZONE = "[alice] [Combat] You cannot enter a safe zone in combat.";

    @TempDir
    File dir;

    /** Starts the server as Folia with alice and bob in combat. */
    ServerRun fight(String... settings) throws Exception {
        ServerRun s = new ServerRun(dir, true, settings);
        s.run("join alice", "join bob", "hit bob alice", "wait 0.1");
        return s;
    }

    /** Display, flight, broadcast and the logout stand-in's timer run on Folia's schedulers. */
    @Test
    void schedulers() throws Exception {
        ServerRun s = new ServerRun(dir, true, "logout-npc.enabled: true", "logout-npc.seconds: 3");
        has(s.run("join alice", "join bob", "fly bob", "hit bob alice", "wait 0.6", "quit alice", "wait 3.7", "stop"),
                "Folia: no teleport events here", "bob stops flying", "[bob] [Combat] You cannot fly in combat.",
                "[alice action bar] In combat with bob - 15s", "[bob] [Combat] alice logged out in combat!",
                "Logout stand-in for alice survived");
        has(s.all(), "Combat ready");
        assertFalse(s.all().matches("(?s).*(Exception|SEVERE|Cannot do).*"), s.all());
    }

    /** Blocked teleports are recognised by counter and jump, classified, undone to the first origin. */
    @Test
    void undoesBlockedTeleports() throws Exception {
        ServerRun s = fight("blocked-teleport-causes: [COMMAND, ENDER_PEARL]");
        has(s.run("tp alice 100 64 0"), "alice teleported to world 100 64 0 (COMMAND)",
                BACK.formatted("0.50", "0.50"), NO_TP + " (15s)");
        has(s.run("tp alice 200 64 0"), BACK.formatted("0.50", "0.50"));
        String out = s.run("wait 0.1", "tp alice 0.5 64 8.5", "wait 0.1");
        assertFalse(out.contains(NO_TP), out);
        has(s.run("tp alice 0.5 64 -0.5"), BACK.formatted("0.50", "8.50"));
        has(s.run("wait 0.1", "give alice ender_pearl", "use alice 4 64 8"), BACK.formatted("0.50", "8.50"), NO_TP);
        out = s.run("wait 0.1", "portal alice nether", "wait 0.1");
        has(out, "(NETHER_PORTAL)");
        assertFalse(out.contains(NO_TP), out);
    }

    /** The zone guard's set-backs and a teleport named by staff pass; the staff pass counts once. */
    @Test
    void expectedTeleportsPass() throws Exception {
        ServerRun s = fight("safe-zones.barrier: false", ZONE);
        s.run("join carol", "join mod op", "move carol 30 64 0", "move alice 10 64 0", "portal alice gateway", "wait 0.1");
        String out = s.run("move alice 30 64 0", "wait 0.1");
        has(out, NO_ZONE, BACK.formatted("9.40", "0"));
        assertFalse(out.contains(NO_TP), out);
        out = s.run("chat mod /tp alice carol", "wait 0.1", "move alice 35 64 0");
        has(out, "alice moved to world 35 64 0");
        assertFalse(out.contains(NO_TP) || out.contains(NO_ZONE), out);
        has(s.run("tp alice 10 64 0"), BACK.formatted("35", "0"), NO_TP);
    }

    /** Into a safe zone: a pearl is always undone, other teleports only from outside. */
    @Test
    void safeZoneTeleports() throws Exception {
        ServerRun s = new ServerRun(dir, true, "blocked-teleport-causes: []", "safe-zones.barrier: false", ZONE);
        s.run("join alice", "join bob", "move alice 30 64 0", "hit bob alice", "wait 0.1");
        String out = s.run("tp alice 39 64 5", "wait 0.1");
        assertFalse(out.contains(NO_ZONE), out);
        has(s.run("give alice ender_pearl", "use alice 25 64 0", "wait 0.1"), BACK.formatted("39", "5"), NO_ZONE);
        has(s.run("tp alice 0 64 0", "wait 0.1", "tp alice 30 64 0"), BACK.formatted("0", "0"), NO_ZONE);
    }

    /** The watch ends with the tag, a new tag watches again, stop ends cleanly. */
    @Test
    void watchFollowsTheTag() throws Exception {
        ServerRun s = fight("duration-seconds: 1");
        has(s.run("tp alice 20 64 0"), NO_TP);
        String out = s.run("wait 1.5", "tp alice 40 64 0", "wait 0.1");
        assertFalse(out.contains(NO_TP), out);
        has(s.run("hit bob alice", "tp alice 60 64 0"), BACK.formatted("40", "0"), NO_TP);
        s.run("stop");
        assertFalse(s.all().matches("(?s).*(Exception|SEVERE).*"), s.all());
    }
}
