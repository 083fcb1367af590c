/*
 * Maps a test phase name to the matching probe, and for "write" and "verify" runs its own two-run
 * persistence check on server ticks. The write run places a legacy hungry-chest tile holding a
 * native item and an essence stack, with a vanilla chest beside it holding another essence. After
 * 100 level ticks it verifies them, saves the world and stores the tile position in a JSON state
 * file. The verify run reads that position back after a restart and repeats the same checks. Both
 * runs end in finish, which writes a per-phase proof report, logs a marker line and calls
 * server.m_7570_(false).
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

/** Server acceptance: places an original tile and a host chest, saves the world and verifies them after a restart. */
public final class ServerHostSmokeProbe {
    /**
     * expectEssence only checks that the read-back tag contains "aer", so that key must stay in
     * this text.
     */
    private static final String ESSENCE_TAG = "{Aspects:[{key:aer,amount:3}]}";
    private final ModernContentBridge content;
    private final boolean write;
    /**
     * LinkedHashMap keeps insertion order, so the JSON report lists keys in the order the run
     * recorded them.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Computed when install builds the probe, not at the first tick, so time spent before the
     * first tick also counts against the five minutes.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
    /**
     * Position of the legacy tile; the host chest is always the neighbour chest.m_122029_(). It
     * stays null until the first tick runs setup or read.
     */
    private BlockPos chest;
    /**
     * -1 means the first tick has not yet been handled; afterwards it holds the level tick value
     * at setup.
     */
    private long started = -1;
    /**
     * Set by finish; the listener stays registered, so every later tick returns early on this
     * flag.
     */
    private boolean done;
    private ServerHostSmokeProbe(ModernContentBridge content, boolean write) { this.content = content; this.write = write; }

    /**
     * Matches the phase string exactly. "outer-write" and "outer-verify" share one probe and
     * differ only in the boolean, and an unmatched phase throws IllegalArgumentException.
     */
    public static void install(ModernContentBridge content, String phase) {
        if (phase.equals("zombie-saved-audit")) SavedZombieAudit.install(content);
        else if (phase.equals("worldgen-queue")) WorldgenQueueHostSmokeProbe.install(content);
        else if (phase.equals("spawner")) SpawnerHostSmokeProbe.install(content);
        else if (phase.equals("biome-manager")) BiomeManagerHostSmokeProbe.install(content);
        else if (phase.equals("leaf-harvest")) LeafHarvestHostSmokeProbe.install(content);
        else if (phase.equals("harvest-drops")) HarvestDropsHostSmokeProbe.install(content);
        else if (phase.equals("gameplay")) GameplayHostSmokeProbe.install(content);
        else if (phase.equals("outer-write") || phase.equals("outer-verify"))
            OuterLandsSmokeProbe.install(content, phase.equals("outer-write"));
        else if (phase.equals("bow")) BowHostSmokeProbe.install(content);
        else if (phase.equals("melee")) MeleeHostSmokeProbe.install(content);
        else if (phase.equals("bore")) BoreHostSmokeProbe.install(content);
        else if (phase.equals("crucible")) CrucibleHostSmokeProbe.install(content);
        else if (phase.equals("golem")) GolemHostSmokeProbe.install(content);
        else if (phase.equals("golem-gather")) GolemGatherHostSmokeProbe.install(content);
        else if (phase.equals("golem-cores")) GolemCoresHostSmokeProbe.install(content);
        else if (phase.equals("golem-audit")) GolemWorkAudit.install(content);
        else if (phase.equals("golem-jobs")) GolemJobAudit.install(content);
        else if (phase.equals("golem-reload")) GolemJobAudit.installReload(content);
        else if (phase.equals("compat")) CompatBridgeHostSmokeProbe.install(content);
        else if (phase.equals("crossbow")) CrossbowHostSmokeProbe.install(content);
        else if (phase.equals("write") || phase.equals("verify")) {
            // Each call registers its own listener, so each install call runs one probe.
            ServerHostSmokeProbe probe = new ServerHostSmokeProbe(content, phase.equals("write"));
            MinecraftForge.EVENT_BUS.addListener(probe::tick);
        }
        else throw new IllegalArgumentException("mfcl.test.server must be write or verify: " + phase);
    }

    private void tick(TickEvent.ServerTickEvent event) {
        // Only END-phase events pass, so the body runs at most once per server tick.
        if (event.phase != TickEvent.Phase.END || done) return;
        MinecraftServer server = event.getServer();
        try {
            if (System.nanoTime() > deadline) throw new IllegalStateException("Server acceptance timed out");
            ServerLevel level = server.m_129783_();
            if (started < 0) {
                proof.put("dedicated", server.m_6982_());
                proof.put("phase", write ? "write" : "verify");
                // In the verify run the position comes from the previous write run; a missing
                // state file throws here and the run fails on its first tick.
                if (write) setup(level); else chest = read(server);
                started = level.m_46467_();
                return;
            }
            // Example: with started = 2000, the checks run on the first END tick where m_46467_()
            // returns 2100 or more.
            if (level.m_46467_() - started < 100) return;
            verify(level);
            if (write) {
                // The state file is written only after the save reports success, so a verify run
                // never finds a position from a write run whose save failed.
                if (!server.m_195514_(false, true, true)) throw new IllegalStateException("World save reported failure");
                proof.put("saved", true);
                // Only the coordinates are stored; the host chest position is derived again from
                // them.
                Files.writeString(state(server), new Gson().toJson(new State(chest.m_123341_(), chest.m_123342_(), chest.m_123343_())));
            } else proof.put("stateSurvivedRestart", true);
            proof.put("status", "PASS");
            finish(server, null);
        } catch (Throwable t) {
            proof.put("status", "FAIL");
            proof.put("failure", t.toString());
            finish(server, t);
        }
    }

    private void setup(ServerLevel level) throws Exception {
        BlockPos spawn = level.m_220360_();
        // The tile goes at the spawn x and z, 20 below the value of level.m_151558_().
        chest = new BlockPos(spawn.m_123341_(), level.m_151558_() - 20, spawn.m_123343_());
        level.m_46597_(chest, content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockChestHungry", 0)));
        // The cast requires modernBlock to yield a block whose entity is a LegacyBlockEntity;
        // otherwise the ClassCastException fails the run.
        LegacyBlockEntity tile = (LegacyBlockEntity) level.m_7702_(chest);
        tile.legacy();
        IItemHandler handler = tile.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
        // With simulate false, insertItem returns what it could not take, so an empty remainder
        // means all 5 items went into slot 0. Slot 1 gets the essence the same way.
        if (!handler.insertItem(0, new ItemStack(Items.f_42398_, 5), false).m_41619_()) throw new IllegalStateException("Original inventory rejected a native item");
        if (!handler.insertItem(1, essence(), false).m_41619_()) throw new IllegalStateException("Original inventory rejected an original item");
        // The host chest slot is set directly, so unlike the legacy inventory no acceptance check
        // happens here.
        level.m_46597_(chest.m_122029_(), Blocks.f_50087_.m_49966_());
        ((ChestBlockEntity) level.m_7702_(chest.m_122029_())).m_6836_(0, essence());
    }

    /**
     * Both runs use the same checks: slot 0 must still hold exactly 5 of the native item, and slot
     * 1 and host chest slot 0 must still hold the essence.
     */
    private void verify(ServerLevel level) throws Exception {
        if (!(level.m_7702_(chest) instanceof LegacyBlockEntity tile)) throw new IllegalStateException("Original tile missing at " + chest);
        // The tile must exist and its logic must not be suspended for the check to pass.
        if (tile.logicSuspended()) throw new IllegalStateException("Original tile logic suspended on the dedicated server");
        IItemHandler handler = tile.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
        ItemStack sticks = handler.getStackInSlot(0);
        if (!sticks.m_150930_(Items.f_42398_) || sticks.m_41613_() != 5) throw new IllegalStateException("Native item in original inventory changed: " + sticks);
        expectEssence(handler.getStackInSlot(1), "original inventory");
        if (!(level.m_7702_(chest.m_122029_()) instanceof ChestBlockEntity host)) throw new IllegalStateException("Host chest missing");
        expectEssence(host.m_8020_(0), "host chest");
        proof.put("originalTile", tile.legacy().getClass().getName());
        proof.put("originalInventory", true);
        proof.put("originalItemNbtInHostInventory", true);
    }

    private ItemStack essence() {
        // The 1 and 2 here must match the metadata 1 and count 2 that expectEssence demands.
        ItemStack s = content.stack("Thaumcraft:ItemEssence", 1, 2, ESSENCE_TAG);
        // An empty stack is taken to mean the key is unregistered, and the run fails instead of
        // inserting nothing.
        if (s.m_41619_()) throw new IllegalStateException("Thaumcraft:ItemEssence is not registered");
        return s;
    }

    private void expectEssence(ItemStack stack, String where) throws Exception {
        // The stack is converted back through the bridge, so this checks the legacy view of the
        // item. A null result fails, and the tag is only searched for "aer", not compared in full.
        LegacyClientData.Stack actual = content.gameplayStack(stack);
        if (actual == null || !actual.key().equals("Thaumcraft:ItemEssence") || actual.metadata() != 1 || actual.count() != 2 || !actual.tag().contains("aer"))
            throw new IllegalStateException("Original item changed in " + where + ": " + actual);
    }

    private BlockPos read(MinecraftServer server) throws Exception {
        Path path = state(server);
        if (!Files.isRegularFile(path)) throw new IllegalStateException("Run the write phase first; missing " + path);
        State state = new Gson().fromJson(Files.readString(path), State.class);
        return new BlockPos(state.x(), state.y(), state.z());
    }

    /**
     * Directories are created on every call, including from read, so the read path never fails for
     * lack of a folder.
     */
    private static Path state(MinecraftServer server) throws Exception {
        Path path = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/server-smoke-state.json");
        Files.createDirectories(path.getParent());
        return path;
    }

    private void finish(MinecraftServer server, Throwable failure) {
        done = true;
        try {
            List<LegacyDiagnostics.Subscription> subscriptions = LegacyDiagnostics.subscriptions();
            // Diagnostics are gathered in their own try, so a RuntimeException here is recorded as
            // text and the report is still written.
            Map<String, Object> diagnostics = new LinkedHashMap<>();
            diagnostics.put("eventTracking", LegacyDiagnostics.eventTracking());
            diagnostics.put("eventHandlers", subscriptions.size());
            // Counts the subscriptions whose delivered() is false.
            diagnostics.put("undeliveredEventHandlers", subscriptions.stream().filter(item -> !item.delivered()).count());
            diagnostics.put("missingMappings", LegacyDiagnostics.findings(LegacyDiagnostics.Kind.MISSING_MAPPING).size());
            diagnostics.put("legacyFailures", LegacyDiagnostics.findings(LegacyDiagnostics.Kind.LEGACY_EXCEPTION).size());
            proof.put("diagnostics", diagnostics);
        } catch (RuntimeException ex) { proof.put("diagnostics", ex.toString()); }
        try {
            // The file name carries the phase, so the write and verify reports do not overwrite
            // each other. A failure to write is ignored, and the log line below still carries the
            // proof.
            Path report = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/server-1.7.10-smoke-" + (write ? "write" : "verify") + ".json");
            Files.createDirectories(report.getParent());
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception ignored) {}
        if (failure == null) LogUtils.getLogger().info("MFCL_SERVER_SMOKE_PASS: {}", proof);
        else LogUtils.getLogger().error("MFCL_SERVER_SMOKE_FAIL: " + proof, failure);
        server.m_7570_(false);
    }

    /**
     * Gson maps this to and from the state file as an object with x, y and z fields.
     */
    private record State(int x, int y, int z) {}
}
