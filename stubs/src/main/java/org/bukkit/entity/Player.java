// Stand-in for the server API: a player, who prints what they would see.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player; they keep id, inventory, level and health between visits. */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, String> shown = new HashMap<>();
    private final Map<Location, Material> fakeBlocks = new HashMap<>();
    private final Handle handle = new Handle();
    private final Spigot spigot = new Spigot();
    private boolean op;
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean flying;
    private boolean gliding;
    private int level;

    /** A player of this name; the id follows from the name. */
    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Marks the player online or gone (server side). */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        say("", Bukkit.getServer().plain(message));
    }

    /** Prints what the player is shown on a channel, while they are online. */
    private void say(String channel, String text) {
        if (online) {
            Bukkit.getServer().print("[" + name + channel + "] " + text);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) {
            return set;
        }
        return Bukkit.getServer().getPluginManager().permissionDefault(permission, op);
    }

    /** Grants or denies one permission. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /** Changes the game mode; only creative and spectator keep flying. */
    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
        if (gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE) {
            flying = false;
        }
    }

    public boolean isFlying() {
        return flying;
    }

    /** Starts or stops flying; a stop is printed. */
    public void setFlying(boolean flying) {
        if (this.flying && !flying) {
            Bukkit.getServer().print(name + " stops flying");
        }
        this.flying = flying;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** Accepted; only the level is kept here. */
    public void setExp(float progress) {
    }

    /** Accepted; only the level is kept here. */
    public void setTotalExperience(int experience) {
    }

    /** Puts an item on the cursor; nothing is ever held there here. */
    public void setItemOnCursor(ItemStack item) {
    }

    /** Everyone sees everyone here. */
    public boolean canSee(Player other) {
        return true;
    }

    /** Plays a sound to this player alone. */
    public void playSound(Entity at, String sound, SoundCategory category, float volume, float pitch) {
        say(" sound", sound + " " + volume + " " + pitch);
    }

    /** Shows this player a block that is not there, printed once per change. */
    public void sendBlockChange(Location at, BlockData data) {
        Location key = at.getBlock().getLocation();
        Material before = fakeBlocks.getOrDefault(key, key.getBlock().getType());
        if (before != data.getMaterial()) {
            fakeBlocks.put(key, data.getMaterial());
            say(" block", key + " " + data.getMaterial());
        }
    }

    /** Prints a line of a screen channel (action bar, boss bar), colours left out, when it changes. */
    public void show(String channel, String text) {
        String plain = Bukkit.getServer().plain(text);
        if (!plain.equals(shown.put(channel, plain))) {
            say(" " + channel, plain);
        }
    }

    /** Chat components. */
    public Spigot spigot() {
        return spigot;
    }

    /** Sends chat components. */
    public final class Spigot {
        /** Sends the components as chat or to the action bar. */
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = TextComponent.toLegacyText(components);
            if (type == ChatMessageType.ACTION_BAR) {
                show("action bar", text);
            } else {
                Player.this.sendMessage(text);
            }
        }
    }

    /** The server's own handle, with the connection's teleport counter. */
    public Handle getHandle() {
        return handle;
    }

    /** The server's player object. */
    public static final class Handle {
        /** The network connection. */
        public final Connection connection = new Connection();
    }

    /** The network connection. */
    public static final class Connection {
        /** Counts teleports sent to the client (Folia). */
        public int awaitingTeleport;
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        Location target = to;
        if (!Bukkit.getServer().isFolia()) {
            PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
            target = event.getTo();
        } else {
            handle.connection.awaitingTeleport++;
        }
        setLocation(target);
        Bukkit.getServer().print(name + " teleported to " + target + " (" + cause + ")");
        return true;
    }

    /** Teleports on the player's region (Folia); completes with the outcome. */
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN));
    }

    @Override
    public String describe() {
        return name + " " + getHealth() + " HP at " + getLocation() + " " + gameMode.name().toLowerCase(Locale.ROOT);
    }
}
