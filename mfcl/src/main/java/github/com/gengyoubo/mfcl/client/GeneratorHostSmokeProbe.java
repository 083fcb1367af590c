/*
 * Runs a one-shot acceptance check on client ticks. It creates a fresh creative world and places
 * an "ExtraUtilities:generator" block two blocks along +x from the player. It gives three
 * Items.f_42413_, opens the device menu, moves the item with clicks, and then checks energy sync,
 * tick counts, read-only client energy and sound cleanup. A stage counter advances at most once
 * per END tick. Server work is submitted with m_18691_ and tracked in pending, while frames counts
 * the ticks to wait between steps. Results collect in proof, and finish writes them to
 * logs/mfcl/generator-smoke.json. Any throwable, an exceptionally completed server task, or the
 * deadline ends the run as FAIL with its stage recorded.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.content.EnergyHostAcceptance;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
import github.com.gengyoubo.mfcl.content.LegacyDeviceMenu;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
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
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Optional in-game proof of the original generator's tick, GUI, inventory and RF exchange. */
final class GeneratorHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion order is kept, so the written JSON lists checks in the order they passed.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Fixed when the probe is constructed to four minutes ahead; once it passes, the current stage
     * is reported as timed out.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    /**
     * Holds the most recent server task; each tick joins it early if it failed so its exception
     * reaches the catch.
     */
    private CompletableFuture<?> pending;
    /**
     * stage runs 0 to 7 while the probe is active and is 99 once finished. frames counts the ticks
     * spent waiting inside the current stage.
     */
    private int stage, frames;
    /**
     * Assigned on the server thread in stage 1 and read on the client thread only after that task
     * is done.
     */
    private BlockPos position;

    private GeneratorHostSmokeProbe(ModernContentBridge content) { this.content = content; }
    /**
     * EnergyHostAcceptance.install runs before the listener is registered. The listener is never
     * removed; stage 99 makes every later tick return at once.
     */
    static void install(ModernContentBridge content) {
        EnergyHostAcceptance.install();
        GeneratorHostSmokeProbe probe = new GeneratorHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> probe.tick(e));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // join rethrows the server task's failure, wrapped in a CompletionException, so it is
            // recorded with the stage that was waiting on it.
            if (pending != null && pending.isCompletedExceptionally()) pending.join();
            if (System.nanoTime() > deadline) throw new IllegalStateException("Generator acceptance timed out at " + stage);
            // Stage 0 waits until the title screen shows and m_91265_ is null. It then hides the
            // window and creates the world, adding currentTimeMillis to the world name so each run
            // gets a new one.
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                mc.m_231466_().m_233157_("mfcl-generator-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL generator acceptance", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                                true, new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false), access ->
                                access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                        .m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                // Stage 1 waits for a client player and level with no screen open. The server task
                // uses the first player in the list.
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerPlayer player = mc.m_91092_().m_6846_().m_11314_().get(0);
                    ServerLevel level = player.m_284548_();
                    position = player.m_20183_().m_7918_(2, 0, 0);
                    level.m_7731_(position, content.blocks().get("ExtraUtilities:generator").m_49966_()
                            .m_61124_(ModernContentBridge.METADATA, 0), 3);
                    // Slot 0 receives the 3 items that stage 3 later looks for and clicks.
                    player.m_150109_().m_6836_(0, new ItemStack(Items.f_42413_, 3));
                    return true;
                });
                // stage advances at once; stage 2 then waits for the task to finish plus more than
                // 20 further ticks.
                stage = 2; frames = 0;
            } else if (stage == 2 && pending.isDone() && ++frames > 20) {
                // The client copy of the block entity must exist as a LegacyBlockEntity whose
                // logic is not suspended.
                if (!(mc.f_91073_.m_7702_(position) instanceof LegacyBlockEntity tile) || tile.logicSuspended())
                    throw new IllegalStateException("Client generator tick was paused");
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerPlayer player = mc.m_91092_().m_6846_().m_11314_().get(0);
                    ServerLevel level = player.m_284548_();
                    // The server simulates a main-hand use on the centre of the block, hitting the
                    // top face. It fails if the result's m_19077_ is false or the player's
                    // f_36096_ is not a LegacyDeviceMenu.
                    if (!level.m_8055_(position).m_60664_(level, player, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.m_82512_(position), Direction.UP, position, false)).m_19077_()
                            || !(player.f_36096_ instanceof LegacyDeviceMenu))
                        throw new IllegalStateException("Generator did not open original menu");
                    return true;
                });
                stage = 3; frames = 0;
            } else if (stage == 3 && pending.isDone() && mc.f_91080_ instanceof LegacyDeviceScreen screen && ++frames > 15) {
                Object container = screen.originalGui().getClass().getField("field_147002_h").get(screen.originalGui());
                // Before fuel is added, the widget must report a positive curMax and a curEnergy
                // of exactly 0.
                if (widget(container, "curMax") <= 0 || widget(container, "curEnergy") != 0)
                    throw new IllegalStateException("Initial generator widget description was lost");
                proof.put("initialWidgetSync", true);
                // The first menu slot holding the item is clicked with PICKUP and button 0;
                // orElseThrow fails the run if no slot holds it.
                Slot slot = screen.m_6262_().f_38839_.stream()
                        .filter(value -> value.m_7993_().m_150930_(Items.f_42413_)).findFirst().orElseThrow();
                mc.f_91072_.m_171799_(screen.m_6262_().f_38840_,
                        slot.f_40219_, 0, ClickType.PICKUP, mc.f_91074_);
                stage = 4; frames = 0;
            } else if (stage == 4 && ++frames > 8) {
                // After more than 8 ticks, the carried stack must be the item. It is then placed
                // with a PICKUP click on menu slot index 0.
                if (!mc.f_91074_.f_36096_.m_142621_().m_150930_(Items.f_42413_))
                    throw new IllegalStateException("Original inventory pickup failed");
                mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, 0, 0,
                        ClickType.PICKUP, mc.f_91074_);
                stage = 5; frames = 0;
            } else if (stage == 5 && ++frames > 45) {
                if (!(mc.f_91080_ instanceof LegacyDeviceScreen screen)) throw new IllegalStateException("Generator menu closed unexpectedly");
                Object container = screen.originalGui().getClass().getField("field_147002_h").get(screen.originalGui());
                int energy = widget(container, "curEnergy");
                if (energy <= 0) throw new IllegalStateException("Live generated energy did not reach GUI");
                proof.put("clientEnergy", energy);
                proof.put("fuelSlotClicks", true); proof.put("liveWidgetSync", true);
                if (((LegacyBlockEntity) mc.f_91073_.m_7702_(position)).logicSuspended())
                    throw new IllegalStateException("Client generator logic was paused");
                IEnergyStorage clientEnergy = mc.f_91073_.m_7702_(position)
                        .getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(IllegalStateException::new);
                int before = clientEnergy.getEnergyStored();
                // Extracting 1 and receiving 1 must both return 0 and leave the stored amount
                // unchanged. For example, a stored value of 500 must still read 500 afterwards.
                if (clientEnergy.extractEnergy(1, false) != 0 || clientEnergy.receiveEnergy(1, false) != 0
                        || clientEnergy.getEnergyStored() != before)
                    throw new IllegalStateException("Client mutated authoritative RF energy");
                proof.put("clientEnergyReadOnly", true);
                // Server-side checks run on the server thread and write into proof. Stage 6 reads
                // the result only after the task is done.
                pending = mc.m_91092_().m_18691_(() -> {
                    LegacyBlockEntity tile = (LegacyBlockEntity) mc.m_91092_().m_129783_().m_7702_(position);
                    if (tile.logicSuspended() || tile.successfulTicks() == 0)
                        throw new IllegalStateException("Server generator logic was paused");
                    proof.put("serverTicks", tile.successfulTicks());
                    try {
                        // Any failure in verify is wrapped so that the message names the energy
                        // bridge.
                        proof.put("energyBridge", EnergyHostAcceptance.verify(content,
                                mc.m_91092_().m_129783_(), position));
                    } catch (Exception failure) { throw new IllegalStateException("Energy bridge acceptance failed", failure); }
                    return true;
                });
                stage = 6;
            } else if (stage == 6 && pending.isDone()) {
                // join rethrows any failure from the stage-5 server task before the unload steps
                // run.
                pending.join(); proof.put("clientAndServerTicks", true);
                // These calls unload the world; stage 7 then waits more than 8 ticks before
                // inspecting the legacy client.
                mc.f_91074_.m_6915_(); mc.f_91073_.m_7462_(); mc.m_91399_(); stage = 7; frames = 0;
            } else if (stage == 7 && ++frames > 8) {
                // Reaches the legacy client through the services class loader and reflection. It
                // reads a map through two private fields; the run fails if that map still holds
                // entries.
                ClassLoader loader = content.services().loader();
                Class<?> oldMc = loader.loadClass("net.minecraft.client.Minecraft");
                Object old = oldMc.getMethod("func_71410_x").invoke(null);
                Object handler = oldMc.getMethod("func_147118_V").invoke(old);
                Field soundsField = handler.getClass().getDeclaredField("field_147694_f");
                soundsField.setAccessible(true);
                Object manager = soundsField.get(handler);
                Field mapField = manager.getClass().getDeclaredField("field_148629_h");
                mapField.setAccessible(true);
                if (!((Map<?, ?>) mapField.get(manager)).isEmpty())
                    throw new IllegalStateException("Generator sounds survived world unload");
                proof.put("soundCleanupOnUnload", true); proof.put("status", "PASS"); finish(mc, null);
            }
        } catch (Throwable failure) { finish(mc, failure); }
    }

    /**
     * Scans the container's public widgets list for the first element whose class name ends in
     * ".WidgetEnergy" and reads the named private int field from it. If no such widget exists, it
     * throws.
     */
    private int widget(Object container, String name) throws Exception {
        for (Object widget : (List<?>) container.getClass().getField("widgets").get(container)) {
            if (widget.getClass().getName().endsWith(".WidgetEnergy")) {
                Field field = widget.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.getInt(widget);
            }
        }
        throw new IllegalStateException("Missing original generator energy widget");
    }

    /**
     * On failure, FAIL, the current stage and the failure text are added to whatever proof already
     * holds.
     */
    private void finish(Minecraft mc, Throwable failure) {
        if (failure != null) {
            proof.put("status", "FAIL"); proof.put("stage", stage); proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL_GENERATOR_SMOKE_FAIL", failure);
        }
        // stage is set to 99 before the file is written, so no later tick re-enters the stage
        // logic even if writing fails.
        stage = 99;
        try {
            Path output = mc.f_91069_.toPath().resolve("logs/mfcl/generator-smoke.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception error) { throw new IllegalStateException(error); }
        LogUtils.getLogger().info("MFCL_GENERATOR_SMOKE_RESULT {}", proof);
        // The world is still loaded only when the run ended before stage 6, so it is unloaded here
        // first.
        if (mc.f_91073_ != null) { mc.f_91073_.m_7462_(); mc.m_91399_(); }
        mc.m_91395_();
    }
}
