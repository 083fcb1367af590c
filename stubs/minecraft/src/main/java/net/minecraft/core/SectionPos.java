// Stand-in for Minecraft's SectionPos: a 16-block cube position.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos m_123196_(ChunkPos chunk, int sectionY) { return new SectionPos(chunk.f_45578_, sectionY, chunk.f_45579_); }
}
