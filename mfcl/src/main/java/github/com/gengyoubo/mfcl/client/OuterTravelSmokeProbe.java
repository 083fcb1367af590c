/*
 * Drives a one-time acceptance run from client tick events as a small state machine. Stage 0 waits
 * for the title screen and creates a fresh world. Stage 1 waits 20 frames in the world, then
 * schedules the portal entry on the server thread. Stage 2 waits for the client level to become
 * the Outer Lands host level, takes a screenshot and schedules the arrival check. Stage 3 waits
 * for that check, and stage 99 marks the run as over. Server work goes through server(), whose
 * future is polled on each tick so that its failure surfaces on the client thread. Results build
 * up in the ordered proof map, which finish() writes as JSON whether the run passes or fails.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyDimensions;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Travels through Thaumcraft's original eldritch portal in one GUI world session. A portal placed
 * in the overworld is entered by the server player; the client must follow into the Outer Lands
 * host level, and the player must arrive beside a portal there, as the original teleporter
 * places arrivals one block from the portal it finds. The report goes to logs/mfcl/outer-travel-smoke.json.
 */
final class OuterTravelSmokeProbe {
    /** The host key ThaumcraftOuterLands registers the dimension under. */
    private static final String HOST_KEY = "thaumcraft:outer_lands";
    private final ModernContentBridge content;
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * The four minutes start when the probe is built, so loading the title screen and creating the
     * world both count against the limit.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    /**
     * The future of the server action scheduled last; it is non-null from stage 2 on, which the
     * stage 2 and 3 branches rely on.
     */
    private CompletableFuture<?> pending;
    /**
     * Set by enter() on the server thread and compared in arrival(), so enter must finish before
     * arrival runs; stage 2 waits for its future before scheduling arrival.
     */
    private String portalKey;
    /**
     * Holds 0 to 3 while the run is going and 99 once finish has run.
     */
    private int stage;
    /**
     * Bumped through ++frames only after the other conditions of a branch hold, so in stage 1 only
     * ticks with a player and no open screen count toward 20; it is reset to 0 so stage 2 counts
     * afresh.
     */
    private int frames;

    private OuterTravelSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        OuterTravelSmokeProbe probe = new OuterTravelSmokeProbe(content);
        // The listener stays registered after the run; only stage 99 makes later ticks return at
        // once.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private static void check(boolean ok, String message) {
        // The exception lands in tick's catch block, which records it as the failure.
        if (!ok) throw new IllegalStateException(message);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // Checked before any stage, so a stage that never completes fails with its own stage
            // number in the message.
            check(System.nanoTime() < deadline, "Outer travel probe timed out at " + stage);
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91265_() == null) {
                // The dimension is looked up before a world is created, so a missing registration
                // fails without loading anything.
                LegacyDimensions.Definition definition = content.services().dimensions().byHostKey(HOST_KEY);
                check(definition != null, "Outer Lands dimension is not registered");
                proof.put("legacyDimensionId", definition.legacyId());
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                // Seed 42 keeps the world the same between runs, and the millisecond suffix gives
                // each run a new save name.
                minecraft.m_231466_().m_233157_("mfcl-outer-travel-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL outer travel", GameType.SURVIVAL, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91080_ == null && ++frames >= 20) {
                // enter() runs on the server thread; its failure is only seen when a later tick
                // inspects this future.
                pending = server(minecraft, () -> { enter(minecraft); return null; });
                stage = 2;
                frames = 0;
            } else if (stage == 2 && pending.isCompletedExceptionally()) {
                // join rethrows the server failure into the catch block. This branch comes first
                // so that a failed entry is reported at once, rather than after waiting for a
                // level change that will never happen.
                pending.join();
            } else if (stage == 2 && pending.isDone() && minecraft.f_91073_ != null
                    && minecraft.f_91073_.m_46472_().m_135782_().toString().equals(HOST_KEY) && ++frames >= 20) {
                pending.join();
                proof.put("clientLevel", HOST_KEY);
                // Taken after 20 frames in the host level, so the arrival scene has had time to
                // render.
                screenshot(minecraft, "outer-travel.png");
                pending = server(minecraft, () -> { arrival(minecraft); return null; });
                stage = 3;
            } else if (stage == 3 && pending.isDone()) {
                // Rethrows a failed arrival check, so PASS is written only when both server
                // actions completed normally.
                pending.join();
                proof.put("status", "PASS");
                finish(minecraft);
            }
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL outer travel acceptance failed", throwable);
            try {
                finish(minecraft);
            } catch (Exception finishFailure) {
                // finish sets stage 99 before it writes, so a failed write escapes the listener
                // once and is not retried on later ticks.
                throw new IllegalStateException(finishFailure);
            }
        }
    }

    /** Places the original portal on a stone floor at the player and lets the player touch it. */
    private void enter(Minecraft minecraft) throws Exception {
        ServerLevel level = minecraft.m_91092_().m_129783_();
        // Takes the first player of the level; with no player, get(0) throws and the run fails.
        ServerPlayer player = level.m_6907_().get(0);
        LegacyServices services = content.services();
        // The key is read the way ThaumcraftOuterLands names the portal to the teleporter.
        portalKey = services.items().inLegacy(() -> LegacyObjects.blockKey(services.loader()
                .loadClass("thaumcraft.common.config.ConfigBlocks").getField("blockEldritchPortal").get(null)));
        BlockPos at = player.m_20183_();
        level.m_46597_(at.m_7495_(), Blocks.f_50069_.m_49966_());
        // The portal key is paired with metadata 0 to get the host block state.
        BlockState portal = content.modernBlock(new HostWorldAccess.Block(portalKey, 0));
        level.m_46597_(at, portal);
        proof.put("portal", portalKey);
        proof.put("from", at.m_123344_());
        portal.m_60682_(level, at, player);
    }

    /** The server player is in the Outer Lands, beside a portal. */
    private void arrival(Minecraft minecraft) {
        // The player is found through the server's player list rather than a level, because after
        // travel it is no longer in the level enter() used.
        ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
        ServerLevel level = player.m_284548_();
        check(level.m_46472_().m_135782_().toString().equals(HOST_KEY), "Server player is not in the Outer Lands");
        BlockPos feet = player.m_20183_();
        proof.put("arrival", feet.m_123344_());
        BlockPos found = null;
        // Scans the 5×5×5 cube centred on the feet, 125 positions, and stops at the first portal
        // block.
        for (BlockPos at : BlockPos.m_121940_(feet.m_7918_(-2, -2, -2), feet.m_7918_(2, 2, 2))) {
            // Positions whose host block has no legacy counterpart give null and are skipped.
            var block = content.legacyBlock(level.m_8055_(at));
            if (block != null && block.legacyKey().equals(portalKey)) {
                found = at.m_7949_();
                break;
            }
        }
        check(found != null, "No portal beside the arrival at " + feet.m_123344_());
        proof.put("arrivalPortal", found.m_123344_());
    }

    private void screenshot(Minecraft minecraft, String name) throws Exception {
        Path path = minecraft.f_91069_.toPath().resolve("screenshots/" + name);
        Files.createDirectories(path.getParent());
        // try-with-resources closes the native image after it is written, even if the write fails.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) { image.m_85066_(path); }
    }

    private CompletableFuture<?> server(Minecraft minecraft, Callable<?> action) {
        return minecraft.m_91092_().m_18691_(() -> {
            // Checked exceptions are wrapped so the lambda fits the server's task; the returned
            // future then completes exceptionally.
            try { return action.call(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
    }

    private void finish(Minecraft minecraft) throws Exception {
        // Set first, so later ticks do nothing even if the report cannot be written.
        stage = 99;
        Path path = minecraft.f_91069_.toPath().resolve("logs/mfcl/outer-travel-smoke.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_OUTER_TRAVEL_SMOKE {}", proof);
        // The level calls are made only when a client level exists; a failure in stage 0, for
        // example, skips them.
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }
}
