// Stand-in for Minecraft's SpawnerBlock: the mob spawner, whose block entity spawns its entity near players.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlock extends Block implements EntityBlock {
    private static BlockEntityType<SpawnerBlockEntity> type;

    public SpawnerBlock(BlockBehaviour.Properties properties) { super(properties); }

    private BlockEntityType<SpawnerBlockEntity> type() {
        // The type is built and registered on the first block entity made, unlike Minecraft, which
        // registers mob_spawner statically.
        if (type == null) {
            type = BlockEntityType.Builder.<SpawnerBlockEntity>m_155273_((pos, state) -> new SpawnerBlockEntity(type, pos, state), this).m_58966_(null);
            BuiltInRegistries.BLOCK_ENTITY_TYPE.register(new ResourceLocation("minecraft", "mob_spawner"), type);
        }
        return type;
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SpawnerBlockEntity(type(), pos, state); }
}
