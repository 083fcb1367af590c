// Stand-in for Minecraft's ServerChunkCache: a level's loaded chunks, light engine and chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap f_8325_;
    private final ThreadedLevelLightEngine light = new ThreadedLevelLightEngine();

    ServerChunkCache(ServerLevel level) { this.level = level; this.f_8325_ = new ChunkMap(level); }

    private final java.util.Map<Long, java.util.Set<Object>> tickets = new java.util.HashMap<>();

    /** Keeps the chunks around a position loaded while the ticket is held. */
    public <T> void addRegionTicket(TicketType<T> type, net.minecraft.world.level.ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.computeIfAbsent(pos.m_45588_(), k -> new java.util.HashSet<>()).add(java.util.List.of(type, value));
        level.m_6325_(pos.f_45578_, pos.f_45579_);
    }

    public <T> void removeRegionTicket(TicketType<T> type, net.minecraft.world.level.ChunkPos pos, int distance, T value, boolean forceTicks) {
        java.util.Set<Object> held = tickets.get(pos.m_45588_());
        if (held != null) held.remove(java.util.List.of(type, value));
    }

    public ThreadedLevelLightEngine m_7827_() { return light; }

    /** The chunk when it is loaded, without loading it. */
    public LevelChunk m_7131_(int x, int z) { return level.loadedChunkAt(x, z); }
}
