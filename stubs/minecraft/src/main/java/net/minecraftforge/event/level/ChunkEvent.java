// Stand-in for Forge's ChunkEvent: chunk load events.
package net.minecraftforge.event.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkEvent extends LevelEvent {
    private final net.minecraft.world.level.chunk.ChunkAccess chunk;

    public ChunkEvent(net.minecraft.world.level.chunk.ChunkAccess chunk, net.minecraft.world.level.Level level) { super(level); this.chunk = chunk; }

    public net.minecraft.world.level.chunk.ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(net.minecraft.world.level.chunk.ChunkAccess chunk, net.minecraft.world.level.Level level, boolean newChunk) { super(chunk, level); this.newChunk = newChunk; }

        public boolean isNewChunk() { return newChunk; }
    }
}
