/*
 * Drives a stage machine, stepped on each client tick end, that opens and closes the GUI of each
 * installed fixture device. Stage 1 keeps the fixtures whose legacy key the content bridge has a
 * host block for. Stages 2 to 5 then loop once per device: they place and use it in a server task,
 * wait on the client for a LegacyDeviceScreen whose menu has received its contents, close it, and
 * check on the server that the player's open menu is the inventory menu again. device indexes
 * devices through the loop and also picks each device's column, and frames bounds each client wait
 * by SCREEN_TICKS. As in the other probes, any failure or the four-minute deadline records FAIL,
 * and finish writes the report.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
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

/**
 * Opens original device GUIs in one GUI world session: each installed fixture, used by the
 * player, must open the original menu on the server and the original screen on the client with
 * its contents received, and closing it must return both sides to the player's inventory. The
 * report goes to logs/mfcl/device-smoke.json.
 */
final class DeviceHostSmokeProbe {
    /** Legacy devices with a GUI, with their metadata; those whose mod is missing are skipped. */
    private static final List<HostWorldAccess.Block> FIXTURES = List.of(
            new HostWorldAccess.Block("Thaumcraft:blockTable", 15),
            new HostWorldAccess.Block("ExtraUtilities:generator", 0),
            new HostWorldAccess.Block("ExtraUtilities:filing", 0));
    /** Client ticks a screen is given to open or close. */
    private static final int SCREEN_TICKS = 100;
    private final ModernContentBridge content;
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Fixtures that passed the install check, in FIXTURES order; filled once in stage 1.
     */
    private final List<HostWorldAccess.Block> devices = new ArrayList<>();
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    private CompletableFuture<?> pending;
    /**
     * Set on the first open and then kept, so every device lines up from one spot even if the
     * player moves.
     */
    private BlockPos position;
    /**
     * Index into devices of the device in progress; after the last one it equals devices.size().
     */
    private int device;
    /**
     * 2 opens, 3 waits for the screen, 4 waits for it to close, 5 checks the server menu and then
     * goes back to 2 for the next device, and 99 means finished.
     */
    private int stage;
    /**
     * Tick counter for a single wait, reset when stage 3 or stage 4 begins.
     */
    private int frames;

    private DeviceHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        DeviceHostSmokeProbe probe = new DeviceHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            check(System.nanoTime() < deadline, "Device probe timed out at " + stage + " on " + device);
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91265_() == null) {
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                minecraft.m_231466_().m_233157_("mfcl-device-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL device", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                // A fixture counts as installed when its legacy key has a host block; missing ones
                // are recorded as SKIP instead of failing.
                for (HostWorldAccess.Block fixture : FIXTURES) {
                    if (content.blocks().containsKey(fixture.legacyKey())) devices.add(fixture);
                    else proof.put(fixture.legacyKey(), "SKIP: not installed");
                }
                // At least one fixture is needed, or nothing would be tested.
                check(!devices.isEmpty(), "None of the device fixtures is installed");
                stage = 2;
            } else if (stage == 2) {
                // Each device stands on stone three blocks in front of the player, in its own column.
                pending = server(minecraft, () -> { open(minecraft, devices.get(device)); return null; });
                // Advanced in the same tick the task is submitted, so each device is opened only
                // once.
                stage = 3;
                frames = 0;
            } else if (stage == 3 && pending.isDone()) {
                // Reached only once the task is done; a failed check inside open comes out here,
                // wrapped, and the catch reports FAIL.
                pending.join();
                // frames counts only ticks after the server task completed, and the check fails on
                // the hundredth, so the screen gets 99 ticks to appear.
                check(++frames < SCREEN_TICKS, "Original screen did not open for " + devices.get(device).legacyKey());
                // The screen type alone is not enough: the probe also waits until its menu reports
                // received contents, so the slot count is read from a filled menu.
                if (minecraft.f_91080_ instanceof LegacyDeviceScreen screen
                        && screen.m_6262_().receivedContents()) {
                    check(screen.originalGui() != null, "Device screen without its original GUI");
                    // Recorded under the fixture's key, replacing nothing, since skipped fixtures
                    // are never in devices.
                    proof.put(devices.get(device).legacyKey(), Map.of("slots",
                            screen.m_6262_().f_38839_.size(),
                            "gui", screen.originalGui().getClass().getName()));
                    minecraft.f_91074_.m_6915_();
                    // Moved to stage 4 only after the screen is closed here, and stage 4 then
                    // waits until no screen is open.
                    stage = 4;
                    frames = 0;
                }
            } else if (stage == 4) {
                check(++frames < SCREEN_TICKS, "Original screen did not close for " + devices.get(device).legacyKey());
                // Returning keeps the stage at 4, so the frame check above runs again on the next
                // tick.
                if (minecraft.f_91080_ != null) return;
                pending = server(minecraft, () -> {
                    ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
                    // An identity comparison: the server side counts as closed only when the open
                    // menu is the player's own inventory menu object.
                    check(player.f_36096_ == player.f_36095_, "Server menu stayed open for " + devices.get(device).legacyKey());
                    return null;
                });
                stage = 5;
            } else if (stage == 5 && pending.isDone()) {
                pending.join();
                // Goes back to stage 2 with the next index; device 1 then stands two blocks along
                // x from device 0.
                if (++device < devices.size()) {
                    stage = 2;
                    return;
                }
                proof.put("opened", devices.size());
                proof.put("status", "PASS");
                finish(minecraft);
            }
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL device acceptance failed", throwable);
            try {
                finish(minecraft);
            } catch (Exception finishFailure) {
                throw new IllegalStateException(finishFailure);
            }
        }
    }

    /** Places the device and uses it as the player, hitting the centre of its top face. */
    private void open(Minecraft minecraft, HostWorldAccess.Block fixture) {
        ServerPlayer player = minecraft.m_91092_().m_6846_().m_11314_().get(0);
        ServerLevel level = player.m_284548_();
        if (position == null) position = player.m_20183_().m_7918_(0, 0, 3);
        // Each device takes column 2 * device, leaving a one-block gap, so the third device
        // (device 2) stands four blocks along x from position.
        BlockPos at = position.m_7918_(2 * device, 0, 0);
        // The block under the device is set before the device itself.
        level.m_46597_(at.m_7495_(), Blocks.f_50069_.m_49966_());
        level.m_46597_(at, content.modernBlock(fixture));
        // The read-back goes through legacyBlock, so the fixture's metadata, such as 15 for the
        // first fixture, must survive placement as well.
        check(fixture.equals(content.legacyBlock(level.m_8055_(at))), "Device did not place: " + fixture);
        // Two conditions are needed: the boolean read from the use result, and a LegacyDeviceMenu
        // as the player's open menu afterwards; either one false fails with the fixture named.
        check(level.m_8055_(at).m_60664_(level, player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false)).m_19077_()
                && player.f_36096_ instanceof LegacyDeviceMenu, "Device did not open its original menu: " + fixture);
    }

    private CompletableFuture<?> server(Minecraft minecraft, Callable<?> action) {
        return minecraft.m_91092_().m_18691_(() -> {
            // Checked exceptions are wrapped unchecked so the future completes exceptionally and
            // join in tick rethrows them.
            try { return action.call(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
    }

    private void finish(Minecraft minecraft) throws Exception {
        // Set first, so a failure later in finish cannot cause another run of the stages.
        stage = 99;
        Path path = minecraft.f_91069_.toPath().resolve("logs/mfcl/device-smoke.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_DEVICE_SMOKE {}", proof);
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }
}
