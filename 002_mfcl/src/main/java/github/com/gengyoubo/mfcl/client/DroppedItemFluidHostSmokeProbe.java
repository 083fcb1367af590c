/*
 * Checks, in a freshly created world, that a dropped bath salt item turns a water source into pure
 * fluid once it expires at 200 ticks. The client tick moves through stages: it waits for the title
 * screen, creates a world, waits for the player, then runs setup on the server thread. Setup
 * builds four enclosed wells and drops items into them, then sets running so the server tick can
 * watch the main salt age. When the server tick clears running, the client tick calls finish,
 * which writes the proof map as JSON and closes the game.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Verifies the original bath salt dropped-item fluid transform with real water blocks. */
final class DroppedItemFluidHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Both the server thread (setup, serverTick) and the client thread (finish) write to this map,
     * so it is synchronized; LinkedHashMap keeps insertion order in the JSON output.
     */
    private final Map<String, Object> proof = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The deadline is fixed when the probe is built at install time, and it covers world creation
     * as well as the run.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
    private CompletableFuture<?> pending;
    /**
     * Setup on the server thread sets this to true and serverTick sets it back to false; the
     * client reads it in stage 2 to decide when to finish.
     */
    private volatile boolean running;
    private volatile boolean done;
    /**
     * serverTick sets this just before it clears running, so the client reads it only after seeing
     * running false.
     */
    private Throwable serverFailure;
    /**
     * 0 waits for the title screen, 1 waits for the player in the world, and 2 waits for the
     * server-side run to end.
     */
    private int stage;
    private ItemEntity salt;
    private ItemEntity drySalt;
    private ItemEntity stick;
    private ItemEntity stackedSalt;

    /**
     * Four wells at height 200 sit 4, 8 and 12 steps from the source through the same call, so
     * their six-block shells never overlap.
     */
    private final BlockPos source = new BlockPos(0, 200, 0);
    private final BlockPos dry = source.m_122030_(4);
    private final BlockPos control = source.m_122030_(8);
    private final BlockPos stacked = source.m_122030_(12);

    private DroppedItemFluidHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Neither listener is ever removed; once done is set, both return at once on every later tick.
     */
    static void install(ModernContentBridge content) {
        DroppedItemFluidHostSmokeProbe probe = new DroppedItemFluidHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener(probe::clientTick);
        MinecraftForge.EVENT_BUS.addListener(probe::serverTick);
    }

    private void clientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase does work, and done stops all further steps after finish.
        if (event.phase != TickEvent.Phase.END || done) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            // The timeout is thrown into the catch below, so it ends the run with a FAIL result
            // like any other error.
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Dropped-item fluid acceptance timed out");
            }
            // join rethrows any exception from setup, which reaches the catch and calls finish
            // with that failure.
            if (pending != null) {
                if (!pending.isDone()) {
                    return;
                }
                pending.join();
                pending = null;
            }
            if (stage == 0) {
                // Stage 0 waits until the title screen is showing and m_91265_() returns null.
                if (!(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) {
                    return;
                }
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                // The world name carries the current time so repeated runs create separate saves;
                // it uses survival, peaceful difficulty and seed 42.
                mc.m_231466_().m_233157_(
                        "mfcl-dropped-items-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL dropped-item fluids", GameType.SURVIVAL,
                                false, Difficulty.PEACEFUL, true, new GameRules(),
                                WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_()
                );
                stage = 1;
                return;
            }
            // In stage 2, finish runs once the server has cleared running; a null serverFailure
            // produces PASS.
            if (stage != 1) {
                if (stage == 2 && !running) {
                    finish(mc, serverFailure);
                }
                return;
            }
            // Stage 1 waits until the player exists and no screen is open.
            if (mc.f_91074_ == null || mc.f_91080_ != null) {
                return;
            }
            // setup touches the ServerLevel, so it is queued on the server; stage becomes 2 at
            // once, but the next ticks first wait for pending to complete.
            pending = mc.m_91092_().m_18707_(
                    () -> setup(mc.m_91092_().m_129783_())
            );
            stage = 2;
        } catch (Throwable failure) {
            finish(mc, failure);
        }
    }

    private void setup(ServerLevel level) {
        // Takes the first player in the list, which is the single local player in this world.
        ServerPlayer player = level.m_7654_().m_6846_().m_11314_().get(0);
        level.m_46597_(source.m_122020_(4).m_7495_(), Blocks.f_50069_.m_49966_());
        player.f_8906_.m_9774_(0.5D, 200.0D, 4.5D, 0.0F, 0.0F);
        // Only the dry well holds no water; the source, control and stacked wells all hold the
        // same water block.
        well(level, source, true);
        well(level, dry, false);
        well(level, control, true);
        well(level, stacked, true);

        // The same bath salt is dropped as counts 1 and 3 to check that the stack count does not
        // change expiration.
        salt = drop(level, source, content.stack(
                "Thaumcraft:ItemBathSalts", 0, 1, ""));
        drySalt = drop(level, dry, content.stack(
                "Thaumcraft:ItemBathSalts", 0, 1, ""));
        stick = drop(level, control, new ItemStack(Items.f_42398_));
        stackedSalt = drop(level, stacked, content.stack(
                "Thaumcraft:ItemBathSalts", 0, 3, ""));
        // Bath salts must report a lifespan of 200 and the stick the default 6000, which shows the
        // lifespan comes from the imported item.
        proof.put("bathSaltLifespan", salt.lifespan);
        require(salt.lifespan == 200
                        && drySalt.lifespan == 200
                        && stackedSalt.lifespan == 200,
                "Original bath salt lifespan was not imported");
        require(stick.lifespan == 6000, "Vanilla drop lifetime changed");

        BlockPos flowing = source.m_122025_(4);
        well(level, flowing, true);
        // This cell is set to the water block with a level property of 1, so it is not a source.
        level.m_7731_(flowing, Blocks.f_49990_.m_49966_()
                .m_61124_(LiquidBlock.f_54688_, 1), 2);
        ItemEntity flowSalt = drop(level, flowing, content.stack(
                "Thaumcraft:ItemBathSalts", 0, 1, ""));
        // Age is set to 199 through a save and load round trip, so one tick brings it to 200; the
        // salt must be gone and the cell must still be the water block.
        CompoundTag data = flowSalt.m_20240_(new CompoundTag());
        data.m_128376_("Age", (short) 199);
        flowSalt.m_20258_(data);
        flowSalt.m_8119_();
        require(flowSalt.m_213877_()
                        && level.m_8055_(flowing).m_60713_(Blocks.f_49990_),
                "Flowing water incorrectly converted or salt failed to expire");
        proof.put("flowingWaterRejected", true);
        // This hands control to serverTick, which does nothing until this flag is true.
        running = true;
    }

    private void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !running || done) {
            return;
        }
        try {
            ServerLevel level = event.getServer().m_129783_();
            // While the main salt exists, each tick requires age below 200 and the source still
            // water; an age of 180 or more records aging. If the salt vanished before age 180, the
            // check below fails.
            if (!salt.m_213877_()) {
                require(salt.m_32059_() < 200
                                && level.m_8055_(source).m_60713_(Blocks.f_49990_),
                        "Salt converted early or failed to expire at 200 ticks");
                if (salt.m_32059_() >= 180) {
                    proof.put("noConversionBeforeExpiration", true);
                }
                return;
            }
            require(Boolean.TRUE.equals(proof.get("noConversionBeforeExpiration")),
                    "Natural item aging was not observed");
            require(level.m_8055_(source).m_60713_(
                            content.blocks().get("Thaumcraft:blockFluidPure")
                    ),
                    "Expired salt did not convert the water source");
            // The dry salt must expire and leave its cell passing m_60795_(), the same check an
            // empty well passes.
            require(drySalt.m_213877_() && level.m_8055_(dry).m_60795_(),
                    "Dry salt did not expire normally");
            // The stick must still exist with count 1, and its well must still hold water.
            require(!stick.m_213877_() && stick.m_32055_().m_41613_() == 1
                            && level.m_8055_(control).m_60713_(Blocks.f_49990_),
                    "Ordinary item converted water or disappeared");
            require(stackedSalt.m_213877_() && level.m_8055_(stacked)
                            .m_60713_(content.blocks()
                                    .get("Thaumcraft:blockFluidPure")),
                    "Stacked salts diverged from original expiration behavior");
            proof.put("sourceWaterConvertedAt200Ticks", true);
            proof.put("drySaltExpiresWithoutConversion", true);
            proof.put("ordinaryItemUnaffected", true);
            proof.put("stackedSaltsMatchOriginalBehavior", true);
            // Clearing running lets the client tick call finish with no failure.
            running = false;
        } catch (Throwable failure) {
            // The failure is stored for the client to report instead of being thrown on the server
            // thread.
            serverFailure = failure;
            running = false;
        }
    }

    /**
     * Surrounds the cell with the same block on all six sides, then fills it with water or air, so
     * water cannot spread and the item stays inside.
     */
    private static void well(ServerLevel level, BlockPos pos, boolean water) {
        for (Direction side : Direction.values()) {
            level.m_46597_(pos.m_121945_(side), Blocks.f_50069_.m_49966_());
        }
        level.m_46597_(pos, water ? Blocks.f_49990_.m_49966_()
                : Blocks.f_50016_.m_49966_());
    }

    /**
     * The item is placed at the horizontal centre, 0.25 above the cell's base, with zero velocity,
     * and is then passed to m_20242_(true) and m_32062_() before it is added to the level.
     */
    private static ItemEntity drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        ItemEntity drop = new ItemEntity(level, pos.m_123341_() + 0.5D,
                pos.m_123342_() + 0.25D, pos.m_123343_() + 0.5D, stack);
        drop.m_20334_(0.0D, 0.0D, 0.0D);
        drop.m_20242_(true);
        drop.m_32062_();
        level.m_7967_(drop);
        return drop;
    }

    /**
     * The message becomes the failure text stored in the proof map.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    private void finish(Minecraft mc, Throwable failure) {
        // Setting done first stops both tick handlers before any more checks run.
        done = true;
        proof.put("status", failure == null ? "PASS" : "FAIL");
        if (failure != null) {
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error(
                    "MFCL dropped-item fluid acceptance failed", failure
            );
        }
        try {
            Path output = mc.f_91069_.toPath()
                    .resolve("logs/mfcl/dropped-item-fluid-smoke.json");
            Files.createDirectories(output.getParent());
            String json;
            // The map is locked while Gson iterates it, because a synchronized map does not lock
            // iteration on its own.
            synchronized (proof) {
                json = new GsonBuilder().setPrettyPrinting().create().toJson(proof);
            }
            Files.writeString(output, json);
        } catch (Exception error) {
            // Errors from creating the directory or writing the file are rethrown unchecked.
            throw new IllegalStateException(error);
        }
        LogUtils.getLogger().info("MFCL_DROPPED_ITEM_FLUID_RESULT {}", proof);
        // The level cleanup calls run only when a client level is loaded; m_91395_() runs in every
        // case.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
