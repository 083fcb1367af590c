// Stand-in for Minecraft's ChunkMap: which players see which chunks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /** The players within view distance of the chunk. */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            int dx = (p.m_20183_().m_123341_() >> 4) - pos.f_45578_, dz = (p.m_20183_().m_123343_() >> 4) - pos.f_45579_;
            if (Math.max(Math.abs(dx), Math.abs(dz)) <= VIEW_DISTANCE) players.add(p);
        }
        return players;
    }

    /** Resends the chunks' biomes to the players who see them; the stand-in's players have no client to redraw. */
    public void m_274524_(List<LevelChunk> chunks) {}
}
