// Stand-in for the server API: the entity types this server can create.
package org.bukkit.entity;

import org.bukkit.Location;

/** Entity types with their classes. */
public enum EntityType {
    PLAYER(Player.class, false), ZOMBIE(Zombie.class, true), VILLAGER(Villager.class, true),
    WOLF(Wolf.class, true), ARMOR_STAND(ArmorStand.class, true), ARROW(Projectile.class, false),
    ENDER_PEARL(EnderPearl.class, false), TNT(Entity.class, false);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> entityClass, boolean spawnable) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
    }

    /** The class of entities of this type. */
    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    /** Whether a world can spawn it. */
    public boolean isSpawnable() {
        return spawnable;
    }

    /** The first type whose class is exactly this one. */
    public static EntityType forClass(Class<?> type) {
        for (EntityType t : values()) {
            if (t.entityClass == type) {
                return t;
            }
        }
        throw new IllegalArgumentException("No entity type for " + type.getSimpleName());
    }

    /** A new entity of this type at the location, not yet in the world. */
    public Entity create(Location location) {
        try {
            return entityClass.getConstructor(EntityType.class, Location.class).newInstance(this, location);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + this, e);
        }
    }
}
