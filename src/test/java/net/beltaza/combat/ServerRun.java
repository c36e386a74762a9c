package net.beltaza.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;

/**
 * Drives the stand-in server in-process, with the plugin from the test class path, through the
 * console's verbs; collects what it prints.
 */
final class ServerRun {
    private final List<String> out = new ArrayList<>();
    private final Console console;
    private int read;

    /** Starts a server in the folder; settings are "path: yaml value" overrides of the shipped file. */
    ServerRun(File folder, boolean folia, String... settings) throws Exception {
        if (settings.length > 0) {
            settings(folder, settings);
        }
        console = new Console(folder, folia, line -> {
            synchronized (out) {
                out.add(line);
            }
        });
        console.start(List.of(ServerRun.class.getClassLoader()));
    }

    /** Writes plugins/SKCombat/lang/en/settings.yml: the shipped file with the overrides. */
    static void settings(File folder, String... overrides) throws Exception {
        YamlConfiguration yml = new YamlConfiguration();
        try (InputStream in = ServerRun.class.getClassLoader().getResourceAsStream("lang/en/settings.yml")) {
            yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String line : overrides) {
            YamlConfiguration value = new YamlConfiguration();
            value.loadFromString("v: " + line.substring(line.indexOf(':') + 1).trim());
            yml.set(line.substring(0, line.indexOf(':')).trim(), value.get("v"));
        }
        yml.save(new File(folder, "plugins/SKCombat/lang/en/settings.yml"));
    }

    /** Runs console lines, one tick each (wait ticks on); returns what was printed since the last call. */
    String run(String... lines) throws InterruptedException {
        for (String line : lines) {
            console.run(line);
        }
        synchronized (out) {
            String printed = String.join("\n", out.subList(read, out.size()));
            read = out.size();
            return printed;
        }
    }

    /** Everything printed so far. */
    String all() {
        synchronized (out) {
            return String.join("\n", out);
        }
    }

    /** The console being driven. */
    Console console() {
        return console;
    }

    /** Asserts that out holds every part. */
    static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), p + " missing in:\n" + out);
        }
    }

    /** Asserts that out holds none of the parts. */
    static void lacks(String out, String... parts) {
        for (String p : parts) {
            assertFalse(out.contains(p), p + " found in:\n" + out);
        }
    }

    /** How often part occurs in out. */
    static int count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
