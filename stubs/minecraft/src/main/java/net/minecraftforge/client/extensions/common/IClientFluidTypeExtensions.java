// Stand-in for Forge's IClientFluidTypeExtensions: the textures and tint a fluid is drawn with.
package net.minecraftforge.client.extensions.common;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;

public interface IClientFluidTypeExtensions {
    default ResourceLocation getStillTexture() { return null; }

    default ResourceLocation getFlowingTexture() { return null; }

    /**
     * Unlike Forge, no getTintColor(state, level, pos) overload falls back to this.
     */
    default int getTintColor() { return 0xFFFFFFFF; }

    default ResourceLocation getStillTexture(FluidState state, BlockAndTintGetter level, BlockPos pos) { return getStillTexture(); }

    default ResourceLocation getFlowingTexture(FluidState state, BlockAndTintGetter level, BlockPos pos) { return getFlowingTexture(); }
}
