// Stand-in for Minecraft's ThreadedLevelLightEngine: the stand-in world keeps no light, so work completes at once.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ThreadedLevelLightEngine {
    public void m_6191_(SectionPos section, boolean empty) {}

    public CompletableFuture<LevelChunk> m_284138_(LevelChunk chunk, boolean lighted) { return CompletableFuture.completedFuture(chunk); }

    public CompletableFuture<LevelChunk> m_9353_(LevelChunk chunk, boolean lighted) { return CompletableFuture.completedFuture(chunk); }
}
