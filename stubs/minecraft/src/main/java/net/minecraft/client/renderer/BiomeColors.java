// Stand-in for Minecraft's BiomeColors: the tints biomes give to grass, foliage and water; the stand-in's biomes carry no colour maps, so the default foliage colour is used.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    /** The default foliage colour. */
    private static final int DEFAULT_FOLIAGE = 0x48B518;

    private BiomeColors() {}

    /** The foliage tint at the position. */
    public static int m_108804_(BlockAndTintGetter level, BlockPos pos) { return DEFAULT_FOLIAGE; }
}
