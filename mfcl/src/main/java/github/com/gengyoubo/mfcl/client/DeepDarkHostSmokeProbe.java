/*
 * Runs an automated Deep Dark portal acceptance test as a state machine driven by client ticks. It
 * creates a fresh creative world and places an ExtraUtilities:dark_portal block beside the player.
 * It right-clicks that block and checks that the player arrives in extrautils:deep_dark on a
 * return portal above the original terrain. It also checks that a legacy portal display tick
 * reaches the current particle renderer, then clicks back and checks the player lands at the entry
 * portal. The stage, pending task and block positions carry state between ticks, and server-side
 * checks run as tasks on the server. Every outcome, pass or fail, is written as JSON to
 * logs/mfcl/deep-dark-smoke.json before the client shuts down.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

final class DeepDarkHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion-ordered, so the JSON lists the checks in the order they were recorded; server
     * tasks write to it as well as the tick handler.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Fixed when install builds the probe, so the whole run, world creation included, must end
     * within 8 minutes or it fails with the stage it stopped at.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(8);
    /**
     * Latest task submitted to the server; each tick inspects it so a failure inside the task
     * surfaces through join into the catch block.
     */
    private CompletableFuture<?> pending;
    /**
     * Stages 0 to 6 are steps of the test and 99 means finished; a branch runs only when its stage
     * and readiness conditions all hold, so other ticks do nothing.
     */
    private int stage;
    /**
     * Because ++frames is the last operand of each && chain, it counts only ticks where the other
     * conditions already hold. "> 25" therefore fires on the 26th such tick.
     */
    private int frames;
    /**
     * entry is two blocks along +x from the player's overworld position, exit is the block under
     * the player on arrival, and particles is one block along +x and one up from exit.
     */
    private BlockPos entry, exit, particles;

    private DeepDarkHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        DeepDarkHostSmokeProbe probe = new DeepDarkHostSmokeProbe(content);
        // The listener is never removed; after finish, stage 99 makes every later call return at
        // once.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // join rethrows the task's failure so it reaches finish as a FAIL.
            if (pending != null && pending.isCompletedExceptionally()) pending.join();
            if (System.nanoTime() > deadline) throw new IllegalStateException("Deep Dark acceptance timed out at " + stage);
            // Starts only from the title screen with nothing from m_91092_ yet. The save name
            // carries the current millisecond time so each run creates a new world, using seed 42,
            // creative mode and peaceful difficulty.
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91092_() == null) {
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                minecraft.m_231466_().m_233157_("mfcl-deep-dark-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL Deep Dark acceptance", GameType.CREATIVE, false,
                                Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                // World creation continues asynchronously; stage 1 waits until a player and level
                // exist and no screen is open.
                stage = 1;
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91073_ != null && minecraft.f_91080_ == null) {
                pending = minecraft.m_91092_().m_18691_(() -> {
                    // Takes the first player in the server's list, which is the only one in this
                    // single-player run.
                    ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
                    ServerLevel level = player.m_284548_();
                    entry = player.m_20183_().m_7918_(2, 0, 0);
                    level.m_46597_(entry, content.modernBlock(new HostWorldAccess.Block("ExtraUtilities:dark_portal", 0)));
                    return true;
                });
                // Stage advances before the task runs; stage 2 waits on isDone so the click never
                // targets an unplaced block.
                stage = 2;
                frames = 0;
            } else if (stage == 2 && pending.isDone() && ++frames > 25) {
                click(minecraft, entry);
                stage = 3;
                frames = 0;
            } else if (stage == 3 && minecraft.f_91073_ != null
                    && minecraft.f_91073_.m_46472_().m_135782_().toString().equals("extrautils:deep_dark")
                    && minecraft.f_91080_ == null && ++frames > 25) {
                proof.put("nativeRightClickEntered", true);
                pending = minecraft.m_91092_().m_18691_(() -> {
                    ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
                    ServerLevel level = player.m_284548_();
                    exit = player.m_20183_().m_7495_();
                    // The block below the arriving player must map back to the legacy dark_portal
                    // key, proving the return portal was generated.
                    if (!content.legacyBlock(level.m_8055_(exit)).legacyKey().equals("ExtraUtilities:dark_portal"))
                        throw new IllegalStateException("Arrival has no original return portal: " + player.m_20182_());
                    // Also requires the block under the portal and the y = 0 block of the same
                    // column (expected to be Blocks.f_50752_) to pass the checks named in the
                    // message.
                    if (level.m_8055_(exit.m_7495_()).m_60795_()
                            || !level.m_8055_(new BlockPos(exit.m_123341_(), 0, exit.m_123343_())).m_60713_(Blocks.f_50752_))
                        throw new IllegalStateException("Arrival room or original base terrain absent");
                    proof.put("originalTerrainAndArrivalRoom", true);
                    proof.put("arrival", player.m_20182_().toString());
                    particles = exit.m_7918_(1, 1, 0);
                    // Places a dark_portal with metadata 2 as the source for the particle check.
                    level.m_46597_(particles, content.modernBlock(new HostWorldAccess.Block("ExtraUtilities:dark_portal", 2)));
                    return true;
                });
                stage = 4;
                frames = 0;
            } else if (stage == 4 && pending.isDone() && ++frames > 20) {
                // Runs inside the legacy context and reads the legacy renderer's counter, returned
                // as a String, before and after one displayTick with seed 42. Exactly one new
                // entry must appear; for example 137 before requires 138 after. This stage is
                // synchronous, so a throw lands straight in the catch.
                content.services().items().inLegacy(() -> {
                    ClassLoader loader = content.services().loader();
                    Class<?> oldMc = loader.loadClass("net.minecraft.client.Minecraft");
                    Object client = oldMc.getMethod("func_71410_x").invoke(null);
                    Object renderer = oldMc.getField("field_71452_i").get(client);
                    int before = Integer.parseInt((String) renderer.getClass().getMethod("func_78869_b").invoke(renderer));
                    content.services().logic().displayTick("ExtraUtilities:dark_portal",
                            content.services().worlds().bound(minecraft.f_91073_), particles.m_123341_(), particles.m_123342_(), particles.m_123343_(), 42);
                    int after = Integer.parseInt((String) renderer.getClass().getMethod("func_78869_b").invoke(renderer));
                    if (after != before + 1) throw new IllegalStateException("Original portal particle did not enter current renderer");
                    return null;
                });
                proof.put("portalParticlesInCurrentRenderer", true);
                click(minecraft, exit);
                stage = 5;
                frames = 0;
            } else if (stage == 5 && minecraft.f_91073_ != null
                    && minecraft.f_91073_.m_46472_() == Level.f_46428_ && minecraft.f_91080_ == null && ++frames > 20) {
                pending = minecraft.m_91092_().m_18691_(() -> {
                    ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
                    // x and z must be within 0.01 of the entry block's centre, and y within 1.01
                    // of one above the entry. For entry (10, 64, -3), that means x 10.49 to 10.51,
                    // z -2.51 to -2.49 and y 63.99 to 66.01.
                    if (Math.abs(player.m_20185_() - entry.m_123341_() - .5) > .01
                            || Math.abs(player.m_20189_() - entry.m_123343_() - .5) > .01
                            || Math.abs(player.m_20186_() - entry.m_123342_() - 1) > 1.01)
                        throw new IllegalStateException("Did not return to original overworld portal");
                    proof.put("nativeRightClickReturned", true);
                    return true;
                });
                // frames is not reset because stage 6 waits only on the task finishing.
                stage = 6;
            } else if (stage == 6 && pending.isDone()) {
                // Rethrows a failed return check so it is reported as FAIL instead of PASS.
                pending.join();
                proof.put("status", "PASS");
                finish(minecraft, null);
            }
        } catch (Throwable throwable) {
            finish(minecraft, throwable);
        }
    }

    /**
     * Sends a main-hand use on the top face of pos through the client's interaction path; a result
     * that m_19077_ rejects counts as a failure.
     */
    private void click(Minecraft minecraft, BlockPos pos) {
        if (!minecraft.f_91072_.m_233732_(minecraft.f_91074_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos),
                        Direction.UP, pos, false)).m_19077_())
            throw new IllegalStateException("Native portal interaction was not consumed");
    }

    /**
     * On failure it adds status, stage and the error to proof. stage becomes 99 before the file
     * write, so a write error, rethrown out of the tick handler, still does not restart the test.
     * Afterwards it leaves any open level and calls m_91395_ on the client.
     */
    private void finish(Minecraft minecraft, Throwable throwable) {
        if (throwable != null) {
            proof.put("status", "FAIL");
            proof.put("stage", stage);
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL_DEEP_DARK_SMOKE_FAIL", throwable);
        }
        stage = 99;
        try {
            Path output = minecraft.f_91069_.toPath().resolve("logs/mfcl/deep-dark-smoke.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        LogUtils.getLogger().info("MFCL_DEEP_DARK_SMOKE_RESULT {}", proof);
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }
}
