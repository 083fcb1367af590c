// Stand-in for Minecraft's SpawnerBlockEntity: a spawner keeping its spawn data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private CompoundTag spawner = new CompoundTag();

    public SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** Sets the entity type the spawner makes. */
    public void m_252803_(net.minecraft.world.entity.EntityType<?> type, net.minecraft.util.RandomSource random) {
        // Ignores the random source and replaces SpawnData with one holding just the id; Minecraft
        // sets the id in the existing spawn data.
        CompoundTag entity = new CompoundTag();
        entity.m_128359_("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(type)));
        CompoundTag data = new CompoundTag();
        data.m_128365_("entity", entity);
        spawner.m_128365_("SpawnData", data);
        m_6596_();
    }

    @Override public void m_142466_(CompoundTag tag) { super.m_142466_(tag); spawner = tag.m_6426_(); }

    @Override protected void m_183515_(CompoundTag tag) { tag.m_128391_(spawner); }

    private final net.minecraft.world.level.BaseSpawner logic = new net.minecraft.world.level.BaseSpawner(() -> spawner, this::m_6596_);

    /** The spawning logic, working on this spawner's data. */
    public net.minecraft.world.level.BaseSpawner m_59801_() { return logic; }
}
