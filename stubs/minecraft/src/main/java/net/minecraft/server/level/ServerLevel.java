// Stand-in for Minecraft's ServerLevel: a level run by a server, with its players, saved data and ticks.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final List<ScheduledTick> ticks = new ArrayList<>();
    private final java.util.Set<Long> forced = new java.util.HashSet<>();
    private BlockPos spawn = new BlockPos(0, 64, 0);

    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Path dataFolder) {
        super(dimension, type, server.m_206579_().m_175515_(Registries.f_256952_).m_246971_(
                ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains"))), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer m_7654_() { return server; }
    @Override public RegistryAccess m_9598_() { return server.m_206579_(); }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public BlockPos m_220360_() { return spawn; }
    public long m_7328_() { return server.seed(); }
    public void m_8615_(long time) { dayTime = time; }

    LevelChunk loadedChunkAt(int x, int z) { return loadedChunk(x, z); }

    @Override @SuppressWarnings("unchecked")
    public List<ServerPlayer> m_6907_() { return (List<ServerPlayer>) super.m_6907_(); }

    public Entity m_8791_(UUID id) {
        for (Entity e : entities) if (e.m_20148_().equals(id) && !e.m_213877_()) return e;
        return null;
    }

    public void m_8834_(ServerPlayer player) { addPlayer(player); }

    /** Sends particles to the players in range; the stand-in's players have no client to show them. Returns how many players would see them. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer p : m_6907_()) if (p.m_20275_(x, y, z) < 32 * 32) seen++;
        return seen;
    }

    /** Plays a sound for the players near it except one; the stand-in's players have no client to hear it. */
    public void m_6263_(net.minecraft.world.entity.player.Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.PlayLevelSoundEvent.AtPosition(this, new net.minecraft.world.phys.Vec3(x, y, z), net.minecraft.core.Holder.m_205709_(sound), source, volume, pitch));
    }

    /** Sends a level event (a sound or effect id) to the players near it except one; the stand-in's players have no client. */
    @Override public void m_5898_(net.minecraft.world.entity.player.Player except, int event, BlockPos pos, int data) {}
    public void addPlayer(ServerPlayer player) { m_7967_(player); }
    public void removePlayer(ServerPlayer player) { entities.remove(player); }

    /** Every entity in the level. */

    /** Keeps a chunk loaded or lets it go; true when the forced state changed. */
    public boolean m_8602_(int x, int z, boolean force) {
        m_6325_(x, z);
        long key = ChunkPos.m_45589_(x, z);
        return force ? forced.add(key) : forced.remove(key);
    }

    /** Schedules the block's tick after the delay, run by the server's level tick. */
    public void m_186460_(BlockPos pos, Block block, int delay) { ticks.add(new ScheduledTick(pos, block, gameTime + delay)); }

    /** Advances time, runs due block ticks and ticks every entity once. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (ScheduledTick t : new ArrayList<>(ticks)) {
            if (t.due() > gameTime) continue;
            ticks.remove(t);
            var state = m_8055_(t.pos());
            if (state.m_60713_(t.block())) t.block().m_213897_(state, this, t.pos(), f_46441_);
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_()) entities.remove(e);
            else e.m_8119_();
        }
    }

    /** Every entity in the level. */
    public Iterable<Entity> m_8583_() { return java.util.List.copyOf(entities); }

    /** Takes the player out of the level at once. */
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) {
        removePlayer(player);
        player.m_142467_(reason);
    }
}
