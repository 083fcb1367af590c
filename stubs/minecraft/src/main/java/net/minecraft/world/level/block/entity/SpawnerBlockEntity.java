// Stand-in for Minecraft's SpawnerBlockEntity: a spawner keeping its spawn data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private CompoundTag spawner = new CompoundTag();

    public SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void m_142466_(CompoundTag tag) { spawner = tag.m_6426_(); }

    @Override protected void m_183515_(CompoundTag tag) { tag.m_128391_(spawner); }
}
