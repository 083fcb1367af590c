// Stand-in for Minecraft's BlockColors: the tint of a block layer; no block has a tint handler in the stand-in, so every layer is untinted (-1).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public int m_92577_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) { return -1; }
}
