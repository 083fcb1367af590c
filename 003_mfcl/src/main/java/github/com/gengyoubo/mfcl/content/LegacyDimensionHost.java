/*
 * Mirrors legacy dimensions onto host server levels: it copies legacy terrain into chunks, runs
 * legacy population on newly loaded chunks, and carries out queued player transfers between
 * dimensions. Forge events drive it: a chunk load adds the chunk's key to a per-level pending set,
 * and the end of each server tick first drains the transfer queue, then populates at most one
 * pending chunk across all levels. Finished terrain copies and populations are recorded in
 * per-level saved data so they are not repeated after a restart, while in-progress and failed
 * terrain keys are kept in memory for the session only. The generating flag is set while
 * population runs, so skipUnsupported absorbs block failures only during generation.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyGeneration;
import github.com.gengyoubo.mfcl.bridge.LegacyTravel;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;

final class LegacyDimensionHost {
    /**
     * Time budget per server tick for population, 8,000,000 ns or 8 ms; it is checked before each
     * dequeued chunk, so one populate call can still run past it.
     */
    private static final long POPULATION_BUDGET_NANOS = 8_000_000;
    private final ModernContentBridge content;
    private final LegacyGeneration generation;
    /**
     * Per-level chunk keys awaiting population; the linked set keeps load order and drops
     * duplicates, weak keys let discarded levels fall out, and every access is synchronized on
     * this map.
     */
    private final Map<ServerLevel, LongLinkedOpenHashSet> pending = new WeakHashMap<>();
    /**
     * Transfers wait here until the end of the next server tick; guarded by synchronizing on the
     * list.
     */
    private final List<HostWorldAccess.Transfer> transfers = new ArrayList<>();
    /**
     * Entries of the form legacyKey@metadata, so each unsupported block variant is warned about
     * once per host instance.
     */
    private final Set<String> skippedBlocks = new HashSet<>();
    /**
     * Chunk keys whose terrain copy is running now, used to drop re-entrant requests for the same
     * chunk.
     */
    private final Map<ServerLevel, LongOpenHashSet> importing = new WeakHashMap<>();
    /**
     * Chunk keys whose terrain copy failed in this session; later requests throw at once instead
     * of copying again.
     */
    private final Map<ServerLevel, LongOpenHashSet> failedTerrain = new WeakHashMap<>();
    private boolean generating;

    LegacyDimensionHost(ModernContentBridge content) {
        this.content = content;
        generation = new LegacyGeneration(content.services());
        // Each constructed host registers its own listeners, so more than one instance would
        // handle every event more than once.
        MinecraftForge.EVENT_BUS.addListener(this::chunkLoaded);
        MinecraftForge.EVENT_BUS.addListener(this::save);
        MinecraftForge.EVENT_BUS.addListener(this::serverTick);
    }

    boolean generating() {
        return generating;
    }

    /**
     * Returns true, telling the caller to ignore the failure, only while population is running;
     * outside generation the failure is left to the caller. Block "x" with metadata 3 is recorded
     * as "x@3" and logged the first time only.
     */
    boolean skipUnsupported(HostWorldAccess.Block block, RuntimeException failure) {
        if (!generating) return false;
        if (skippedBlocks.add(block.legacyKey() + "@" + block.metadata())) {
            LogUtils.getLogger().warn("MFCL original world generation skipped {}: {}", block, failure.getMessage());
        }
        return true;
    }

    static File saveDirectory(ServerLevel level) {
        // Appends the fixed subpath mfcl/legacy-1.7.10 to a path taken from the level's server and
        // returns it as a File.
        return level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("mfcl/legacy-1.7.10").toFile();
    }

    private boolean mirrored(ServerLevel level) {
        // A level counts as mirrored when the dimension service knows its host key string.
        return content.services().dimensions().byHostKey(level.m_46472_().m_135782_().toString()) != null;
    }

    void loaded(ServerLevel level) {
        // Load hook failures are logged and swallowed so the level still loads.
        try {
            content.services().worlds().loaded(level);
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL original world load hooks failed for {}", level.m_46472_().m_135782_(), failure);
        }
    }

    void unloading(ServerLevel level) {
        // Drops only in-memory per-level state; the saved Populated data stays with the level.
        generation.forget(level);
        pending.remove(level);
        importing.remove(level);
        failedTerrain.remove(level);
    }

    private void save(LevelEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Levels with no bound legacy world have nothing to save.
        if (content.services().worlds().findBound(level) == null) return;
        try {
            content.services().worlds().save(level);
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL original world data save failed for {}", level.m_46472_().m_135782_(), failure);
        }
    }

    /**
     * Saved per-level record of packed chunk keys: chunks holds keys whose population has started,
     * terrain holds keys whose terrain copy finished.
     */
    private static final class Populated extends SavedData {
        final LongOpenHashSet chunks = new LongOpenHashSet();
        final LongOpenHashSet terrain = new LongOpenHashSet();

        static Populated load(CompoundTag tag) {
            Populated data = new Populated();
            for (long chunk : tag.m_128467_("chunks")) data.chunks.add(chunk);
            for (long chunk : tag.m_128467_("terrain")) data.terrain.add(chunk);
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Written as long arrays under the same two tag names that load reads.
            tag.m_128388_("chunks", chunks.toLongArray());
            tag.m_128388_("terrain", terrain.toLongArray());
            return tag;
        }
    }

    private static Populated populated(ServerLevel level) {
        // Fetches this level's record stored under the name mfcl_legacy_population, creating an
        // empty one when none exists.
        return level.m_8895_().m_164861_(Populated::load, Populated::new, "mfcl_legacy_population");
    }

    /**
     * Copies legacy terrain into one chunk at most once, and only for dimensions that declare
     * terrain. Checks run in order: already saved as done, already in progress, failed earlier in
     * the session; only then is the copy run and saved. Any failure is recorded and rethrown as an
     * IllegalStateException.
     */
    void terrain(ServerLevel level, int cx, int cz) {
        if (!content.services().dimensions().hasTerrain(level.m_46472_().m_135782_().toString())) return;
        Populated done = populated(level);
        long key = ChunkPos.m_45589_(cx, cz);
        if (done.terrain.contains(key)) return;
        LongOpenHashSet active = importing.computeIfAbsent(level, ignored -> new LongOpenHashSet());
        // A nested request for a chunk that is already being copied returns quietly rather than
        // copying twice.
        if (!active.add(key)) return;
        LongOpenHashSet failed = failedTerrain.computeIfAbsent(level, ignored -> new LongOpenHashSet());
        try {
            // This throw is caught by the catch below, so the caller sees "Cannot generate
            // original terrain" with this message as its cause.
            if (failed.contains(key)) {
                throw new IllegalStateException("Original terrain previously failed in this session at " + cx + ", " + cz);
            }
            HostTerrain.copy(content, generation, level, cx, cz);
            done.terrain.add(key);
            // Marks the saved data dirty so the new terrain key gets written.
            done.m_77762_();
        } catch (Exception failure) {
            failed.add(key);
            throw new IllegalStateException("Cannot generate original terrain at " + cx + ", " + cz, failure);
        } finally {
            // Runs on success and on failure, so a chunk key never stays marked as in progress.
            active.remove(key);
        }
    }

    private void chunkLoaded(ChunkEvent.Load event) {
        // Only chunks of mirrored levels are queued; this may run on a thread other than the tick,
        // hence the lock.
        if (!(event.getLevel() instanceof ServerLevel level) || !mirrored(level)) return;
        long chunk = event.getChunk().m_7697_().m_45588_();
        synchronized (pending) {
            pending.computeIfAbsent(level, ignored -> new LongLinkedOpenHashSet()).add(chunk);
        }
    }

    /**
     * Runs terrain and then legacy population for one chunk. The chunk is recorded before the work
     * starts, so a chunk whose population throws is logged and never tried again.
     */
    private void populate(ServerLevel level, long chunk) {
        Populated done = populated(level);
        if (done.chunks.contains(chunk)) return;
        int x = ChunkPos.m_45592_(chunk), z = ChunkPos.m_45602_(chunk);
        // When the chunk lookup returns null, nothing is recorded, so a later load can queue the
        // chunk again.
        if (level.m_7726_().m_7131_(x, z) == null) return;
        done.chunks.add(chunk);
        done.m_77762_();
        // The previous flag is saved and restored so a nested populate does not clear generating
        // while the outer call is still running.
        boolean outer = generating;
        generating = true;
        try {
            terrain(level, x, z);
            generation.populate(level, x, z);
        } catch (Exception | LinkageError failure) {
            LogUtils.getLogger().error("MFCL original population of chunk [{}, {}] in {} failed",
                    x, z, level.m_46472_().m_135782_(), failure);
        } finally {
            generating = outer;
        }
    }

    /**
     * Loads a square of (2r+1)² chunks around the block position, copies terrain into it, then
     * populates it unless the dimension has terrain. From a transfer with radius 2 that is 25
     * chunks, or 9 when radius is capped at 1.
     */
    private void prepare(ServerLevel level, int blockX, int blockZ, int radius) {
        boolean baseTerrain = content.services().dimensions().hasTerrain(level.m_46472_().m_135782_().toString());
        if (baseTerrain) radius = Math.min(radius, 1);
        // The arithmetic shift floors toward negative infinity: block -1 gives chunk -1, and block
        // 31 gives chunk 1.
        int cx = blockX >> 4, cz = blockZ >> 4;
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            level.m_6325_(cx + dx, cz + dz);
        }
        if (!mirrored(level)) return;
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            terrain(level, cx + dx, cz + dz);
        }
        // Dimensions with terrain leave population to the tick queue.
        if (baseTerrain) return;
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            populate(level, ChunkPos.m_45589_(cx + dx, cz + dz));
        }
    }

    private void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        List<HostWorldAccess.Transfer> due;
        // The list is copied and cleared under the lock, so transfers queued while these run wait
        // for the next tick.
        synchronized (transfers) {
            due = List.copyOf(transfers);
            transfers.clear();
        }
        for (HostWorldAccess.Transfer transfer : due) {
            try {
                // Each transfer fails on its own; one error does not stop the rest.
                transfer(event.getServer(), transfer);
            } catch (Exception | LinkageError failure) {
                LogUtils.getLogger().error("MFCL original dimension transfer to {} failed", transfer.legacyDimension(), failure);
            }
        }
        long deadline = System.nanoTime() + POPULATION_BUDGET_NANOS;
        // Counted across all levels and capped at 1, so at most one chunk is populated per tick on
        // the whole server.
        int decorated = 0;
        for (ServerLevel level : event.getServer().m_129785_()) {
            LongLinkedOpenHashSet queue;
            synchronized (pending) { queue = pending.get(level); }
            int remaining;
            // Limits this tick's work to the current queue size, so a chunk re-queued below is not
            // picked up again in the same loop.
            synchronized (pending) { remaining = queue == null ? 0 : queue.size(); }
            while (remaining-- > 0 && decorated < 1 && System.nanoTime() < deadline) {
                long chunk;
                synchronized (pending) {
                    if (queue.isEmpty()) break;
                    chunk = queue.removeFirstLong();
                }
                // Chunks already recorded as populated are dropped from the queue.
                if (populated(level).chunks.contains(chunk)) continue;
                // Chunks whose lookup returns null are dropped, not re-queued; a later load event
                // can add them back.
                if (level.m_7726_().m_7131_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk)) == null) continue;
                // Only dimensions with terrain wait for the neighbourhood; the others populate at
                // once.
                if (content.services().dimensions().hasTerrain(level.m_46472_().m_135782_().toString())) {
                    // Neighbourhood not ready yet: retry this chunk later
                    if (level.m_7726_().f_8325_.m_183262_(new ChunkPos(chunk), false).isEmpty()) {
                        synchronized (pending) { queue.add(chunk); }
                        continue;
                    }
                }
                populate(level, chunk);
                decorated++;
            }
        }
    }

    /**
     * Transfers are deferred to the end of a tick rather than run inside the caller.
     */
    void queue(HostWorldAccess.Transfer transfer) {
        synchronized (transfers) {
            transfers.add(transfer);
        }
    }

    /**
     * Returns the first host level whose key maps to the given legacy id, or null if no level
     * does.
     */
    private ServerLevel level(MinecraftServer server, int legacyDimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (content.services().dimensions().legacyId(level.m_46472_().m_135782_().toString()) == legacyDimension) {
                return level;
            }
        }
        return null;
    }

    private void transfer(MinecraftServer server, HostWorldAccess.Transfer transfer) throws Exception {
        ServerPlayer player = server.m_6846_().m_11259_(transfer.player());
        // The transfer is dropped quietly when the player is not online or any of the three player
        // state checks rejects it.
        if (player == null || !player.m_6084_() || player.m_20159_()) return;
        if (player.m_20160_()) return;
        ServerLevel target = level(server, transfer.legacyDimension());
        if (target == null) {
            LogUtils.getLogger().warn("MFCL: no host level mirrors legacy dimension {}", transfer.legacyDimension());
            return;
        }
        // Scales coordinates by the ratio between the two dimension types; for example, with a
        // scale of 0.125, x = 800 becomes 100.
        double scale = DimensionType.m_63908_(player.m_284548_().m_6042_(), target.m_6042_());
        WorldBorder border = target.m_6857_();
        // Keep the destination just inside the target world border
        double x = border.m_6347_() + Math.max(-border.m_61959_() / 2.0 + 1.0,
                Math.min(border.m_61959_() / 2.0 - 1.0, transfer.x() * scale - border.m_6347_()));
        // Same clamp as x; with the border centred at 0 and size 100, a scaled 80 becomes 49, one
        // block inside the edge.
        double z = border.m_6345_() + Math.max(-border.m_61959_() / 2.0 + 1.0,
                Math.min(border.m_61959_() / 2.0 - 1.0, transfer.z() * scale - border.m_6345_()));
        // Loads and generates the chunks around the destination before placement, so the legacy
        // teleporter sees finished terrain.
        prepare(target, (int) Math.floor(x), (int) Math.floor(z), 2);
        // Placement runs in the legacy item context and returns x, y and z, which are used in
        // place of the clamped values.
        double[] placed = content.services().items().inLegacy(() ->
                LegacyTravel.place(content.services().worlds().bound(target), transfer.teleporter(), x, transfer.y(), z, transfer.yaw()));
        player.m_8999_(target, placed[0], placed[1], placed[2], transfer.yaw(), transfer.pitch());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        LogUtils.getLogger().info("MFCL moved {} to {} at {}, {}, {}",
                player.m_7755_().getString(), target.m_46472_().m_135782_(), placed[0], placed[1], placed[2]);
    }

    int[] findBlock(ServerLevel level, String legacyKey, int x, int y, int z, int radius) {
        // A mask of 0 skips the metadata comparison, so any metadata of the block matches.
        return findBlock(level, legacyKey, 0, 0, x, y, z, radius);
    }

    /**
     * Scans every chunk that overlaps the horizontal square around x and z, and returns the
     * matching block whose centre is nearest by squared 3D distance, or null. Y is not limited by
     * radius. For example, x = 10 with radius 20 covers chunk columns -1 to 1.
     */
    int[] findBlock(ServerLevel level, String legacyKey, int mask, int metadata, int x, int y, int z, int radius) {
        // The target is resolved with metadata 0 and compared by block type only; metadata is
        // checked separately through mask.
        Block target = content.modernBlock(new HostWorldAccess.Block(legacyKey, 0)).m_60734_();
        int[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int cx = (x - radius) >> 4; cx <= (x + radius) >> 4; cx++) {
            for (int cz = (z - radius) >> 4; cz <= (z + radius) >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // Chunks whose lookup returns null are skipped, so only chunks the lookup can
                // return are searched.
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int index = 0; index < sections.length; index++) {
                    LevelChunkSection section = sections[index];
                    // Sections that fail the first test, or whose palette holds no target block,
                    // are skipped without reading their 4096 positions.
                    if (section.m_188008_() || !section.m_63019_().m_63109_(state -> state.m_60734_() == target)) continue;
                    // The section's base Y comes from its index through the chunk, so indexes are
                    // not assumed to start at zero.
                    int baseY = chunk.m_151568_(index) << 4;
                    for (int dx = 0; dx < 16; dx++) for (int dy = 0; dy < 16; dy++) for (int dz = 0; dz < 16; dz++) {
                        if (section.m_62982_(dx, dy, dz).m_60734_() != target) continue;
                        // Only the bits in mask are compared: with mask 8 and metadata 8, legacy
                        // metadata 8 to 15 match and 0 to 7 do not.
                        if (mask != 0 && (content.legacyBlock(section.m_62982_(dx, dy, dz)).metadata() & mask)
                                != (metadata & mask)) continue;
                        int bx = (cx << 4) + dx, by = baseY + dy, bz = (cz << 4) + dz;
                        // Chunk columns reach past the radius, so blocks outside the horizontal
                        // square are filtered here.
                        if (Math.abs(bx - x) > radius || Math.abs(bz - z) > radius) continue;
                        double distance = (bx + .5 - x) * (bx + .5 - x) + (by + .5 - y) * (by + .5 - y)
                                + (bz + .5 - z) * (bz + .5 - z);
                        // The strict comparison keeps the first block found when distances tie.
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = new int[] {bx, by, bz};
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Loads the named legacy class through the content loader; if the actor is an instance, it
     * copies an int taken from the player into the named field. The actor is returned in either
     * case.
     */
    Object portalState(Object actor, ServerPlayer player) throws ReflectiveOperationException {
        Class<?> type = content.services().loader()
                .loadClass("net.minecraft.entity.player.EntityPlayerMP");
        if (type.isInstance(actor)) type.getField("field_71088_bW").setInt(actor, player.m_287157_());
        return actor;
    }
}
