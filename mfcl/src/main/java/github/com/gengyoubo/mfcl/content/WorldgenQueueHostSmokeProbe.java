/*
 * Runs a one-time server-side smoke test of LegacyDimensionHost's deferred population queue,
 * reaching its private members by reflection. A far chunk with unloaded neighbours is enqueued and
 * must stay marked waiting through a manual tick and through a save and load of Populated. A fresh
 * host must then re-enqueue only chunks that are already waiting. Next it finds a chunk near the
 * origin with a loaded 3x3 neighbourhood, places a fake player on it, and ticks until that chunk
 * is populated. The fixture is cleaned up, a report goes to logs/mfcl/worldgen-queue-smoke.json,
 * and m_7570_(false) is called on the server.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

final class WorldgenQueueHostSmokeProbe {
    /**
     * This is passed to each LegacyDimensionHost the probe creates.
     */
    private final ModernContentBridge content;
    /**
     * The flag is set on the first end-phase tick and never cleared, so the test body runs once
     * per installed probe.
     */
    private boolean done;

    private WorldgenQueueHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        WorldgenQueueHostSmokeProbe probe = new WorldgenQueueHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener(probe::tick);
    }

    @SuppressWarnings("unchecked")
    private void tick(TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) return;
        done = true;
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        ServerLevel level = event.getServer().m_129783_();
        // The two fixture chunks are two columns apart and far from the origin. The check that
        // follows requires the first one to be neither populated nor waiting yet.
        long missing = ChunkPos.m_45589_(20_000, -20_000);
        long unrelated = ChunkPos.m_45589_(20_002, -20_000);
        LegacyDimensionHost.Populated populated = null;
        FakePlayer player = null;
        try {
            // populated is static, so the reflective calls below pass null as the receiver.
            var populatedMethod = LegacyDimensionHost.class
                    .getDeclaredMethod("populated", ServerLevel.class);
            populatedMethod.setAccessible(true);
            populated = (LegacyDimensionHost.Populated) populatedMethod.invoke(null, level);
            check(!populated.chunks.contains(missing) && !populated.waiting.contains(missing),
                    "Fixture chunk already exists");
            var enqueue = LegacyDimensionHost.class.getDeclaredMethod(
                    "enqueue", ServerLevel.class, long.class, boolean.class);
            enqueue.setAccessible(true);
            var tick = LegacyDimensionHost.class.getDeclaredMethod(
                    "serverTick", TickEvent.ServerTickEvent.class);
            tick.setAccessible(true);
            var pendingField = LegacyDimensionHost.class.getDeclaredField("pending");
            pendingField.setAccessible(true);

            // This host is a fresh instance that is never registered on the event bus, so its
            // queue only moves when it is invoked by hand below.
            LegacyDimensionHost host = new LegacyDimensionHost(content);
            // With the true flag, the chunk must end up both in the waiting set and in this host's
            // pending queue for the level.
            enqueue.invoke(host, level, missing, true);
            var pending = (java.util.Map<ServerLevel, LongLinkedOpenHashSet>) pendingField.get(host);
            check(populated.waiting.contains(missing) && pending.get(level).contains(missing),
                    "New chunk not saved and queued");
            // Neighbours for which m_7131_ returns null must not count as ready. That is the
            // precondition for the tick below deferring the chunk.
            check(!LegacyDimensionHost.neighborsReady(20_000, -20_000,
                    (x, z) -> level.m_7726_().m_7131_(x, z) != null), "Unloaded neighbors reported ready");
            // This is a synthetic end-phase tick. Afterwards the chunk must have left pending but
            // still be waiting, and must not be in chunks.
            tick.invoke(host, new TickEvent.ServerTickEvent(
                    TickEvent.Phase.END, () -> true, event.getServer()));
            check(!pending.get(level).contains(missing) && populated.waiting.contains(missing)
                            && !populated.chunks.contains(missing),
                    "Unloaded chunk lost its waiting marker");

            // Saving into an empty tag and loading it back must keep the waiting marker and must
            // not mark the chunk complete.
            CompoundTag saved = populated.m_7176_(new CompoundTag());
            var restored = LegacyDimensionHost.Populated.load(saved);
            check(restored.waiting.contains(missing) && !restored.chunks.contains(missing),
                    "Deferred marker failed save/load");
            // A second host stands in for a reload. With the false flag, only the chunk already
            // marked waiting may appear in pending, not the unrelated one.
            LegacyDimensionHost recreated = new LegacyDimensionHost(content);
            enqueue.invoke(recreated, level, missing, false);
            enqueue.invoke(recreated, level, unrelated, false);
            var recreatedPending = (java.util.Map<ServerLevel, LongLinkedOpenHashSet>) pendingField.get(recreated);
            check(recreatedPending.get(level).contains(missing)
                            && !recreatedPending.get(level).contains(unrelated),
                    "Only saved deferred chunks should be re-enqueued");

            // Find a not yet populated chunk near the origin whose 3x3 neighbourhood is loaded
            long target = Long.MIN_VALUE;
            for (int dx = -5; dx <= 5 && target == Long.MIN_VALUE; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    long key = ChunkPos.m_45589_(dx, dz);
                    if (!populated.chunks.contains(key) && LegacyDimensionHost.neighborsReady(
                            dx, dz, (x, z) -> level.m_7726_().m_7131_(x, z) != null)) {
                        target = key;
                        break;
                    }
                }
            }
            check(target != Long.MIN_VALUE, "No loaded 3x3 fixture available");
            int targetX = ChunkPos.m_45592_(target);
            int targetZ = ChunkPos.m_45602_(target);
            player = FakePlayerFactory.getMinecraft(level);
            // Shifting left by 4 turns a chunk coordinate into a block coordinate, and adding 8.5
            // centres the player. For example, chunk x 2 gives 40.5.
            player.m_6034_((targetX << 4) + 8.5, 100.0, (targetZ << 4) + 8.5);
            level.m_8834_(player);
            // The list returned for the target chunk must be non-empty once the fake player is
            // added.
            check(!level.m_7726_().f_8325_.m_183262_(new ChunkPos(target), false).isEmpty(),
                    "Fixture player not tracked for candidate");
            enqueue.invoke(recreated, level, target, true);
            // The loop runs at most 20 ticks and stops early once the target shows up in chunks.
            for (int i = 0; i < 20 && !populated.chunks.contains(target); i++) {
                tick.invoke(recreated, new TickEvent.ServerTickEvent(
                        TickEvent.Phase.END, () -> true, event.getServer()));
            }
            check(populated.chunks.contains(target) && !populated.waiting.contains(target),
                    "Ready candidate was not processed");
            report.put("newChunkPersisted", true);
            report.put("unloadedChunkNotMarkedComplete", true);
            report.put("savedPendingRestored", true);
            report.put("previousChunkReloadRequeued", true);
            report.put("loadedCandidateProcessed", true);
            report.put("status", "PASS");
        } catch (Throwable failure) {
            report.put("status", "FAIL");
            report.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL worldgen queue smoke failed", failure);
        } finally {
            // The far fixture's waiting marker is removed before m_77762_. The target chunk's new
            // populated state is kept.
            if (populated != null) {
                populated.waiting.remove(missing);
                populated.m_77762_();
            }
            if (player != null) level.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
        // The report is written after cleanup whether the test passed or failed. A write failure
        // is thrown wrapped, and then m_7570_ is not called.
        try {
            Path path = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/worldgen-queue-smoke.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
        event.getServer().m_7570_(false);
    }

    /**
     * A false value throws, ending the test body with this message as the FAIL reason.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
