package net.beltaza.combat;

import java.lang.reflect.Method;
import java.util.Map;

import net.beltaza.combat.lib.SKModule;
import net.beltaza.combat.lib.config.ConfigFile;
import net.beltaza.combat.lib.platform.Startup;
import net.beltaza.combat.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * Schlanke Basis fuer SK-Plugins: stellt Config, Nachrichten-Praefix und saubere Aktivierung bereit.
 */
public abstract class CombatBase extends SKModule {

    private ConfigFile config;
    private String prefix = "";
    /**
     * Wird vor {@link #stop()} gesetzt; danach gilt der Server fuer {@link #serverStopping()} als beendend.
     */
    private volatile boolean disabling;

    /** Beim Start — Listener registrieren, Aufgaben starten. Schlaegt er fehl, schaltet sich das Plugin ab. */
    protected abstract void start() throws Exception;

    /** Beim Stopp — Aufgaben beenden. Standard: nichts. */
    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // The config is loaded before start() so that start() and the prefix below can already
        // read settings.yml.
        config = new ConfigFile(this, "settings.yml").load(true);
        // A missing prefix becomes an empty string, so messages go out without one.
        prefix = config.yaml().getString("prefix", "");
        try {
            start();
            // Reached only when start() returned without throwing.
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/lang/*/settings.yml");
            e.printStackTrace();
            // Any exception from start() switches the plugin off instead of leaving it half
            // running.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        // Set before stop() so that code inside stop() already sees serverStopping() as true.
        disabling = true;
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    /** Praefix nach einem Neuladen der Config neu einlesen. */
    protected void reloadPrefix() {
        prefix = config.yaml().getString("prefix", "");
    }

    protected String prefix() {
        return prefix;
    }

    /**
     * Schickt {@code messages.<key>} aus settings.yml (mit Praefix). Leere Texte werden uebersprungen.
     * Platzhalter werden ersetzt.
     */
    protected void message(CommandSender sender, String key, Map<String, String> placeholders) {
        String raw = config.yaml().getString("messages." + key, "");
        // An empty or missing text disables this message entirely, and not even the prefix is
        // sent.
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The prefix is joined before placeholders and colours are applied, so placeholders inside
        // the prefix are replaced too.
        sender.sendMessage(Text.chat(Text.apply(prefix + raw, placeholders)));
    }

    /** Wie {@link #message(CommandSender, String, Map)}, ohne Platzhalter. */
    protected void message(CommandSender sender, String key) {
        message(sender, key, Map.of());
    }

    /** {@code Server.isStopping()}, falls der Server es anbietet; sonst {@code null}. */
    private static final Method IS_STOPPING = sucheIsStopping();

    private static Method sucheIsStopping() {
        try {
            // This is looked up once when the class loads; on servers without the method the field
            // stays null.
            return Server.class.getMethod("isStopping");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Wahr, sobald das Plugin abschaltet oder der Server meldet, dass er stoppt.
     * Scheitert der Aufruf, gilt der Server ebenfalls als stoppend.
     */
    protected boolean serverStopping() {
        if (disabling) {
            return true;
        }
        if (IS_STOPPING == null) {
            // Without isStopping only the plugin's own disable flag counts.
            return false;
        }
        try {
            // A null or non-Boolean result counts as not stopping.
            return Boolean.TRUE.equals(IS_STOPPING.invoke(Bukkit.getServer()));
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

}
