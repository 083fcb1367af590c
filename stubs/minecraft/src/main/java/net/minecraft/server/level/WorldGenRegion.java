// Stand-in for Minecraft's WorldGenRegion: the chunks of a level a generation step may read; outside them there is nothing.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements LevelReader {
    private final ServerLevel level;
    private final List<ChunkAccess> chunks;

    /**
     * The status and radius arguments are ignored, so the region is just the given chunks.
     */
    public WorldGenRegion(ServerLevel level, List<ChunkAccess> chunks, ChunkStatus status, int radius) { this.level = level; this.chunks = List.copyOf(chunks); }

    @Override public boolean m_7232_(int chunkX, int chunkZ) {
        return chunks.stream().anyMatch(chunk -> chunk.m_7697_().f_45578_ == chunkX && chunk.m_7697_().f_45579_ == chunkZ);
    }

    /**
     * Outside the region this gives air, where Minecraft's WorldGenRegion throws for a chunk out
     * of bounds.
     */
    @Override public BlockState m_8055_(BlockPos pos) { return m_46805_(pos) ? level.m_8055_(pos) : Blocks.f_50016_.m_49966_(); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return m_46805_(pos) ? level.m_7702_(pos) : null; }
    @Override public int m_141937_() { return level.m_141937_(); }
    @Override public int m_151558_() { return level.m_151558_(); }
    @Override public int m_6924_(Heightmap.Types type, int x, int z) { return m_7232_(x >> 4, z >> 4) ? level.m_6924_(type, x, z) : m_141937_(); }
    @Override public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) { return level.m_203495_(quartX, quartY, quartZ); }
}
