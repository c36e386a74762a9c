package net.beltaza.combat;

import static net.beltaza.combat.ServerRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Combat logout and the logout stand-in. */
class LogoutTest {
    @TempDir
    File dir;

    /** A server with the logout stand-in on, plus the given settings. */
    private ServerRun npc(String... more) throws Exception {
        return new ServerRun(dir, false, Stream.concat(Stream.of("logout-npc.enabled: true"), Stream.of(more))
                .toArray(String[]::new));
    }

    /** The player of that name, online or not. */
    private static Player p(ServerRun r, String name) {
        return r.console().server().known(name);
    }

    /** The pending-death file. */
    private File pending() {
        return new File(dir, "plugins/SKCombat/data/logout-npc.yml");
    }

    /** Job 1: logout kills with credit; bypass-logout, kill-on-logout false, stop and untagged quits do not. */
    @Test
    void combatLogout() throws Exception {
        ServerRun r = new ServerRun(dir, false);
        // A bed blast tags without a hit, so only the logout can name bob as killer.
        String out = r.run("join alice", "join bob", "join carol", "setblock world 1 64 1 RED_BED",
                "click bob 1 64 1", "explode world 1 64 1 alice", "quit alice", "quit carol",
                "skcombat stats alice", "skcombat stats bob");
        has(out, "alice died, killed by bob", "[carol] [Combat] alice logged out in combat!",
                "alice: 0 kills, 1 deaths, K/D 0.00, streak 0 (best 0), combat logouts 1", "bob: 1 kills, 0 deaths");
        assertFalse(out.contains("carol died"), out);
        // bob may leave and is counted; alice, left without a killer, still dies a counted combat death.
        out = r.run("join alice", "perm bob skcombat.bypass-logout", "click bob 1 64 1", "explode world 1 64 1 alice",
                "quit bob", "quit alice", "skcombat stats alice", "skcombat stats bob");
        has(out, "alice died\n", "alice: 0 kills, 2 deaths", "logouts 2", "bob: 1 kills, 0 deaths", "logouts 1");
        ServerRun.settings(dir, "kill-on-logout: false");
        out = r.run("skcombat reload", "join alice", "join bob", "hit bob alice", "quit alice", "skcombat stats alice",
                "join alice", "perm bob skcombat.bypass-logout false", "hit bob alice", "stop");
        has(out, "alice: 0 kills, 2 deaths", "logouts 3");
        assertFalse(out.contains("died") || out.contains("logged out in combat"), out);
        String stats = Files.readString(new File(dir, "plugins/SKCombat/data/combat.yml").toPath());
        has(stats, "logouts: '3'", "logouts: '1'");
        assertFalse(stats.contains("'4'") || stats.contains("logouts: '2'"), stats);
    }

    /** Job 2: a stand-in with head, armour, health and counting name; mobs cannot target it, clicks are cancelled. */
    @Test
    void standIn() throws Exception {
        ServerRun r = npc("logout-npc.seconds: 1", "logout-npc.entity: ARMOR_STAND");
        String out = r.run("join alice", "join bob", "give alice IRON_CHESTPLATE", "hit bob alice 5", "quit alice",
                "mobs", "spawn ZOMBIE world 5 64 5", "target #2 #1", "interact bob #1", "wait 1.5", "mobs");
        has(out, "'ARMOR_STAND' is not a mob that can be spawned - using ZOMBIE", "logout stand-in for 3s.",
                "#1 ZOMBIE '§x§F§F§2§1§2§1alice §7(logged out) §f3s' 15.0 HP",
                "wearing [1x PLAYER_HEAD of alice, 1x IRON_CHESTPLATE]", "[bob] [Combat] alice logged out in combat!",
                "(EntityTargetEvent cancelled)", "(PlayerInteractEntityEvent cancelled)\n(PlayerInteractAtEntityEvent "
                + "cancelled)", "(logged out) §f2s' 15.0 HP");
        assertFalse(out.contains("alice died"), out);
        has(r.run("difficulty world peaceful", "join alice", "hit bob alice", "quit alice"), "VILLAGER '");
    }

    /** Job 3: a killed stand-in drops, is broadcast and counted; its player dies on the next join, also after a restart. */
    @Test
    void standInKilled() throws Exception {
        ServerRun r = npc();
        r.run("join alice", "join bob", "join carol", "give alice DIAMOND_SWORD");
        Player alice = p(r, "alice");
        ItemStack bow = new ItemStack(Material.BOW);
        bow.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        alice.getInventory().give(bow);
        alice.setLevel(5);
        String out = r.run("hit bob alice", "quit alice", "attack bob #1 30", "skcombat list", "skcombat stats alice",
                "skcombat stats bob");
        has(out, "drops: [1x DIAMOND_SWORD], experience: 35", "[carol] [Combat] bob killed the logout stand-in of alice.",
                "Nobody is in combat.", "alice: 0 kills, 1 deaths", "bob: 1 kills, 0 deaths");
        has(Files.readString(pending().toPath()), alice.getUniqueId() + ":", "killer: bob");
        out = r.run("join alice", "skcombat stats alice", "skcombat stats bob");
        has(out, "[alice] [Combat] Your logout stand-in was killed by bob while you were away.",
                "alice died\ndrops: [], experience: 0", "alice: 0 kills, 1 deaths", "bob: 1 kills, 0 deaths");
        assertFalse(out.contains("[death message]") || pending().exists(), out);
        r.run("hit bob alice", "quit alice", "attack bob #2 30", "stop");
        out = npc().run("join alice");
        has(out, "1 player(s) whose logout stand-in was killed will die on their next join.",
                "Your logout stand-in was killed by bob", "alice died");
    }

    /** With keepInventory nothing drops or is lost; a death without killer is npc-died; a broken file is moved aside. */
    @Test
    void killRules() throws Exception {
        pending().getParentFile().mkdirs();
        Files.writeString(pending().toPath(), "a: [b");
        ServerRun r = npc();
        String out = r.run("join alice", "join bob", "gamerule world keepInventory true", "give alice DIAMOND_SWORD",
                "hit bob alice", "quit alice");
        ((LivingEntity) r.console().server().entity(1)).setHealth(0);
        out += r.run("join alice");
        has(out, "moved to logout-npc.yml.broken-", "#1 ZOMBIE died\ndrops: [], experience: 0",
                "[bob] [Combat] The logout stand-in of alice died.", "killed by ? while", "alice died");
        has(p(r, "alice").getInventory().stacks().toString(), "DIAMOND_SWORD");
        assertEquals(1, pending().getParentFile().list((d, n) -> n.startsWith("logout-npc.yml.broken-")).length);
    }

    /** Job 4: outliving the timer, the chunk or the server leaves the player everything; the file stays. */
    @Test
    void standInSurvives() throws Exception {
        ServerRun r = npc("logout-npc.seconds: 3");
        String out = r.run("join alice", "join bob", "join carol", "give alice DIAMOND_SWORD", "hit bob alice",
                "quit alice", "wait 4", "join alice", "hit bob alice", "quit alice", "unload world 0 0", "join alice",
                "hit bob carol", "quit carol", "attack bob #3 30", "hit bob alice", "quit alice", "stop");
        has(out, "#1 ZOMBIE removed\n[INFO] [SKCombat] Logout stand-in for alice survived - alice keeps everything.",
                "alice is gone (its chunk was unloaded)", "1 logout stand-in(s) ended by the shutdown");
        assertFalse(out.contains("alice died"), out);
        has(p(r, "alice").getInventory().stacks().toString(), "DIAMOND_SWORD");
        has(Files.readString(pending().toPath()), "name: carol");
    }

    /** Job 5: back before the timer, the player takes over the stand-in's health and is in combat again. */
    @Test
    void playerBack() throws Exception {
        ServerRun r = npc();
        String out = r.run("join alice", "join bob", "hit bob alice 5", "quit alice", "attack bob #1 4", "join alice",
                "papi alice %skcombat_opponent%", "mobs");
        has(out, "[alice] [Combat] Welcome back, alice - you are still in combat.", "#1 ZOMBIE removed", "[papi] bob");
        assertEquals(11.0, p(r, "alice").getHealth());
    }
}
