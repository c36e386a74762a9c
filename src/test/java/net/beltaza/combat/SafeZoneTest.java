package net.beltaza.combat;

import static net.beltaza.combat.ServerRun.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Safe zones: set-back, cancelled teleports, the glass barrier, WorldGuard regions. */
class SafeZoneTest {
    /** A box x 0..10, y 60..70, z 0..10 in world. */
    static final String BOX = "safe-zones.zones.spawn: {world: world, x1: 0, y1: 60, z1: 0, x2: 10, y2: 70, z2: 10}";
    static final String NO = "cannot enter a safe zone";

    @TempDir
    File dir;

    /** alice at x a and bob at x b (y 64, z 5); bob hits alice. */
    static String fight(ServerRun s, int a, int b) throws Exception {
        return s.run("join alice", "join bob", "move alice " + a + " 64 5", "move bob " + b + " 64 5", "hit bob alice");
    }

    /** A tagged step in is set back 0.6 blocks, same look, no gliding, though PLUGIN teleports are blocked. */
    @Test
    void walkingInIsSetBack() throws Exception {
        ServerRun s = new ServerRun(dir, false, BOX);
        String out = s.run("join carol", "move carol -1 64 1", "move carol 1 64 1");
        assertTrue(out.contains("carol moved to world 1 64 1"), out);
        fight(s, -5, -6);
        s.run("move alice -4 64 5");
        Player alice = s.console().server().getPlayerExact("alice");
        Location l = alice.getLocation();
        l.setYaw(90);
        alice.setLocation(l);
        alice.setGliding(true);
        out = s.run("move alice 1 64 5");
        assertTrue(out.contains(NO) && out.contains("alice teleported to world -4.60 64 5 (PLUGIN)"), out);
        assertEquals(90, alice.getLocation().getYaw());
        assertFalse(alice.isGliding());
        out = s.run("perm alice skcombat.zones.bypass", "move alice 1 64 5", "perm alice skcombat.zones.bypass false",
                "move alice 2 64 5");
        assertTrue(out.contains("alice moved to world 1 64 5") && out.contains("alice moved to world 2 64 5"), out);
    }

    /** Teleports in are cancelled; from inside only pearls and chorus; a staff teleport passes. */
    @Test
    void teleportIntoZoneIsCancelled() throws Exception {
        ServerRun s = new ServerRun(dir, false, BOX);
        s.run("join staff op", "join carol", "move carol 5 64 5");
        fight(s, -5, -6);
        String out = s.run("tp alice 5 64 5 world UNKNOWN");
        assertTrue(out.contains(NO) && out.contains("(PlayerTeleportEvent cancelled)"), out);
        out = s.run("chat staff /tp alice carol", "tp alice 6 64 6 world UNKNOWN");
        assertTrue(out.contains("alice teleported to world 5 64 5 (COMMAND)")
                && out.contains("alice teleported to world 6 64 6 (UNKNOWN)"), out);
        out = s.run("give alice ENDER_PEARL", "use alice 7 64 7", "tp alice 7 64 7 world CHORUS_FRUIT");
        assertEquals(2, count(out, NO), out);
        assertEquals(2, count(out, "(PlayerTeleportEvent cancelled)"), out);
    }

    /** Glass on passable border blocks within the radius (0 clamps to 1); real blocks come back. */
    @Test
    void barrierIsShownAndRestored() throws Exception {
        ServerRun s = new ServerRun(dir, false, BOX, "safe-zones.barrier-radius: 0", "duration-seconds: 2");
        s.run("setblock world 0 64 6 STONE");
        String out = fight(s, -1, -9) + s.run("wait 0.6");
        assertEquals(8, count(out, "[alice block]"), out);
        assertEquals(0, count(out, "[bob block]"), out);
        out = s.run("move alice -2 64 5", "wait 0.6");
        assertEquals(8, count(out, " AIR"), out);
        out = s.run("move alice -1 64 5", "wait 0.6");
        assertEquals(8, count(out, "RED_STAINED_GLASS"), out);
        out = s.run("wait 2");
        assertEquals(8, count(out, " AIR"), out);
    }

    /** With barrier off none is shown; a set-back leaves blocked teleports blocked when PLUGIN is not. */
    @Test
    void barrierOffAndSetBackMarker() throws Exception {
        ServerRun s = new ServerRun(dir, false, BOX, "safe-zones.barrier: false", "blocked-teleport-causes: [COMMAND]");
        fight(s, -1, -2);
        String out = s.run("move alice 1 64 5", "tp alice -20 64 5");
        assertTrue(out.contains(NO) && out.contains("cannot teleport in combat"), out);
        assertFalse(s.all().contains("block]"), s.all());
    }

    /** Region ids (case ignored) guard all three sections; the start log sums up; a settings block is logged. */
    @Test
    void worldGuardRegions() throws Exception {
        ServerRun s = new ServerRun(dir, false, "safe-zones.worldguard-regions: [Arena]",
                "no-combat-zones.worldguard-regions: [PVPFREE]", "combat-only-zones.worldguard-regions: [Pit, pvpfree]");
        String out = s.run("region arena world 100 0 0 110 100 10", "region pvpfree world 200 0 0 210 100 10",
                "region PIT world 300 0 0 310 100 10");
        assertTrue(out.contains("safe-zones - own boxes: 0, worldguard regions: 1 (WorldGuard found)")
                && out.contains("no-combat-zones - own boxes: 0, worldguard regions: 1")
                && out.contains("combat-only-zones - own boxes: 0, worldguard regions: 2"), out);
        out = fight(s, 99, 98) + s.run("move alice 201 64 5", "move bob 202 64 5", "hit bob alice");
        assertFalse(out.contains("in combat with"), out);
        out = s.run("move alice 301 64 5", "move bob 302 64 5", "hit bob alice", "move alice 100 64 5");
        assertTrue(out.contains("in combat with") && out.contains(NO), out);
        ServerRun.settings(dir, "safe-zones.worldguard-regions: {arena: {world: world}}");
        out = s.run("skcombat reload", "move alice 100 64 5");
        assertTrue(out.contains("safe-zones.worldguard-regions holds a block of settings")
                && out.contains("alice moved to world 100 64 5"), out);
    }
}
