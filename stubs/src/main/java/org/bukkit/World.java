// Stand-in for the server API: a world with its placed blocks, entities, rules and loaded chunks.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/** A world: blocks are AIR unless placed, every chunk is loaded unless unloaded. */
public final class World {
    private final String name;
    private final UUID uid;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Set<List<Integer>> unloaded = new HashSet<>();
    private final Map<String, String> rules = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private Difficulty difficulty = Difficulty.NORMAL;

    /** A new, empty world. */
    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    /** The block at these coordinates. */
    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** The material placed at these coordinates, AIR if none. */
    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    /** Places a block. */
    public void setType(int x, int y, int z, Material material) {
        blocks.put(List.of(x, y, z), material);
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** A rule's value; false where it was never set. */
    public <T> T getGameRuleValue(GameRule<T> rule) {
        @SuppressWarnings("unchecked")
        T value = (T) Boolean.valueOf(rules.get(rule.getName()));
        return value;
    }

    /** A rule's value by name, or null if unknown. */
    public String getGameRuleValue(String rule) {
        return rules.getOrDefault(rule, rule.equals(GameRule.KEEP_INVENTORY.getName()) ? "false" : null);
    }

    /** Sets a rule by name. */
    public void setGameRule(String rule, String value) {
        rules.put(rule, value);
    }

    /** Whether the chunk is loaded. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return !unloaded.contains(List.of(chunkX, chunkZ));
    }

    /** Marks a chunk loaded or unloaded. */
    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) {
            unloaded.remove(List.of(chunkX, chunkZ));
        } else {
            unloaded.add(List.of(chunkX, chunkZ));
        }
    }

    /** The entities in this world. */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** The living entities in this world. */
    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> living = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof LivingEntity l) {
                living.add(l);
            }
        }
        return living;
    }

    /** Adds an entity to this world's list. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** Takes an entity out of this world's list. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Spawns an entity of the class, configured by the callback before it enters the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, boolean randomizeData,
            Consumer<? super T> function) {
        T entity = type.cast(EntityType.forClass(type).create(location.clone()));
        if (function != null) {
            function.accept(entity);
        }
        Bukkit.getServer().addEntity(entity);
        return entity;
    }
}
