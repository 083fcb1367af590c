// Stand-in for Minecraft's LevelChunkSection: a 16-block cube of states and its 4x4x4 biome cells.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainer<Holder<Biome>> biomes;
    private int nonAir;

    public LevelChunkSection(Holder<Biome> biome) {
        states = new PalettedContainer<>(16, Blocks.f_50016_.m_49966_());
        biomes = new PalettedContainer<>(4, biome);
    }

    public BlockState m_62982_(int x, int y, int z) { return states.m_63087_(x, y, z); }

    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean lock) {
        BlockState old = states.m_63127_(x, y, z, state);
        if (!old.m_60795_()) nonAir--;
        if (!state.m_60795_()) nonAir++;
        return old;
    }

    public boolean m_188008_() { return nonAir == 0; }

    /** Takes the section's write lock; the stand-in's sections are written from one thread. */
    public void m_62981_() {}

    public void m_63006_() {}

    public PalettedContainer<BlockState> m_63019_() { return states; }

    public PalettedContainerRO<Holder<Biome>> m_187996_() { return biomes; }

    /** Refills every biome cell from the resolver, given section-local cell coordinates offset by the arguments. */
    public void m_280631_(BiomeResolver resolver, Climate.Sampler sampler, int x, int y, int z) {
        PalettedContainer<Holder<Biome>> filled = new PalettedContainer<>(4, biomes.m_63087_(0, 0, 0));
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) for (int k = 0; k < 4; k++)
            filled.m_63127_(i, j, k, resolver.m_203407_(x + i, y + j, z + k, sampler));
        biomes = filled;
    }
}
