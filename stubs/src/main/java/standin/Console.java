// Stand-in for the server API: the server's main class and its console verbs (see README).
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Wolf;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs the server from a console: one line per tick, `wait` lets ticks go on. */
public final class Console implements CommandSender {
    private final File folder;
    private final Server server;
    private long waitTicks;

    /** A server in the run folder, printing to out. */
    public Console(File folder, boolean folia, Consumer<String> out) {
        this.folder = folder;
        this.server = new Server(folia, out);
        PlaceholderAPI.reset();
        WorldGuard.getInstance().define(null);
        File seen = new File(folder, "players.txt");
        try {
            for (String name : seen.isFile() ? Files.readAllLines(seen.toPath()) : List.<String>of()) {
                server.remember(name);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // As a server does, what goes to standard error lands in the output, line by line.
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                if (b != '\n') {
                    pending.write(b);
                } else {
                    server.print(pending.toString(StandardCharsets.UTF_8));
                    pending.reset();
                }
            }
        }, true, StandardCharsets.UTF_8));
        // PlaceholderAPI and WorldGuard appear only as empty plugins that are already enabled. A
        // lookup by name finds them, but they declare no commands or permission defaults and
        // register no listeners.
        for (String host : new String[]{"PlaceholderAPI", "WorldGuard"}) {
            JavaPlugin plugin = new JavaPlugin() { };
            plugin.initialize(new PluginDescriptionFile(host, "stand-in", null), new File(folder, "plugins/" + host),
                    Console.class.getClassLoader());
            plugin.setEnabled(true);
            server.getPluginManager().addPlugin(plugin);
        }
    }

    /** Starts with the jars in plugins/, reads standard input, stops at its end. */
    public static void main(String[] args) throws Exception {
        boolean folia = Arrays.asList(args).contains("--folia");
        Console console = new Console(new File("."), folia, System.out::println);
        List<ClassLoader> loaders = new ArrayList<>();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        File own = new File(Console.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        URL foliaClasses = new File(own.getParentFile(), "folia-classes/").toURI().toURL();
        // Each jar gets its own loader, in whatever order the file listing gives. Unlike a real
        // server, the depend, softdepend and loadbefore entries of plugin.yml play no part in that
        // order.
        for (File jar : jars == null ? new File[0] : jars) {
            List<URL> urls = new ArrayList<>(List.of(jar.toURI().toURL()));
            if (folia) {
                urls.add(foliaClasses);
            }
            loaders.add(new URLClassLoader(urls.toArray(new URL[0]), Console.class.getClassLoader()));
        }
        console.start(loaders);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (java.io.IOException ignored) {
                // the end of input stops the server all the same
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        // At most one console line runs per 50 ms tick, and none runs while a wait is counting
        // down. A Bukkit server instead runs every queued console line each tick.
        while (!console.server.isStopping()) {
            long next = System.currentTimeMillis() + 50;
            String line = console.waitTicks > 0 ? null : lines.poll();
            if (line != null) {
                console.execute(line);
            }
            console.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        System.exit(0);
    }

    /** Loads the plugin whose plugin.yml each class loader holds, then enables them all. */
    public void start(List<ClassLoader> loaders) throws Exception {
        List<JavaPlugin> loaded = new ArrayList<>();
        // If a jar's plugin.yml or main class fails to load, the exception leaves start and ends
        // the whole run. A real server logs the bad plugin and loads the rest. No onLoad step runs
        // before the plugins are enabled.
        for (ClassLoader loader : loaders) {
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                YamlConfiguration yml = new YamlConfiguration();
                yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                PluginDescriptionFile description = new PluginDescriptionFile(yml);
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                        .getDeclaredConstructor().newInstance();
                plugin.initialize(description, new File(folder, "plugins/" + description.getName()), loader);
                server.getPluginManager().addPlugin(plugin);
                loaded.add(plugin);
            }
        }
        // Enabling starts only after every jar has loaded, so a plugin's onEnable can look up
        // another plugin by name whatever their load order.
        loaded.forEach(server.getPluginManager()::enablePlugin);
        server.print("Done! Type a verb per line; `stop` or the end of input ends the server.");
    }

    /** Runs a line, then one tick; `wait` ticks on in real time for its seconds (in-process use). */
    public void run(String line) throws InterruptedException {
        execute(line);
        tick();
        while (waitTicks > 0) {
            Thread.sleep(50);
            tick();
        }
    }

    private void tick() {
        if (waitTicks > 0) {
            waitTicks--;
        }
        server.tick();
    }

    /** The server being run. */
    public Server server() {
        return server;
    }

    /** Runs one console line: a verb, or else a console command. */
    public void execute(String line) {
        server.print("> " + line);
        String[] w = line.trim().split("\\s+");
        try {
            // tab keeps a trailing space: it asks for the completions of an empty next word.
            verb(w, w[0].equals("tab") ? line.stripLeading() : line.trim());
        } catch (RuntimeException e) {
            server.print("Cannot do that: " + e);
        }
    }

    private void verb(String[] w, String line) {
        switch (w[0]) {
            case "" -> { }
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(player(w[1]));
            case "op" -> server.known(w[1]).setOp(true);
            case "perm" -> server.known(w[1]).setPermission(w[2], !(w.length > 3 && w[3].equals("false")));
            case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "fly" -> {
                PlayerToggleFlightEvent event = new PlayerToggleFlightEvent(player(w[1]), true);
                if (!call(event)) {
                    player(w[1]).setFlying(true);
                    server.print(w[1] + " is flying");
                }
            }
            case "chat" -> chat(player(w[1]), rest(line, 2));
            case "tab" -> tab(player(w[1]), rest(line, 2));
            case "hit" -> hit(player(w[1]), player(w[2]), w.length > 3 ? Double.parseDouble(w[3]) : 2.0,
                    w.length > 4 ? w[4] : "melee");
            case "attack" -> attack(player(w[1]), (LivingEntity) mob(w[2]), player(w[1]),
                    w.length > 3 ? Double.parseDouble(w[3]) : 2.0, DamageCause.ENTITY_ATTACK, player(w[1]));
            case "setblock" -> server.world(w[1]).setType(i(w[2]), i(w[3]), i(w[4]), material(w[5]));
            case "click" -> call(new PlayerInteractEvent(player(w[1]), Action.RIGHT_CLICK_BLOCK, hand(player(w[1])),
                    player(w[1]).getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4]))));
            case "explode" -> {
                Block block = server.world(w[1]).getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                Player victim = player(w[5]);
                double damage = w.length > 6 ? Double.parseDouble(w[6]) : 2.0;
                if (!call(new EntityDamageByBlockEvent(block, victim, DamageCause.BLOCK_EXPLOSION,
                        new DamageSource(null)))) {
                    hurt(victim, damage, null);
                }
            }
            case "give" -> player(w[1]).getInventory().give(new ItemStack(material(w[2]),
                    w.length > 3 ? i(w[3]) : 1));
            case "use" -> use(player(w[1]), w.length > 4 ? at(player(w[1]).getWorld(), w, 2) : player(w[1]).getLocation());
            case "move" -> move(player(w[1]), at(player(w[1]).getWorld(), w, 2));
            case "tp" -> player(w[1]).teleport(at(w.length > 5 ? server.world(w[5]) : player(w[1]).getWorld(), w, 2),
                    w.length > 6 ? TeleportCause.valueOf(w[6].toUpperCase(Locale.ROOT)) : TeleportCause.COMMAND);
            case "portal" -> portal(player(w[1]), w[2]);
            case "spawn" -> {
                World world = server.world(w[2]);
                world.spawn(at(world, w, 3), EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)).getEntityClass(),
                        true, null);
            }
            case "mobs" -> server.entities().forEach(e -> server.print(e.describe()
                    + (e instanceof LivingEntity l ? " wearing " + l.getEquipment().worn() : "")));
            case "target" -> {
                Entity target = w[2].startsWith("#") ? mob(w[2]) : player(w[2]);
                if (!call(new EntityTargetEvent(mob(w[1]), target))) {
                    server.print(w[1] + " targets " + w[2]);
                }
            }
            case "interact" -> {
                call(new PlayerInteractEntityEvent(player(w[1]), mob(w[2])));
                call(new PlayerInteractAtEntityEvent(player(w[1]), mob(w[2])));
            }
            case "unload", "load" -> chunk(server.world(w[1]), i(w[2]), i(w[3]), w[0].equals("load"));
            case "gamerule" -> server.world(w[1]).setGameRule(w[2], w[3]);
            case "difficulty" -> server.world(w[1]).setDifficulty(Difficulty.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "region" -> WorldGuard.getInstance().define(new ProtectedRegion(w[1], w[2],
                    new int[]{i(w[3]), i(w[4]), i(w[5])}, new int[]{i(w[6]), i(w[7]), i(w[8])}));
            case "papi" -> server.print("[papi] " + PlaceholderAPI.setPlaceholders(
                    server.offline(server.known(w[1])), rest(line, 2)));
            case "wait" -> waitTicks = Math.round(Double.parseDouble(w[1]) * 20);
            case "stop" -> server.stop();
            default -> dispatch(this, line);
        }
    }

    /** A player joins; a name seen for the first time goes into players.txt, read at the next start. */
    private void join(String name, boolean op) {
        if (server.known(name) == null) {
            try {
                Files.writeString(new File(folder, "players.txt").toPath(), name + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Player p = server.join(name);
        p.setOp(op || p.isOp());
    }

    /** Fires the event; true if it ends cancelled. */
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return event instanceof org.bukkit.event.Cancellable c && c.isCancelled();
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return p;
    }

    private Entity mob(String number) {
        Entity e = server.entity(Integer.parseInt(number.replace("#", "")));
        if (e == null) {
            throw new IllegalArgumentException("no entity " + number);
        }
        return e;
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return m;
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private static ItemStack hand(Player p) {
        return p.getInventory().getItemInMainHand();
    }

    private static Location at(World world, String[] w, int from) {
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]),
                Double.parseDouble(w[from + 2]));
    }

    private void chat(Player p, String text) {
        if (!text.startsWith("/")) {
            server.print("<" + p.getName() + "> " + text);
        } else if (!call(new PlayerCommandPreprocessEvent(p, text))) {
            dispatch(p, text.substring(1));
        }
    }

    /** Runs a command line without its slash: a plugin command, the built-in tp, or unknown. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        // Any prefix before a colon is dropped. So "other:cmd" runs the command cmd of the first
        // enabled plugin that declares it, which need not be the plugin the prefix names.
        String label = parts[0].substring(parts[0].indexOf(':') + 1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = server.getPluginManager().command(label);
        if (command != null) {
            try {
                command.execute(sender, label, args);
            } catch (RuntimeException e) {
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                server.printTrace(e);
            }
        } else if (label.equalsIgnoreCase("tp") && args.length == 2) {
            if (!sender.hasPermission("minecraft.command.teleport")) {
                sender.sendMessage("You do not have permission to use this command");
            } else {
                player(args[0]).teleport(player(args[1]).getLocation(), TeleportCause.COMMAND);
            }
        } else {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private void tab(Player p, String text) {
        String[] parts = text.substring(text.startsWith("/") ? 1 : 0).split(" ", -1);
        PluginCommand command = server.getPluginManager().command(parts[0]);
        // When no space follows the command name, nothing is offered, whereas a real server
        // completes the command names themselves.
        List<String> offers = command == null || parts.length < 2 ? List.of()
                : command.tabComplete(p, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        server.print("[" + p.getName() + " tab] " + String.join(", ", offers));
    }

    private void hit(Player attacker, Player victim, double damage, String kind) {
        Entity damager = attacker;
        Entity cause = attacker;
        DamageCause type = DamageCause.ENTITY_ATTACK;
        switch (kind) {
            case "arrow" -> {
                Projectile arrow = new Projectile(EntityType.ARROW, attacker.getLocation());
                arrow.setShooter(attacker);
                damager = arrow;
                type = DamageCause.PROJECTILE;
            }
            case "pet" -> {
                damager = pet(attacker);
                cause = damager;
            }
            case "tnt" -> {
                damager = new Entity(EntityType.TNT, victim.getLocation());
                type = DamageCause.ENTITY_EXPLOSION;
            }
            default -> { }
        }
        attack(damager, victim, attacker, damage, type, cause);
    }

    /** The attacker's tamed wolf, spawned beside them the first time. */
    private Wolf pet(Player owner) {
        for (Entity e : server.entities()) {
            if (e instanceof Wolf w && w.getOwner() == owner) {
                return w;
            }
        }
        return owner.getWorld().spawn(owner.getLocation(), Wolf.class, true, w -> w.setOwner(owner));
    }

    private void attack(Entity damager, LivingEntity victim, Player behind, double damage, DamageCause type,
            Entity cause) {
        if (!call(new EntityDamageByEntityEvent(damager, victim, type, new DamageSource(cause)))) {
            hurt(victim, damage, behind);
        }
    }

    private void hurt(LivingEntity victim, double damage, Player behind) {
        double left = Math.max(0, victim.getHealth() - damage);
        server.print((victim instanceof Player ? victim.getName() : "#" + victim.getNumber() + " " + victim.getType())
                + " takes " + damage + " damage (" + left + " HP left)");
        victim.damage(damage, behind);
    }

    private void use(Player p, Location target) {
        ItemStack item = hand(p);
        PlayerInteractEvent click = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item, null);
        server.getPluginManager().callEvent(click);
        if (item == null || click.useItemInHand() == Event.Result.DENY) {
            return;
        }
        if (item.getType() == Material.ENDER_PEARL) {
            EnderPearl pearl = new EnderPearl(EntityType.ENDER_PEARL, p.getLocation());
            pearl.setShooter(p);
            if (call(new ProjectileLaunchEvent(pearl))) {
                return;
            }
            p.getInventory().useOne();
            pearl.setLocation(target);
            call(new ProjectileHitEvent(pearl));
            p.teleport(target, TeleportCause.ENDER_PEARL);
        } else if (item.getType() == Material.CHORUS_FRUIT) {
            if (call(new PlayerItemConsumeEvent(p, item))) {
                return;
            }
            p.getInventory().useOne();
            p.teleport(target, TeleportCause.CHORUS_FRUIT);
        }
    }

    private void move(Player p, Location to) {
        Location from = p.getLocation();
        to.setYaw(from.getYaw());
        to.setPitch(from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
        if (call(event)) {
            return;
        }
        if (event.getTo() != to) {
            p.teleport(event.getTo(), TeleportCause.PLUGIN);
        } else {
            p.setLocation(to);
            server.print(p.getName() + " moved to " + to);
        }
    }

    private void portal(Player p, String kind) {
        Location feet = p.getLocation();
        Material block = switch (kind) {
            case "nether" -> Material.NETHER_PORTAL;
            case "end" -> Material.END_PORTAL;
            default -> Material.END_GATEWAY;
        };
        feet.getWorld().setType(feet.getBlockX(), feet.getBlockY(), feet.getBlockZ(), block);
        call(new EntityPortalEnterEvent(p, feet.getBlock().getLocation()));
        boolean inWorld = feet.getWorld().getName().equals("world");
        Location target = switch (kind) {
            // The nether trip only scales x and z by 8 and keeps y. Unlike the game, it neither
            // searches for nor builds a portal on the other side.
            case "nether" -> inWorld ? new Location(server.world("world_nether"), feet.getX() / 8, feet.getY(),
                    feet.getZ() / 8) : new Location(server.world("world"), feet.getX() * 8, feet.getY(), feet.getZ() * 8);
            case "end" -> inWorld ? new Location(server.world("world_the_end"), 100.5, 49, 0.5)
                    : new Location(server.world("world"), 0.5, 64, 0.5);
            // An end gateway always moves the player 1000 blocks along x from where they stand,
            // not to a computed exit.
            default -> feet.clone().add(1000, 0, 0);
        };
        p.teleport(target, block == Material.NETHER_PORTAL ? TeleportCause.NETHER_PORTAL
                : block == Material.END_PORTAL ? TeleportCause.END_PORTAL : TeleportCause.END_GATEWAY);
    }

    private void chunk(World world, int x, int z, boolean load) {
        List<Entity> inside = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (!(e instanceof Player) && e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) {
                inside.add(e);
            }
        }
        Chunk chunk = new Chunk(world, x, z);
        if (load) {
            world.setChunkLoaded(x, z, true);
            call(new EntitiesLoadEvent(chunk, inside));
            return;
        }
        call(new EntitiesUnloadEvent(chunk, inside));
        world.setChunkLoaded(x, z, false);
        for (Entity e : inside) {
            if (!e.isPersistent()) {
                e.remove();
            }
        }
    }

    @Override
    public void sendMessage(String message) {
        server.print("[console] " + server.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // The console holds every permission here, even one whose plugin.yml default is false,
        // which a real server's console would lack.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
