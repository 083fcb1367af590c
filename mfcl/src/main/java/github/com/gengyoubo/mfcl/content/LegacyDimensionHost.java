/*
 * Imports original terrain into host chunks, runs legacy population on loaded chunks, and moves
 * players between dimensions on the server thread. Chunk load events feed a per-level pending
 * queue. Each END server tick first runs every transfer queued since the last tick, then drains
 * the queues under an 8 ms budget, populating at most one chunk per tick. Progress persists per
 * level in a Populated saved-data record. In-memory sets track imports in progress and terrain
 * failures for the session. The generating flag is raised only around populate, so skipUnsupported
 * swallows unsupported-block errors only during population.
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
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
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

/**
 * Runs original terrain import, chunk population and dimension transfers
 * for host levels.
 */
final class LegacyDimensionHost {
    /**
     * Wall-clock budget per tick for draining the population queues: 8,000,000 ns is 8 ms. The
     * deadline is checked only before each chunk, so one slow chunk can run past it.
     */
    private static final long POPULATION_BUDGET_NANOS = 8_000_000L;

    private final ModernContentBridge content;
    private final LegacyGeneration generation;
    /**
     * Chunk keys awaiting population, per level, kept in insertion order. The tick takes the
     * oldest first, and a chunk that is re-added goes to the back. Every access locks on this map.
     */
    private final Map<ServerLevel, LongLinkedOpenHashSet> pending = new WeakHashMap<>();
    /**
     * Transfers added from any thread by queue and drained in the next END server tick; every
     * access locks on this list.
     */
    private final List<HostWorldAccess.Transfer> transfers = new ArrayList<>();
    /**
     * Strings of the form legacyKey@metadata already warned about, so each combination logs once
     * for the lifetime of this instance.
     */
    private final Set<String> skippedBlocks = new HashSet<>();
    /**
     * Chunk keys whose terrain import is running, per level, so a re-entrant terrain call for the
     * same chunk returns at once instead of recursing.
     */
    private final Map<ServerLevel, LongOpenHashSet> importing = new WeakHashMap<>();
    // Chunks whose terrain import failed are not retried in this session.
    private final Map<ServerLevel, LongOpenHashSet> failedTerrain = new WeakHashMap<>();
    /**
     * True while populate runs. It is saved and restored around each call, so a nested call leaves
     * the outer value intact.
     */
    private boolean generating;

    /**
     * Each instance registers its own chunk load, save and tick listeners on the Forge bus and
     * keeps its own queues.
     */
    LegacyDimensionHost(ModernContentBridge content) {
        this.content = content;
        this.generation = new LegacyGeneration(content.services());
        MinecraftForge.EVENT_BUS.addListener(this::chunkLoaded);
        MinecraftForge.EVENT_BUS.addListener(this::save);
        MinecraftForge.EVENT_BUS.addListener(this::serverTick);
    }

    boolean generating() {
        return generating;
    }

    /**
     * While generating, unsupported blocks are skipped and logged once per
     * block key and metadata.
     */
    boolean skipUnsupported(HostWorldAccess.Block block, RuntimeException failure) {
        // Outside generation the caller gets false and has to handle the failure itself.
        if (!generating) {
            return false;
        }
        // Set.add returns false for a repeat, so the second skip of the same key and metadata is
        // silent.
        if (skippedBlocks.add(block.legacyKey() + '@' + block.metadata())) {
            LogUtils.getLogger().warn("MFCL original world generation skipped {}: {}",
                    block, failure.getMessage());
        }
        return true;
    }

    static File saveDirectory(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("mfcl/legacy-1.7.10").toFile();
    }

    /**
     * A level counts as mirrored when the dimension registry maps its host key to a legacy
     * dimension. Mirrored levels get terrain import and legacy population; other levels only run
     * registered generators.
     */
    private boolean mirrored(ServerLevel level) {
        return content.services().dimensions().byHostKey(level.m_46472_().m_135782_().toString()) != null;
    }

    /**
     * Failures in the load hooks are logged and swallowed rather than propagated into level
     * loading.
     */
    void loaded(ServerLevel level) {
        try {
            content.services().worlds().loaded(level);
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL original world load hooks failed for {}",
                    level.m_46472_().m_135782_(), failure);
        }
    }

    /**
     * Drops all in-memory per-level state for a level being unloaded. The Populated saved data is
     * not touched here.
     */
    void unloading(ServerLevel level) {
        generation.forget(level);
        pending.remove(level);
        importing.remove(level);
        failedTerrain.remove(level);
    }

    /**
     * Only levels with a bound legacy world are saved, and save errors are logged rather than
     * thrown into the host save.
     */
    private void save(LevelEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || content.services().worlds().findBound(level) == null) {
            return;
        }
        try {
            content.services().worlds().save(level);
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL original world data save failed for {}",
                    level.m_46472_().m_135782_(), failure);
        }
    }

    /**
     * Persisted population state for one level. chunks holds keys already populated or attempted.
     * terrain holds keys whose original terrain was imported. waiting holds chunks of non-mirrored
     * levels that still need population, so they survive a restart.
     */
    static final class Populated extends SavedData {
        final LongOpenHashSet chunks = new LongOpenHashSet();
        final LongOpenHashSet terrain = new LongOpenHashSet();
        final LongOpenHashSet waiting = new LongOpenHashSet();

        /**
         * Rebuilds the three sets from the long arrays written by the save method below, under the
         * same three tag names.
         */
        static Populated load(CompoundTag tag) {
            Populated data = new Populated();
            for (long chunk : tag.m_128467_("chunks")) data.chunks.add(chunk);
            for (long chunk : tag.m_128467_("terrain")) data.terrain.add(chunk);
            for (long chunk : tag.m_128467_("waiting")) data.waiting.add(chunk);
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("chunks", chunks.toLongArray());
            tag.m_128388_("terrain", terrain.toLongArray());
            tag.m_128388_("waiting", waiting.toLongArray());
            return tag;
        }
    }

    /**
     * Looks up the record named "mfcl_legacy_population" in the level's data storage, passing load
     * for existing data and the constructor for a fresh record.
     */
    private static Populated populated(ServerLevel level) {
        return level.m_8895_().m_164861_(Populated::load, Populated::new,
                "mfcl_legacy_population");
    }

    /**
     * Imports original terrain for one chunk, and only when its dimension has terrain. The guards
     * return early for a chunk already imported or one already in progress on this level. A
     * failure is recorded in failedTerrain and rethrown wrapped. The in-progress mark is cleared
     * in finally on both paths.
     */
    void terrain(ServerLevel level, int cx, int cz) {
        if (!content.services().dimensions()
                .hasTerrain(level.m_46472_().m_135782_().toString())) {
            return;
        }
        Populated done = populated(level);
        long key = ChunkPos.m_45589_(cx, cz);
        if (done.terrain.contains(key)) {
            return;
        }
        LongOpenHashSet active = importing.computeIfAbsent(level, ignored -> new LongOpenHashSet());
        if (!active.add(key)) {
            return;
        }
        LongOpenHashSet failed = failedTerrain.computeIfAbsent(level, ignored -> new LongOpenHashSet());
        try {
            // This exception is caught just below and wrapped again, so a previously failed chunk
            // throws at once without another copy attempt.
            if (failed.contains(key)) {
                throw new IllegalStateException("Original terrain previously failed in this session at "
                        + cx + ", " + cz);
            }
            HostTerrain.copy(content, generation, level, cx, cz);
            // Recorded as done only after a successful copy. A chunk that failed this session is
            // therefore retried in a later session, once failedTerrain starts empty.
            done.terrain.add(key);
            done.m_77762_();
        } catch (Exception failure) {
            failed.add(key);
            throw new IllegalStateException("Cannot generate original terrain at " + cx + ", " + cz, failure);
        } finally {
            active.remove(key);
        }
    }

    private void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The key is taken from the event now, so the deferred task captures only primitives and
        // the level.
        long chunk = event.getChunk().m_7697_().m_45588_();
        boolean isNew = event.isNewChunk();
        // Load events may arrive off the server thread; queueing always
        // happens on the server thread.
        if (!level.m_7654_().m_18695_()) {
            level.m_7654_().execute(() -> enqueue(level, chunk, isNew));
        } else {
            enqueue(level, chunk, isNew);
        }
    }

    /**
     * Mirrored levels queue every loaded chunk, leaving later checks to skip finished ones. For
     * other levels, an already populated chunk is ignored and a new chunk is added to waiting. An
     * old chunk is queued only if it was still waiting from an earlier session.
     */
    private void enqueue(ServerLevel level, long chunk, boolean isNew) {
        if (!mirrored(level)) {
            Populated data = populated(level);
            if (data.chunks.contains(chunk)) {
                return;
            }
            if (isNew) {
                // The record changes only when the key was not already waiting.
                if (data.waiting.add(chunk)) {
                    data.m_77762_();
                }
            } else if (!data.waiting.contains(chunk)) {
                // Previously saved chunks are only queued while still waiting
                // for population.
                return;
            }
        }
        synchronized (pending) {
            pending.computeIfAbsent(level, ignored -> new LongLinkedOpenHashSet()).add(chunk);
        }
    }

    /**
     * Populates a chunk at most once. It returns when the chunk is already done or the chunk
     * lookup gives null. Mirrored levels import terrain and then run legacy population. Other
     * levels run registered generators inside a logic transaction. Errors, including LinkageError,
     * are logged and never rethrown.
     */
    private void populate(ServerLevel level, long chunk) {
        Populated done = populated(level);
        if (done.chunks.contains(chunk)) {
            return;
        }
        int x = ChunkPos.m_45592_(chunk);
        int z = ChunkPos.m_45602_(chunk);
        if (level.m_7726_().m_7131_(x, z) == null) {
            return;
        }
        // Marked before population so a failing generator is not retried.
        done.chunks.add(chunk);
        done.waiting.remove(chunk);
        done.m_77762_();
        // Kept so a nested populate restores true for the caller instead of clearing it.
        boolean outer = generating;
        generating = true;
        try {
            if (mirrored(level)) {
                terrain(level, x, z);
                generation.populate(level, x, z);
            } else {
                // Host-only dimensions run registered generators inside a
                // logic transaction.
                content.logicTransaction(level, new BlockPos(x << 4, 64, z << 4), () -> {
                    generation.registered(level, x, z);
                    return null;
                }, false);
            }
        } catch (Exception | LinkageError failure) {
            LogUtils.getLogger().error("MFCL original population of chunk [{}, {}] in {} failed",
                    x, z, level.m_46472_().m_135782_(), failure);
        } finally {
            generating = outer;
        }
    }

    /**
     * Loads a square of chunks around the landing block before a player arrives. Radius 2 gives a
     * 5x5 area, capped to 3x3 when the dimension has base terrain. Mirrored levels then import
     * terrain for each chunk. Only without base terrain are they also populated, which is exactly
     * when terrain returns early. Exceptions from terrain propagate to the caller.
     */
    private void prepare(ServerLevel level, int blockX, int blockZ, int radius) {
        boolean baseTerrain = content.services().dimensions().hasTerrain(level.m_46472_().m_135782_().toString());
        if (baseTerrain) {
            radius = Math.min(radius, 1);
        }
        // Arithmetic shift floors toward negative, so block -1 maps to chunk -1, not 0.
        int cx = blockX >> 4;
        int cz = blockZ >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.m_6325_(cx + dx, cz + dz);
            }
        }
        if (!mirrored(level)) {
            return;
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                terrain(level, cx + dx, cz + dz);
            }
        }
        if (baseTerrain) {
            return;
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                populate(level, ChunkPos.m_45589_(cx + dx, cz + dz));
            }
        }
    }

    /**
     * Acts only on the END phase. Each transfer is isolated, so one failure is logged and the rest
     * still run.
     */
    private void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        List<HostWorldAccess.Transfer> due;
        synchronized (transfers) {
            // Copying and clearing under the lock means a transfer queued while these run waits
            // for the next tick instead of being lost or run twice.
            due = List.copyOf(transfers);
            transfers.clear();
        }
        for (HostWorldAccess.Transfer transfer : due) {
            try {
                transfer(event.getServer(), transfer);
            } catch (Exception | LinkageError failure) {
                LogUtils.getLogger().error("MFCL original dimension transfer to {} failed",
                        transfer.legacyDimension(), failure);
            }
        }

        long deadline = System.nanoTime() + POPULATION_BUDGET_NANOS;
        int decorated = 0;
        for (ServerLevel level : event.getServer().m_129785_()) {
            LongLinkedOpenHashSet queue;
            synchronized (pending) {
                queue = pending.get(level);
            }
            // remaining caps this level's loop at the queue length seen now, so chunks pushed back
            // during the loop are not revisited this tick.
            int remaining;
            synchronized (pending) {
                remaining = queue == null ? 0 : queue.size();
            }
            // decorated is shared across all levels, so at most one chunk is populated per tick in
            // total. Chunks skipped or requeued don't count against it.
            while (remaining-- > 0 && decorated < 1 && System.nanoTime() < deadline) {
                long chunk;
                synchronized (pending) {
                    if (queue.isEmpty()) {
                        break;
                    }
                    chunk = queue.removeFirstLong();
                }
                // Already populated or unavailable chunks are dropped from the queue rather than
                // re-added.
                if (populated(level).chunks.contains(chunk)
                        || level.m_7726_().m_7131_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk)) == null) {
                    continue;
                }
                // && binds tighter than ||, so a chunk proceeds when the level is mirrored without
                // base terrain, or when the chunk-map list query for it is non-empty. Any other
                // chunk goes back to the end of the queue.
                if (mirrored(level)
                        && !content.services().dimensions().hasTerrain(level.m_46472_().m_135782_().toString())
                        || !level.m_7726_().f_8325_
                        .m_183262_(new ChunkPos(chunk), false).isEmpty()) {
                    // Non-mirrored levels also need the full 3x3 around the chunk loaded;
                    // otherwise the chunk is pushed to the back of the queue.
                    if (!mirrored(level) && !neighborsReady(ChunkPos.m_45592_(chunk),
                            ChunkPos.m_45602_(chunk), (x, z) -> level.m_7726_().m_7131_(x, z) != null)) {
                        synchronized (pending) {
                            queue.add(chunk);
                        }
                        continue;
                    }
                    populate(level, chunk);
                    decorated++;
                } else {
                    synchronized (pending) {
                        queue.add(chunk);
                    }
                }
            }
        }
    }

    /**
     * Tests the 3x3 chunks centred on (cx, cz), centre included, stopping at the first one not
     * ready. For (0, 0) that means x and z from -1 to 1, nine tests at most.
     */
    static boolean neighborsReady(int cx, int cz, BiPredicate<Integer, Integer> ready) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!ready.test(cx + dx, cz + dz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * May be called from any thread; the transfer runs during the next END server tick.
     */
    void queue(HostWorldAccess.Transfer transfer) {
        synchronized (transfers) {
            transfers.add(transfer);
        }
    }

    /**
     * Linear search of the server's levels for the one whose host key maps to this legacy id;
     * returns the first match, or null.
     */
    private ServerLevel level(MinecraftServer server, int legacyDimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (content.services().dimensions().legacyId(level.m_46472_().m_135782_().toString())
                    == legacyDimension) {
                return level;
            }
        }
        return null;
    }

    /**
     * Skips the transfer when the player is not found or any of the three player checks rules it
     * out. It then scales the source position into the target dimension, clamps it inside the
     * world border, prepares the chunks and lets the legacy teleporter choose the final spot.
     */
    private void transfer(MinecraftServer server, HostWorldAccess.Transfer transfer) throws Exception {
        ServerPlayer player = server.m_6846_().m_11259_(transfer.player());
        if (player == null || !player.m_6084_() || player.m_20159_() || player.m_20160_()) {
            return;
        }
        ServerLevel target = level(server, transfer.legacyDimension());
        if (target == null) {
            LogUtils.getLogger().warn("MFCL: no host level mirrors legacy dimension {}",
                    transfer.legacyDimension());
            return;
        }
        double scale = DimensionType.m_63908_(player.m_284548_().m_6042_(), target.m_6042_());
        WorldBorder border = target.m_6857_();
        // Scales by the coordinate ratio of the two dimension types, then clamps the offset from
        // the border centre to within one block of half the border value. With m_61959_ at 100,
        // centre 0 and a scaled x of 80, min(49, 80) gives x = 49.
        double x = border.m_6347_() + Math.max(-border.m_61959_() / 2 + 1,
                Math.min(border.m_61959_() / 2 - 1, (transfer.x() * scale) - border.m_6347_()));
        double z = border.m_6345_() + Math.max(-border.m_61959_() / 2 + 1,
                Math.min(border.m_61959_() / 2 - 1, (transfer.z() * scale) - border.m_6345_()));
        // Loads chunks within radius 2 of the floored landing point before placement, so the
        // teleporter works on present terrain.
        prepare(target, (int) Math.floor(x), (int) Math.floor(z), 2);
        // Placement runs inside items().inLegacy and returns x, y, z in that order, which are used
        // for the move.
        double[] placed = content.services().items().inLegacy(() -> LegacyTravel.place(
                content.services().worlds().bound(target), transfer.teleporter(), x, transfer.y(),
                z, transfer.yaw()));
        player.m_8999_(target, placed[0], placed[1], placed[2], transfer.yaw(), transfer.pitch());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
        LogUtils.getLogger().info("MFCL moved {} to {} at {}, {}, {}", player.m_7755_().getString(),
                target.m_46472_().m_135782_(), placed[0], placed[1], placed[2]);
    }

    /** Finds the nearest block of the given legacy key, ignoring metadata. */
    int[] findBlock(ServerLevel level, String legacyKey, int x, int y, int z, int radius) {
        return findBlock(level, legacyKey, 0, 0, x, y, z, radius);
    }

    /**
     * Finds the nearest block of the given legacy key, also matching the
     * legacy metadata under {@code mask} when {@code mask} is nonzero.
     */
    int[] findBlock(ServerLevel level, String legacyKey, int mask, int metadata, int x, int y, int z, int radius) {
        // The legacy key is mapped with metadata 0 and only the resulting Block is compared, so
        // all its states match; metadata is compared only under mask. Chunks overlapping the
        // square x±radius, z±radius are scanned if loaded, and height is never filtered. Distance
        // is squared from block centres, ties keep the first block found, and the result is null
        // when nothing matches.
        Block target = content.modernBlock(new HostWorldAccess.Block(legacyKey, 0)).m_60734_();
        int[] best = null;
        double bestDistance = Double.MAX_VALUE;
        // The chunk range comes from shifting both bounds: x = 10 with radius 20 covers chunks -1
        // to 1.
        for (int cx = (x - radius) >> 4; cx <= ((x + radius) >> 4); cx++) {
            for (int cz = (z - radius) >> 4; cz <= ((z + radius) >> 4); cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int index = 0; index < sections.length; index++) {
                    LevelChunkSection section = sections[index];
                    // Sections flagged by m_188008_, or whose state container test finds no
                    // matching state, are skipped without scanning their 4096 blocks.
                    if (section.m_188008_()
                            || !section.m_63019_().m_63109_(state -> state.m_60734_() == target)) {
                        continue;
                    }
                    int baseY = chunk.m_151568_(index) << 4;
                    for (int dx = 0; dx < 16; dx++) {
                        for (int dy = 0; dy < 16; dy++) {
                            for (int dz = 0; dz < 16; dz++) {
                                if (section.m_62982_(dx, dy, dz).m_60734_() != target
                                        || (mask != 0 && (content.legacyBlock(section.m_62982_(dx, dy, dz)).metadata() & mask)
                                        != (metadata & mask))) {
                                    continue;
                                }
                                int bx = (cx << 4) + dx;
                                int by = baseY + dy;
                                int bz = (cz << 4) + dz;
                                // The chunk range overshoots the square, so blocks in edge chunks
                                // outside x±radius or z±radius are dropped here.
                                if (Math.abs(bx - x) > radius || Math.abs(bz - z) > radius) {
                                    continue;
                                }
                                double distance = (bx + 0.5 - x) * (bx + 0.5 - x)
                                        + (by + 0.5 - y) * (by + 0.5 - y)
                                        + (bz + 0.5 - z) * (bz + 0.5 - z);
                                if (distance < bestDistance) {
                                    bestDistance = distance;
                                    best = new int[] { bx, by, bz };
                                }
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Copies the host player's portal value onto a legacy player object via reflection. */
    Object portalState(Object actor, ServerPlayer player) throws ReflectiveOperationException {
        // The class is looked up by name through the legacy loader. Actors of any other type are
        // returned unchanged.
        Class<?> type = content.services().loader().loadClass("net.minecraft.entity.player.EntityPlayerMP");
        if (type.isInstance(actor)) {
            type.getField("field_71088_bW").setInt(actor, player.m_287157_());
        }
        return actor;
    }
}
