// Stand-in for Minecraft's ServerChunkCache: a level's loaded chunks, light engine and chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap f_8325_;
    private final ThreadedLevelLightEngine light = new ThreadedLevelLightEngine();

    ServerChunkCache(ServerLevel level) { this.level = level; this.f_8325_ = new ChunkMap(level); }

    public ThreadedLevelLightEngine m_7827_() { return light; }

    /** The chunk when it is loaded, without loading it. */
    public LevelChunk m_7131_(int x, int z) { return level.loadedChunkAt(x, z); }
}
