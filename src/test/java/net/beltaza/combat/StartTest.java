package net.beltaza.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin starts on the stand-in server and stops cleanly. */
class StartTest {
    @TempDir
    File dir;

    @Test
    void startsAndStops() throws Exception {
        ServerRun server = new ServerRun(dir, false);
        // With no lines this runs nothing and only returns what startup printed, since nothing has
        // been read yet.
        String start = server.run();
        assertTrue(new File(dir, "plugins/SKCombat/lang/en/settings.yml").isFile());
        assertTrue(start.contains("[INFO] [SKCombat] Combat ready - 15s tag"), start);
        assertTrue(start.contains("PlaceholderAPI hooked"), start);
        assertTrue(start.contains("SKCombat v1.0.0 enabled"), start);
        assertNotNull(server.console().server().getPluginManager().command("skcombat"));
        String stop = server.run("stop");
        assertTrue(stop.contains("Disabling SKCombat"), stop);
        // all() spans both start and stop, so an error printed in either phase fails the test.
        assertFalse(server.all().contains("SEVERE") || server.all().contains("Exception"), server.all());
    }

    @Test
    void unknownStorageTypeStopsTheStart() throws Exception {
        ServerRun server = new ServerRun(dir, false, "storage.type: mysql");
        // Startup output has not been read yet, so this one call returns both the start and the
        // stop messages.
        String start = server.run("stop");
        assertTrue(start.contains("Startup failed - check plugins/SKCombat/lang/*/settings.yml"), start);
        assertTrue(start.contains("Unknown storage.type 'mysql'"), start);
        assertFalse(start.contains("Combat ready"), start);
    }
}
