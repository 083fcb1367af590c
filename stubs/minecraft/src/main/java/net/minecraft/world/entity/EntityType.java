// Stand-in for Minecraft's EntityType: makes entities of one kind and loads saved ones.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions) {
        this.factory = factory; this.category = category; this.dimensions = dimensions;
    }

    public EntityDimensions m_20680_() { return dimensions; }

    public net.minecraft.network.chat.Component m_20676_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return net.minecraft.network.chat.Component.m_237115_(id == null ? "entity.unknown" : "entity." + id.m_135827_() + "." + id.m_135815_());
    }

    public MobCategory m_20674_() { return category; }

    /** A new entity of this type, or null when the type cannot be made in a level (players). */
    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }

    /** Makes the saved entity of the tag's "id" type and loads its data; empty when the type is unknown. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("id")));
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) return Optional.empty();
        entity.m_20258_(tag);
        return Optional.of(entity);
    }

    /** Loads the saved entity and hands it to the callback, which may replace it. */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> added) {
        // This stub does not load riders, unlike Minecraft, which also makes the entities listed
        // under "Passengers" and mounts them.
        return m_20642_(tag, level).map(added).orElse(null);
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    public static final EntityType<net.minecraft.world.entity.npc.Villager> f_20492_ = register("villager",
            new EntityType<>(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC, EntityDimensions.m_20395_(0.6F, 1.95F)));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = register("zombie",
            new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, EntityDimensions.m_20395_(0.6F, 1.95F)));
    public static final EntityType<net.minecraft.world.entity.animal.Sheep> f_20520_ = register("sheep",
            new EntityType<>(net.minecraft.world.entity.animal.Sheep::new, MobCategory.CREATURE, EntityDimensions.m_20395_(0.9F, 1.3F)));
    public static final EntityType<net.minecraft.world.entity.animal.Pig> f_20510_ = register("pig",
            new EntityType<>(net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE, EntityDimensions.m_20395_(0.9F, 0.9F)));
    public static final EntityType<net.minecraft.world.entity.animal.Cow> f_20557_ = register("cow",
            new EntityType<>(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE, EntityDimensions.m_20395_(0.9F, 1.4F)));
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = register("player",
            new EntityType<>(null, MobCategory.MISC, EntityDimensions.m_20395_(0.6F, 1.8F)));

    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = register("item",
            new EntityType<>(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, EntityDimensions.m_20395_(0.25F, 0.25F)));
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = register("arrow",
            new EntityType<>(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC, EntityDimensions.m_20395_(0.5F, 0.5F)));
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> f_20462_ = register("item_frame",
            new EntityType<>(net.minecraft.world.entity.decoration.ItemFrame::new, MobCategory.MISC, EntityDimensions.m_20395_(0.5F, 0.5F)));

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public Builder<T> m_20699_(float width, float height) { dimensions = EntityDimensions.m_20395_(width, height); return this; }

        /** Client tracking range; the stand-in has no clients to track for. */
        public Builder<T> m_20702_(int range) { return this; }

        /** Client update interval; the stand-in has no clients to update. */
        public Builder<T> m_20717_(int interval) { return this; }

        /**
         * This stub drops the value, unlike Forge, which keeps it on the built type.
         */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) { return this; }

        /** Leaves the type out of save data fixing, which the stand-in does not do. */
        public Builder<T> m_20719_() { return this; }

        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, dimensions); }
    }
}
