// Stand-in for Minecraft's RotatedPillarBlock, with the state properties the mod reads.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * This lacks Minecraft's placement axis and rotation. Only the axis property exists.
 */
public class RotatedPillarBlock extends Block {

    public RotatedPillarBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(BlockStateProperties.f_61365_);
    }
}
