/*
 * Runs a one-shot leaf-harvest acceptance check on the first qualifying server tick and writes the
 * result as JSON. install registers a tick listener, and tick uses done so that run executes only
 * once. tick records PASS, or FAIL with the error text, into proof, writes proof to
 * logs/mfcl/leaf-harvest-smoke.json under the game directory and logs it. run has a fake
 * survival-mode player with a cleared inventory break Thaumcraft magical leaves of species 0 and 1
 * at and around ORIGIN. countDrops tallies the sapling item entities inside AREA and removes them.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;

final class LeafHarvestHostSmokeProbe {
    private static final BlockPos ORIGIN = new BlockPos(0, 100, 0);
    /**
     * Spans x and z from -4 to 20 and y from 96 to 108, so it encloses ORIGIN and the 8-by-16
     * layer at x 0..7, z 0..15 with a margin for scattered drops.
     */
    private static final AABB AREA = new AABB(-4, 96, -4, 20, 108, 20);
    private final ModernContentBridge content;
    /**
     * Insertion-ordered, so the JSON lists cases and the control flags before status and failure.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Set before run starts, so a failing run still keeps later ticks from repeating the probe.
     */
    private boolean done;

    private LeafHarvestHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        LeafHarvestHostSmokeProbe probe = new LeafHarvestHostSmokeProbe(content);
        // Nothing unregisters this listener, so the done flag is what keeps it idle on every later
        // tick.
        bus.addListener((TickEvent.ServerTickEvent event) -> probe.tick(event));
    }

    /**
     * The IllegalStateException thrown here is caught in tick and recorded as a FAIL.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * The species value becomes the legacy metadata: run passes 0 or 1, and species | 4 for the
     * persistent case, for example 1 | 4 = 5.
     */
    private BlockState leaves(int species) {
        return content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockMagicalLeaves", species));
    }

    private void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase of the first tick qualifies; START phases pass through untouched.
        if (done || event.phase != TickEvent.Phase.END) return;
        done = true;
        try {
            run(event.getServer().m_129783_());
            proof.put("status", "PASS");
        } catch (Throwable error) {
            proof.put("status", "FAIL");
            proof.put("failure", error.toString());
            LogUtils.getLogger().error("MFCL leaf harvest acceptance failed", error);
        }
        // A write failure is rethrown unchecked, which skips the log line and the server call
        // below.
        try {
            Path output = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/leaf-harvest-smoke.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        LogUtils.getLogger().info("MFCL_LEAF_HARVEST_SMOKE {}", proof);
        event.getServer().m_7570_(false);
    }

    private void run(ServerLevel level) throws Exception {
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        player.m_143403_(GameType.SURVIVAL);
        player.m_150109_().m_6211_();
        player.m_6034_(0.5, 100, -2.5);
        level.m_46469_().m_46170_(GameRules.f_46143_).m_151489_(0, level.m_7654_());
        List<Map<String, Object>> cases = new ArrayList<>();
        proof.put("cases", cases);
        for (int species = 0; species < 2; species++) {
            clearDrops(level);
            // Places and breaks 4096 single leaves at ORIGIN, one at a time with no neighbours;
            // none of them may drop a sapling.
            for (int i = 0; i < 4096; i++) {
                level.m_7731_(ORIGIN, leaves(species), 2);
                check(player.f_8941_.m_9280_(ORIGIN), "Unflagged leaf not destroyed");
            }
            int isolatedDrops = countDrops(level, species);
            check(isolatedDrops == 0, "Unflagged original leaves unexpectedly dropped saplings");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("species", species == 0 ? "greatwood" : "silverwood");
            entry.put("isolatedUnflaggedBroken", 4096);
            entry.put("isolatedUnflaggedSaplings", isolatedDrops);

            int flagged = 0;
            int unflagged = 0;
            // 32 batches of a 128-leaf layer give 4096 breaks, which matches chainedBroken. Each
            // layer is fully placed before any is broken, so later breaks see their neighbours
            // already gone. Metadata bit 8 is read just before each break and tallied into flagged
            // or unflagged.
            for (int batch = 0; batch < 32; batch++) {
                for (int z = 0; z < 16; z++) for (int x = 0; x < 8; x++) {
                    level.m_7731_(ORIGIN.m_7918_(x, 0, z), leaves(species), 2);
                }
                for (int z = 0; z < 16; z++) for (int x = 0; x < 8; x++) {
                    BlockPos position = ORIGIN.m_7918_(x, 0, z);
                    BlockState state = level.m_8055_(position);
                    if ((state.m_61143_(ModernContentBridge.METADATA) & 8) != 0) flagged++;
                    else unflagged++;
                    check(player.f_8941_.m_9280_(position), "Chained leaf not destroyed");
                }
            }
            int drops = countDrops(level, species);
            // Requires at least one sapling, unlike the isolated case, which requires exactly
            // zero.
            check(drops > 0, "Native FTB-style harvest dropped no saplings");
            entry.put("chainedBroken", 4096);
            entry.put("chainedDecayFlagged", flagged);
            entry.put("chainedUnflagged", unflagged);
            entry.put("chainedSaplings", drops);
            cases.add(entry);

            // Player-placed/persistent leaves must still not inject saplings.
            for (int i = 0; i < 100; i++) {
                level.m_7731_(ORIGIN, leaves(species | 4), 2);
                player.f_8941_.m_9280_(ORIGIN);
            }
            // The loop above ignores the break result, so only the drop count is checked here;
            // countDrops also fails on any item that is not the expected sapling.
            check(countDrops(level, species) == 0, "Persistent player-placed leaves dropped saplings");
        }
        proof.put("persistentLeafNegativeControl", true);
        proof.put("noSilkTouchOrShears", player.m_21205_().m_41619_());
    }

    private void clearDrops(ServerLevel level) {
        for (ItemEntity drop : level.m_45976_(ItemEntity.class, AREA)) drop.m_146870_();
    }

    /**
     * Counts stack sizes, not entities, so a stack of 3 adds 3. Each counted entity is removed so
     * the next count starts fresh. Any drop that is not a Thaumcraft:blockCustomPlant stack whose
     * metadata equals species fails the probe.
     */
    private int countDrops(ServerLevel level, int species) throws Exception {
        int total = 0;
        for (ItemEntity drop : level.m_45976_(ItemEntity.class, AREA)) {
            LegacyClientData.Stack stack = content.gameplayStack(drop.m_32055_());
            check(stack != null && stack.key().equals("Thaumcraft:blockCustomPlant") && stack.metadata() == species,
                    "Unexpected leaf item " + stack);
            total += stack.count();
            drop.m_146870_();
        }
        return total;
    }
}
