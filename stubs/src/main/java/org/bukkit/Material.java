// Stand-in for the server API: the materials of blocks and items this server knows.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/** Block and item materials. */
public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, BEDROCK, OAK_PLANKS, GLASS, RED_STAINED_GLASS, WATER, TORCH,
    RED_BED, WHITE_BED, RESPAWN_ANCHOR, NETHER_PORTAL, END_PORTAL, END_GATEWAY, TNT,
    ENDER_PEARL, CHORUS_FRUIT, GOLDEN_APPLE, BREAD, ELYTRA, BOW, ARROW, FIREWORK_ROCKET,
    DIAMOND_SWORD, IRON_SWORD, DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS, PLAYER_HEAD, BONE, ROTTEN_FLESH;

    /** Whether this is air. */
    public boolean isAir() {
        return this == AIR;
    }

    /** Whether entities walk through a block of it. */
    public boolean isPassable() {
        return switch (this) {
            case AIR, WATER, TORCH, NETHER_PORTAL, END_PORTAL, END_GATEWAY -> true;
            default -> false;
        };
    }

    /** Fresh block data of this material. */
    public BlockData createBlockData() {
        return new BlockData(this);
    }

    /** Finds a material by name: case, spaces and a minecraft: prefix ignored; null if unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
