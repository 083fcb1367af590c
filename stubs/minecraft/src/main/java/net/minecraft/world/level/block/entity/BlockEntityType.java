// Stand-in for Minecraft's BlockEntityType: makes block entities for its valid blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntityType<T> type) {
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    /**
     * Only the chest type is declared here, and mob_spawner is registered by SpawnerBlock on first
     * use; Minecraft declares every vanilla type as a field.
     */
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = register("chest", Builder.<ChestBlockEntity>m_155273_(ChestBlockEntity::new, net.minecraft.world.level.block.Blocks.f_50087_).m_58966_(null));

    public T m_155264_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); }

    public boolean m_155262_(BlockState state) { return validBlocks.contains(state.m_60734_()); }

    public static ResourceLocation m_58954_(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.m_7981_(type); }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) { return new Builder<>(factory, Set.of(blocks)); }

        /** Builds the type; the data fixer type is not used by the stand-in. */
        public BlockEntityType<T> m_58966_(Object dataFixerType) { return new BlockEntityType<>(factory, validBlocks); }
    }
}
