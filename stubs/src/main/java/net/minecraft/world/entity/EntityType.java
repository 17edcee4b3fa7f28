// Stand-in for Minecraft's EntityType: a named kind of entity with a factory, a size and its tags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> f_20532_ = new EntityType<>(null, "player", 0.6F, 1.8F);

    private final EntityFactory<T> factory;
    private final String name;
    private final float width;
    private final float height;
    private final Set<TagKey<EntityType<?>>> tags = new HashSet<>();

    public EntityType(EntityFactory<T> factory, String name, float width, float height) {
        this.factory = factory;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return ForgeRegistries.ENTITY_TYPES.getKey(type); }

    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }

    /** Creates the entity at the block position without adding it to the level. */
    public T m_262451_(ServerLevel level, CompoundTag tag, Consumer<T> configure, BlockPos pos, MobSpawnType reason, boolean alignToBottom, boolean invertY) {
        // Only the position is applied. The tag, configure callback, reason and both flags are
        // ignored and rotation stays zero, whereas Minecraft runs the callback, loads the tag and
        // gives a random yaw.
        T entity = m_20615_(level);
        if (entity == null) return null;
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return entity;
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) { return tags.contains(tag); }
    /** Puts this type in a tag, as a data pack's tag file would. */
    public EntityType<T> standInTag(TagKey<EntityType<?>> tag) { tags.add(tag); return this; }

    public String standInName() { return name; }
    public float standInWidth() { return width; }
    public float standInHeight() { return height; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }
        public EntityType<T> m_20712_(String name) { return new EntityType<>(factory, name, width, height); }
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }
}
