// Stand-in for Minecraft's LevelReader: reads blocks, heights, biomes and chunks of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    int m_141937_();

    int m_151558_();

    int m_6924_(Heightmap.Types type, int x, int z);

    Holder<Biome> m_203495_(int quartX, int quartY, int quartZ);

    boolean m_7232_(int chunkX, int chunkZ);

    default boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
}
