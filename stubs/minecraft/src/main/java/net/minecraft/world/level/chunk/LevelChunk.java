// Stand-in for Minecraft's LevelChunk: a column of sections with its block entities.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[(level.m_151558_() - level.m_141937_()) >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biome);
    }

    @Override public ChunkPos m_7697_() { return pos; }
    public LevelChunkSection[] m_7103_() { return sections; }
    public int m_151564_(int blockY) { return (blockY >> 4) - (level.m_141937_() >> 4); }
    public int m_151568_(int index) { return index + (level.m_141937_() >> 4); }
    public LevelChunkSection m_183278_(int index) { return sections[index]; }
    public Map<BlockPos, BlockEntity> m_62954_() { return blockEntities; }
    public ChunkStatus m_6415_() { return ChunkStatus.f_62326_; }
    public void m_8092_(boolean unsaved) { this.unsaved = unsaved; }
    public boolean m_6344_() { return unsaved; }
    /** Marks the chunk's light sources for recomputation; the stand-in has no light. */
    public void m_284190_() {}
}
