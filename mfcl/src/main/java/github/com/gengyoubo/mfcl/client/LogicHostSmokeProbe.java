/*
 * Drives a one-shot acceptance run from the client tick: a staged state machine creates a fresh
 * creative world, places the fixture tiles on the server thread, waits a fixed number of client
 * ticks, then checks the client copies on the client thread and the server tiles on the server
 * thread. Server work goes through pending, which each stage polls rather than blocks on.
 * startTicks and proof are shared across stages: setup fills startTicks in fixture order, and both
 * checks walk it back in that order. Any failure, including the deadline, records FAIL and still
 * writes the report.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Runs original tile logic in one GUI world session: original ticking tiles placed next to the
 * player must tick on the server without being paused, and their client copies must tick their
 * client logic too. The report goes to logs/mfcl/logic-smoke.json.
 */
final class LogicHostSmokeProbe {
    /** Legacy blocks whose tiles tick every world tick, with their metadata. */
    private static final List<HostWorldAccess.Block> FIXTURES = List.of(
            new HostWorldAccess.Block("Thaumcraft:blockAiry", 0),
            new HostWorldAccess.Block("Thaumcraft:blockMetalDevice", 0));
    /** Client ticks the tiles are left to run before they are read. */
    private static final int RUN_TICKS = 100;
    private final ModernContentBridge content;
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Keys are fixture positions in insertion order, so the i-th entry pairs with FIXTURES.get(i)
     * in client() and observe(); values are server tick counts at placement.
     */
    private final Map<BlockPos, Long> startTicks = new LinkedHashMap<>();
    /**
     * Taken when the probe is built at install, so the four minutes also cover reaching the title
     * screen and creating the world.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    /**
     * Server task of the current stage; join() rethrows its failure into tick's catch.
     */
    private CompletableFuture<?> pending;
    private int stage;
    /**
     * Client ticks counted in stage 2, only after the setup task is done.
     */
    private int frames;

    private LogicHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        LogicHostSmokeProbe probe = new LogicHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Stage 99 marks the run as finished; the listener stays registered but returns at once,
        // also after a failure.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // Checked on every tick, so a stage whose condition never holds ends as FAIL instead
            // of waiting forever.
            check(System.nanoTime() < deadline, "Logic probe timed out at " + stage);
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91265_() == null) {
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                // The timestamp in the save name gives each run a new world.
                minecraft.m_231466_().m_233157_("mfcl-logic-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL logic", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                // Setup changes the server level, so it runs on the server thread.
                pending = server(minecraft, () -> { setup(minecraft); return null; });
                stage = 2;
                frames = 0;
            } else if (stage == 2 && pending.isDone() && ++frames >= RUN_TICKS) {
                pending.join();
                // Reads the client level directly on the client thread, before the server-side
                // observation is queued.
                client(minecraft);
                pending = server(minecraft, () -> { observe(minecraft); return null; });
                stage = 3;
            } else if (stage == 3 && pending.isDone()) {
                pending.join();
                proof.put("status", "PASS");
                // finish sets stage 99 before writing, so no later tick can start another stage.
                finish(minecraft);
            }
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL logic acceptance failed", throwable);
            // If writing the report fails after a failure, the exception leaves the listener
            // wrapped.
            try {
                finish(minecraft);
            } catch (Exception finishFailure) {
                throw new IllegalStateException(finishFailure);
            }
        }
    }

    /** Places each fixture on a stone floor in front of the player and notes its tick count. */
    private void setup(Minecraft minecraft) {
        ServerLevel level = minecraft.m_91092_().m_129783_();
        // Fixtures go three blocks along z from the first player and two blocks apart along x; a
        // player at (10, 64, 5) gives (10, 64, 8) and (12, 64, 8), each with stone at y 63.
        BlockPos origin = level.m_6907_().get(0).m_20183_().m_7918_(0, 0, 3);
        for (int i = 0; i < FIXTURES.size(); i++) {
            BlockPos at = origin.m_7918_(i * 2, 0, 0);
            level.m_46597_(at.m_7495_(), Blocks.f_50069_.m_49966_());
            level.m_46597_(at, content.modernBlock(FIXTURES.get(i)));
            check(level.m_7702_(at) instanceof LegacyBlockEntity, "No original tile for " + FIXTURES.get(i));
            // The starting count lets observe() count only ticks made during the run.
            startTicks.put(at, ((LegacyBlockEntity) level.m_7702_(at)).successfulTicks());
        }
    }

    /** Each client copy exists, its client logic was not paused and its original ticked on the client. */
    private void client(Minecraft minecraft) {
        Map<String, Object> ticks = new LinkedHashMap<>();
        int i = 0;
        for (BlockPos at : startTicks.keySet()) {
            String key = FIXTURES.get(i++).legacyKey();
            var entity = minecraft.f_91073_.m_7702_(at);
            // The client copy has no recorded start, so its absolute tick count must be above
            // zero.
            check(entity instanceof LegacyBlockEntity tile && !tile.logicSuspended(),
                    "Client logic paused or missing for " + key);
            long ran = ((LegacyBlockEntity) entity).successfulTicks();
            check(ran > 0, "Original client tile never ticked: " + key);
            ticks.put(key, ran);
        }
        proof.put("clientTicks", ticks);
    }

    /** Each server tile ticked through the run without being paused. */
    private void observe(Minecraft minecraft) {
        ServerLevel level = minecraft.m_91092_().m_129783_();
        Map<String, Object> ticks = new LinkedHashMap<>();
        int i = 0;
        for (Map.Entry<BlockPos, Long> entry : startTicks.entrySet()) {
            String key = FIXTURES.get(i++).legacyKey();
            check(level.m_7702_(entry.getKey()) instanceof LegacyBlockEntity, "Original tile vanished for " + key);
            LegacyBlockEntity tile = (LegacyBlockEntity) level.m_7702_(entry.getKey());
            check(!tile.logicSuspended(), "Server logic paused for " + key);
            // Ticks made since setup, e.g. 180 now minus 40 at placement gives 140.
            long ran = tile.successfulTicks() - entry.getValue();
            check(ran > 0, "Original tile never ticked: " + key);
            ticks.put(key, ran);
        }
        proof.put("serverTicks", ticks);
    }

    private CompletableFuture<?> server(Minecraft minecraft, Callable<?> action) {
        return minecraft.m_91092_().m_18691_(() -> {
            // Checked exceptions become unchecked so the future completes exceptionally instead of
            // losing them.
            try { return action.call(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
    }

    private void finish(Minecraft minecraft) throws Exception {
        stage = 99;
        // Resolved against the game directory.
        Path path = minecraft.f_91069_.toPath().resolve("logs/mfcl/logic-smoke.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_LOGIC_SMOKE {}", proof);
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }
}
