// Stand-in for Minecraft's ChunkAccess: any chunk, loaded or still generating.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    public abstract ChunkPos m_7697_();
}
