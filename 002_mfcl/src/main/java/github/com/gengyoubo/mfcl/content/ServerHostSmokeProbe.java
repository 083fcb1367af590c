/*
 * Runs a dedicated-server acceptance check in two separate runs, driven by server ticks. install
 * picks a probe from the phase string. For "write" or "verify" it hooks tick() onto the Forge
 * event bus. On the first END tick, the write phase builds a legacy block entity holding two items
 * next to a host chest, while the verify phase loads that block's position from a JSON state file.
 * Once level time has moved 100 past that tick, verify() checks both inventories; the write phase
 * then saves and stores the position. finish() records diagnostics, writes a per-phase JSON
 * report, logs PASS or FAIL and stops further work.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.items.IItemHandler;

public final class ServerHostSmokeProbe {

    /**
     * Item tag given to every essence stack; expectEssence only requires that the round-tripped
     * tag still contains "aer".
     */
    private static final String ESSENCE_TAG =
        "{Aspects:[{key:aer,amount:3}]}";

    /**
     * Position handed from the write run to the verify run, written and read through Gson in
     * tick() and read().
     */
    private record State(int x, int y, int z) {}

    private final ModernContentBridge bridge;
    private final boolean write;
    /**
     * Insertion-ordered so the JSON report and the log line list keys in the order the checks put
     * them.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Fixed when the probe is built in install, so the five minutes count from installation, not
     * from the first tick.
     */
    private final long deadline = System.nanoTime()
        + TimeUnit.MINUTES.toNanos(5L);
    private BlockPos chest;
    /**
     * A negative value means the first END tick has not yet done setup or read; afterwards it
     * holds the level time of that tick.
     */
    private long started = -1;
    /**
     * Set by finish, after which every later tick returns at once even though the listener stays
     * registered.
     */
    private boolean done;

    private ServerHostSmokeProbe(ModernContentBridge bridge,
        boolean write) {
        this.bridge = bridge;
        this.write = write;
    }

    /**
     * Unknown phases throw, and a null phase throws from phase.equals. Only "write" and "verify"
     * use this class; the rest go to other probes.
     */
    public static void install(ModernContentBridge bridge, String phase) {
        if (phase.equals("gameplay")) {
            GameplayHostSmokeProbe.install(bridge);
        } else if (phase.equals("outer-write")
                || phase.equals("outer-verify")) {
            OuterLandsSmokeProbe.install(bridge, phase.equals("outer-write"));
        } else if (phase.equals("bow")) {
            BowHostSmokeProbe.install(bridge);
        } else if (phase.equals("melee")) {
            MeleeHostSmokeProbe.install(bridge);
        } else if (phase.equals("bore")) {
            BoreHostSmokeProbe.install(bridge);
        } else if (phase.equals("golem")) {
            GolemHostSmokeProbe.install(bridge);
        } else if (phase.equals("compat")) {
            CompatBridgeHostSmokeProbe.install(bridge);
        } else if (phase.equals("crossbow")) {
            CrossbowHostSmokeProbe.install(bridge);
        } else if (phase.equals("write") || phase.equals("verify")) {
            ServerHostSmokeProbe probe = new ServerHostSmokeProbe(bridge,
                phase.equals("write"));
            MinecraftForge.EVENT_BUS.addListener(
                (TickEvent.ServerTickEvent event) -> probe.tick(event));
        } else {
            throw new IllegalArgumentException(
                "mfcl.test.server must be write or verify: " + phase);
        }
    }

    private void tick(TickEvent.ServerTickEvent event) {
        // Only END ticks count, so each server tick does the work once.
        if (event.phase != TickEvent.Phase.END || done) {
            return;
        }
        MinecraftServer server = event.getServer();
        try {
            // Checked before any other step, so a stuck wait also ends in the FAIL path through
            // the catch below.
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException(
                    "Server acceptance timed out");
            }
            ServerLevel level = server.m_129783_();
            // The first tick only prepares state and returns, so verification never runs in the
            // same tick as setup.
            if (started < 0) {
                proof.put("dedicated", server.m_6982_());
                proof.put("phase", write ? "write" : "verify");
                if (write) {
                    setup(level);
                } else {
                    chest = read(server);
                }
                started = level.m_46467_();
                return;
            }
            // Example: started = 1000 gives an early return until m_46467_() reaches 1100.
            if (level.m_46467_() - started < 100) {
                return;
            }
            verify(level);
            if (write) {
                // The state file is written only after verify passed and the save call returned
                // true, so a verify run never gets a position from a failed write.
                if (!server.m_195514_(false, true, true)) {
                    throw new IllegalStateException("World save reported failure");
                }
                proof.put("saved", true);
                Files.writeString(state(server), new Gson().toJson(
                    new State(chest.m_123341_(), chest.m_123342_(),
                        chest.m_123343_())));
            } else {
                proof.put("stateSurvivedRestart", true);
            }
            proof.put("status", "PASS");
            finish(server, null);
        } catch (Throwable failure) {
            proof.put("status", "FAIL");
            proof.put("failure", failure.toString());
            finish(server, failure);
        }
    }

    private void setup(ServerLevel level) throws Exception {
        // The block goes at the spawn x and z, with y at m_151558_() minus 20.
        BlockPos spawn = level.m_220360_();
        chest = new BlockPos(spawn.m_123341_(),
            level.m_151558_() - 20,
            spawn.m_123343_());
        level.m_46597_(chest, bridge.modernBlock(
            new HostWorldAccess.Block("Thaumcraft:blockChestHungry", 0)));
        // The cast requires bridge.modernBlock to have placed a block whose entity is a
        // LegacyBlockEntity; otherwise the ClassCastException reaches tick's catch.
        LegacyBlockEntity tile = (LegacyBlockEntity)
            level.m_7702_(chest);
        tile.legacy();
        IItemHandler handler = tile
            .getCapability(ForgeCapabilities.ITEM_HANDLER)
            .orElseThrow(IllegalStateException::new);
        // insertItem with simulate false returns the part not inserted, so an empty result means
        // all five were accepted.
        if (!handler.insertItem(0, new ItemStack(Items.f_42398_, 5),
                   false).m_41619_()) {
            throw new IllegalStateException(
                "Original inventory rejected a native item");
        }
        if (!handler.insertItem(1, essence(), false).m_41619_()) {
            throw new IllegalStateException(
                "Original inventory rejected an original item");
        }
        // The neighbour gets a block whose entity is cast to ChestBlockEntity, and a fresh essence
        // stack is put straight into its slot 0.
        level.m_46597_(chest.m_122029_(), Blocks.f_50087_.m_49966_());
        ((ChestBlockEntity) level.m_7702_(chest.m_122029_()))
            .m_6836_(0, essence());
    }

    private void verify(ServerLevel level) throws Exception {
        // The same checks run in both phases: right after setup in the write run, and after a
        // restart in the verify run.
        if (!(level.m_7702_(chest) instanceof LegacyBlockEntity tile)) {
            throw new IllegalStateException(
                "Original tile missing at " + chest);
        }
        if (tile.logicSuspended()) {
            throw new IllegalStateException(
                "Original tile logic suspended on the dedicated server");
        }
        IItemHandler handler = tile
            .getCapability(ForgeCapabilities.ITEM_HANDLER)
            .orElseThrow(IllegalStateException::new);
        ItemStack sticks = handler.getStackInSlot(0);
        // The stack must be the same item with exactly the count of 5 inserted in setup.
        if (!sticks.m_150930_(Items.f_42398_)
                || sticks.m_41613_() != 5) {
            throw new IllegalStateException(
                "Native item in original inventory changed: " + sticks);
        }
        expectEssence(handler.getStackInSlot(1),
            "original inventory");
        if (!(level.m_7702_(chest.m_122029_())
                instanceof ChestBlockEntity host)) {
            throw new IllegalStateException("Host chest missing");
        }
        expectEssence(host.m_8020_(0), "host chest");
        proof.put("originalTile", tile.legacy().getClass().getName());
        proof.put("originalInventory", true);
        proof.put("originalItemNbtInHostInventory", true);
    }

    private ItemStack essence() {
        // expectEssence later requires metadata 1 and count 2 on the round-tripped stack, which
        // match the values passed here.
        ItemStack result = bridge.stack("Thaumcraft:ItemEssence", 1, 2,
            ESSENCE_TAG);
        // An empty result is taken to mean the key is not registered.
        if (result.m_41619_()) {
            throw new IllegalStateException(
                "Thaumcraft:ItemEssence is not registered");
        }
        return result;
    }

    private void expectEssence(ItemStack stack, String where)
            throws Exception {
        LegacyClientData.Stack original =
            bridge.gameplayStack(stack);
        // A null round-trip counts as a changed item, the same as a wrong key, metadata, count or
        // tag.
        if (original == null
                || !original.key().equals("Thaumcraft:ItemEssence")
                || original.metadata() != 1
                || original.count() != 2
                || !original.tag().contains("aer")) {
            throw new IllegalStateException(
                "Original item changed in " + where + ": " + original);
        }
    }

    private BlockPos read(MinecraftServer server) throws Exception {
        Path file = state(server);
        // A verify run without an earlier successful write fails on its first tick.
        if (!Files.isRegularFile(file)) {
            throw new IllegalStateException(
                "Run the write phase first; missing " + file);
        }
        State saved = new Gson().fromJson(Files.readString(file),
            State.class);
        return new BlockPos(saved.x(), saved.y(), saved.z());
    }

    private static Path state(MinecraftServer server) throws Exception {
        // Both phases use this one fixed path, and the parent directory is created on each call so
        // the write cannot fail on a missing folder.
        Path file = FMLPaths.GAMEDIR.get()
            .resolve("logs/mfcl/server-smoke-state.json");
        Files.createDirectories(file.getParent());
        return file;
    }

    private void finish(MinecraftServer server, Throwable failure) {
        // Set first so that an error in reporting cannot make later ticks repeat the check.
        done = true;
        try {
            List<LegacyDiagnostics.Subscription> subscriptions =
                LegacyDiagnostics.subscriptions();
            LinkedHashMap<String, Object> diagnostics =
                new LinkedHashMap<>();
            diagnostics.put("eventTracking",
                LegacyDiagnostics.eventTracking());
            diagnostics.put("eventHandlers", subscriptions.size());
            diagnostics.put("undeliveredEventHandlers", subscriptions
                .stream().filter(entry -> !entry.delivered()).count());
            diagnostics.put("missingMappings", LegacyDiagnostics
                .findings(LegacyDiagnostics.Kind.MISSING_MAPPING).size());
            diagnostics.put("legacyFailures", LegacyDiagnostics
                .findings(LegacyDiagnostics.Kind.LEGACY_EXCEPTION).size());
            proof.put("diagnostics", diagnostics);
        } catch (RuntimeException unavailable) {
            proof.put("diagnostics", unavailable.toString());
        }
        try {
            // The file name includes the phase, so the write and verify reports do not overwrite
            // each other.
            Path out = FMLPaths.GAMEDIR.get()
                .resolve("logs/mfcl/server-1.7.10-smoke-"
                    + (write ? "write" : "verify") + ".json");
            Files.createDirectories(out.getParent());
            Files.writeString(out,
                new GsonBuilder().setPrettyPrinting().create()
                    .toJson(proof));
        } catch (Exception ignored) {
        }
        if (failure == null) {
            LogUtils.getLogger()
                .info("MFCL_SERVER_SMOKE_PASS: {}", proof);
        } else {
            LogUtils.getLogger()
                .error("MFCL_SERVER_SMOKE_FAIL: " + proof, failure);
        }
        server.m_7570_(false);
    }
}
