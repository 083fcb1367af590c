// Stand-in for Minecraft's CropBlock: a crop that grows through ages 0 to 7.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Has no growth logic here, unlike Minecraft's crops, which grow on random ticks.
 */
public class CropBlock extends Block {
    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(BlockStateProperties.f_61409_); }

    public int m_52305_(BlockState state) { return state.m_61143_(BlockStateProperties.f_61409_); }
}
