// Stand-in for Minecraft's Heightmap: the kinds of column heights.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import net.minecraft.world.level.chunk.LevelChunk;

public class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING }

    /** Recomputes the chunk's column heights; the stand-in computes heights when asked, so nothing is kept. */
    public static void m_64256_(LevelChunk chunk, Set<Types> types) {}
}
