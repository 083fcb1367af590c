/*
 * Runs an automated acceptance check that spans client and server ticks. clientTick advances a
 * stage counter: it checks item models, creates a world, hands setup to the server thread, waits
 * while serverTick watches the world, renders a fluid scene and saves a screenshot, then calls
 * finish to write a JSON proof and stop the client. setup runs the bucket, collision and tank
 * checks at once, then places wells, dropped items and fluid samples. serverTick then checks those
 * each tick until the first salt entity is removed. The two threads share the volatile running and
 * done flags, serverFailure and the synchronized proof map. Any failed require ends the run with
 * status FAIL.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.ForgeRenderTypes;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;

import org.lwjgl.glfw.GLFW;

/**
 * Acceptance probe that creates a test world, checks imported fluids, buckets and dropped bath salts,
 * then writes the results to logs/mfcl and stops the client.
 */
final class DroppedItemFluidHostSmokeProbe {
    /**
     * Supplies every modded block, item, stack, fluid, potion and render capture used below; the
     * probe never builds these itself.
     */
    private final ModernContentBridge content;
    /**
     * Written from the server thread by setup and serverTick and read on the client thread by
     * finish, so it is a synchronized map. Insertion order is kept so the JSON lists results in
     * check order.
     */
    private final Map<String, Object> proof = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Fixed when the probe is constructed in install, so the five minutes count from installation,
     * not from world creation.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
    /**
     * Future of the server-side setup call. clientTick polls isDone without blocking and joins
     * only once it is finished, so an exceptional completion is rethrown into clientTick's catch
     * and recorded as FAIL.
     */
    private CompletableFuture<?> pending;
    /**
     * running becomes true as the last step of setup and false when serverTick finishes or fails;
     * clientTick holds at stage 2 until then. done is set first in finish and turns both handlers
     * into no-ops.
     */
    private volatile boolean running, done;
    /**
     * Holds the server-side failure; clientTick reads it only after running has turned false.
     */
    private Throwable serverFailure;
    private int stage;
    /**
     * Counts client ticks spent in stage 3; the screenshot is taken on the 51st tick, when
     * ++visualFrames first exceeds 50.
     */
    private int visualFrames;
    /**
     * Set by the screenshot callback; stage 4 calls finish only after it is true.
     */
    private volatile boolean screenshotSaved;
    /**
     * salt sits in a water well, drySalt in an air well, stick is the vanilla control, and
     * stackedSalt is a stack of three salts in water.
     */
    private ItemEntity salt, drySalt, stick, stackedSalt;
    /**
     * Open samples at z=12 and their flags; a flag turns true once the same block appears next to
     * the sample, above it for gas and below it for the others. Flags never reset.
     */
    private final Map<String, BlockPos> naturalFluids = new LinkedHashMap<>();
    private final Map<String, Boolean> verticalFlow = new LinkedHashMap<>();
    /**
     * Samples enclosed in stone; their flags are only meaningful after openedSeals, when one stone
     * neighbour has been removed.
     */
    private final Map<String, BlockPos> sealedFluids = new LinkedHashMap<>();
    private final Map<String, Boolean> unsealedFlow = new LinkedHashMap<>();
    /**
     * Makes the seal opening in serverTick happen exactly once.
     */
    private boolean openedSeals;
    private final BlockPos source = new BlockPos(0, 200, 0);
    /**
     * Each well position is derived from source through m_122030_ with distinct arguments, so the
     * four wells and their items stay apart.
     */
    private final BlockPos dry = source.m_122030_(4);
    private final BlockPos control = source.m_122030_(8);
    private final BlockPos stacked = source.m_122030_(12);

    private DroppedItemFluidHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Both handlers are bound to the same instance, so they share all fields. Nothing unregisters
     * them; once done is true they return at once.
     */
    static void install(ModernContentBridge content) {
        var probe = new DroppedItemFluidHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener(probe::clientTick);
        MinecraftForge.EVENT_BUS.addListener(probe::serverTick);
    }

    // Stages: 0 create world, 1 run server setup, 2 wait for server checks, 3 render visual, 4 wait for screenshot.
    private void clientTick(TickEvent.ClientTickEvent event) {
        // Acts only in the END phase, so each client tick advances at most one stage.
        if (event.phase != TickEvent.Phase.END || done) return;
        var mc = Minecraft.m_91087_();
        try {
            // Throwing here sends a timeout through the catch below, so a stalled stage still
            // produces a FAIL report.
            if (System.nanoTime() > deadline) throw new IllegalStateException("Dropped-item fluid acceptance timed out");
            // While the setup future is running, nothing else happens on the client; join surfaces
            // any server exception here.
            if (pending != null) { if (!pending.isDone()) return; pending.join(); pending = null; }
            if (stage == 0) {
                // The world is created only from the title screen and when m_91265_() is null;
                // until then, stage 0 repeats each tick.
                if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.TitleScreen && mc.m_91265_() == null) {
                    // Runs before any world exists, so a bad flux model fails the run without
                    // creating a save.
                    verifyFluxItemModels(mc);
                    GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                    mc.f_91066_.f_92126_ = false;
                    mc.f_91066_.m_231984_().m_231514_(2);
                    // The current time in the save name gives each run its own world; the fixed
                    // seed 42 keeps terrain repeatable.
                    mc.m_231466_().m_233157_("mfcl-dropped-items-" + System.currentTimeMillis(), new LevelSettings("MFCL dropped-item fluids",
                            GameType.SURVIVAL, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_),
                            new WorldOptions(42L, false, false),
                            access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                    stage++;
                }
                return;
            }
            if (stage == 1) {
                // Waits for a client player and no open screen before queueing setup on the server
                // with its level.
                if (mc.f_91074_ != null && mc.f_91080_ == null) {
                    pending = mc.m_91092_().m_18707_(() -> setup(mc.m_91092_().m_129783_()));
                    stage++;
                }
                return;
            }
            // Handles stages 3 and 4, and stage 2 while the server checks run; execution only
            // falls through at stage 2 after running has turned false.
            if (stage != 2 || running) {
                if (stage == 3 && ++visualFrames > 50) {
                    Screenshot.m_92295_(mc.f_91069_, "mfcl-fluid-visual.png", mc.m_91385_(), message -> screenshotSaved = true);
                    stage = 4;
                } else if (stage == 4 && screenshotSaved) {
                    // Restores the option that prepareVisual set to true before shutting down.
                    mc.f_91066_.f_92062_ = false;
                    finish(mc, null);
                }
                return;
            }
            // A server-side failure skips the visual stage entirely and reports FAIL.
            if (serverFailure != null) { finish(mc, serverFailure); return; }
            prepareVisual(mc);
            stage = 3;
        } catch (Throwable failure) {
            finish(mc, failure);
        }
    }

    private void verifyFluxItemModels(Minecraft mc) throws Exception {
        // Each of the two item keys must render with the sprite that the pack maps for its texture
        // name and with the layered translucent render type.
        var expectedIcons = Map.of("Thaumcraft:blockFluxGas", "thaumcraft:fluxgas", "Thaumcraft:blockFluxGoo", "thaumcraft:fluxgoo");
        Set<ResourceLocation> sprites = new HashSet<>();
        for (var entry : expectedIcons.entrySet()) {
            var stack = content.stack(entry.getKey(), 0, 1, "");
            var model = mc.m_91291_().m_174264_(stack, null, null, 0);
            var sprite = model.m_6160_().m_245424_().m_246162_();
            require(sprite.equals(ResourceLocation.parse(content.pack().worldTexture(entry.getValue()))),
                    "Unexpected flux item sprite for " + entry.getKey() + ": " + sprite);
            require(model.getRenderTypes(stack, true).contains(ForgeRenderTypes.ITEM_LAYERED_TRANSLUCENT.get()),
                    "Flux item model does not blend sprite alpha: " + entry.getKey());
            sprites.add(sprite);
        }
        // Collecting sprites in a set gives size 2 only when gas and goo use different sprites; a
        // shared sprite gives 1.
        require(sprites.size() == expectedIcons.size(), "Flux gas and goo share an item sprite");
        proof.put("fluxItemSpritesBlendAlpha", true);
    }

    private void prepareVisual(Minecraft mc) throws Exception {
        // Builds a client-only scene: a 5x5 floor of Blocks.f_50440_ one below centre and a 3x3
        // pool of pure fluid.
        var center = new BlockPos(0, 208, 3);
        var fluid = content.blocks().get("Thaumcraft:blockFluidPure");
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
            mc.f_91073_.m_7731_(center.m_7918_(x, -1, z), Blocks.f_50440_.m_49966_(), 2);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            // Metadata grows with distance from centre: the centre is 0, edge cells (|x|+|z|=1)
            // get 1+2=3, and corners (2) get 1+4=5. The cap of 7 is never reached in this 3x3
            // grid.
            int meta = x == 0 && z == 0 ? 0 : Math.min(7, 1 + (Math.abs(x) + Math.abs(z)) * 2);
            mc.f_91073_.m_7731_(center.m_7918_(x, 0, z), fluid.m_49966_().m_61124_(ModernContentBridge.METADATA, meta), 2);
        }
        // One extra cell at metadata 8 above the pool, plus a Blocks.f_50034_ block beside it,
        // completes the scene.
        mc.f_91073_.m_7731_(center.m_7918_(-1, 1, 0), fluid.m_49966_().m_61124_(ModernContentBridge.METADATA, 8), 2);
        mc.f_91073_.m_7731_(center.m_7918_(2, 0, 0), Blocks.f_50034_.m_49966_(), 2);
        // The server player is moved on the server thread, and join blocks the client until that
        // is done, so both sides agree before rendering.
        mc.m_91092_().m_18691_(() -> {
            var serverPlayer = mc.m_91092_().m_6846_().m_11314_().get(0);
            serverPlayer.m_20242_(true);
            serverPlayer.f_8906_.m_9774_(3.5, 210.0, 7.5, 143.13f, 31.55f);
            return true;
        }).join();
        // The client player gets the same position and angles; f_19859_ and f_19860_ receive the
        // same values so no rotation from an older value is shown.
        mc.f_91074_.m_20242_(true);
        mc.f_91074_.m_6034_(3.5, 210.0, 7.5);
        mc.f_91074_.m_146922_(143.13f);
        mc.f_91074_.m_146926_(31.55f);
        mc.f_91074_.f_19859_ = 143.13f;
        mc.f_91074_.f_19860_ = 31.55f;
        mc.f_91066_.f_92062_ = true;
        visualFrames = 0;
        var meshes = new ArrayList<Object>();
        // Metadata is read back from the world rather than recomputed, so the mesh dump records
        // what was actually placed.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            var position = center.m_7918_(x, 0, z);
            var state = mc.f_91073_.m_8055_(position);
            int meta = state.m_61143_(ModernContentBridge.METADATA);
            var geometry = content.blockRendering().capture("Thaumcraft:blockFluidPure", meta,
                    content.renderView(mc.f_91073_, position));
            meshes.add(java.util.Map.of("x", x, "z", z, "meta", meta, "layers", geometry));
        }
        // The mesh JSON holds one entry per cell, nine in all, with the captured layers for that
        // metadata.
        var meshFile = mc.f_91069_.toPath().resolve("logs/mfcl/fluid-visual-mesh.json");
        Files.createDirectories(meshFile.getParent());
        Files.writeString(meshFile, new com.google.gson.GsonBuilder().create().toJson(meshes));
        proof.put("visualMeshCells", meshes.size());
    }

    private void setup(ServerLevel level) {
        // Uses the first player in the list, which the single-player run provides.
        var player = level.m_7654_().m_6846_().m_11314_().get(0);
        level.m_46597_(source.m_122020_(4).m_7495_(), Blocks.f_50069_.m_49966_());
        player.f_8906_.m_9774_(0.5, 200.0, 4.5, 0f, 0f);
        try {
            // Any checked exception from these three checks becomes an unchecked one so the server
            // future fails and clientTick reports it.
            verifyBuckets(level, player);
            verifyFluidCollisions(level);
            verifyNativeTank(level);
        } catch (Exception failure) {
            throw new IllegalStateException("Bucket acceptance failed", failure);
        }
        // The player is teleported back to the same spot because verifyBuckets moved and turned
        // them.
        player.f_8906_.m_9774_(0.5, 200.0, 4.5, 0f, 0f);
        well(level, source, true);
        well(level, dry, false);
        well(level, control, true);
        well(level, stacked, true);
        // Entities are kept in fields so serverTick can read their age and removal state each
        // tick.
        salt = drop(level, source, content.stack("Thaumcraft:ItemBathSalts", 0, 1, ""));
        drySalt = drop(level, dry, content.stack("Thaumcraft:ItemBathSalts", 0, 1, ""));
        stick = drop(level, control, new ItemStack(Items.f_42398_));
        stackedSalt = drop(level, stacked, content.stack("Thaumcraft:ItemBathSalts", 0, 3, ""));
        // Index order matters below: i selects metadata, liquid checks and x position (0, 8, 16,
        // 24), with sealed copies at -4, -12, -20, -28.
        String[] keys = {"Thaumcraft:blockFluidPure", "Thaumcraft:blockFluidDeath", "Thaumcraft:blockFluxGoo", "Thaumcraft:blockFluxGas"};
        for (int i = 0; i < keys.length; i++) {
            var block = content.blocks().get(keys[i]);
            require(block != null, "Missing fluid " + keys[i]);
            var pos = new BlockPos(i * 8, 200, 12);
            naturalFluids.put(keys[i], pos);
            verticalFlow.put(keys[i], false);
            // Initial metadata is 0 for pure, 3 for death and 7 for goo and gas.
            BlockState initial = block.m_49966_().m_61124_(ModernContentBridge.METADATA, i == 0 ? 0 : i == 1 ? 3 : 7);
            FluidState nativeFluid = initial.m_60819_();
            // Only pure and death are liquids. Their source state must report amount 8, and a
            // thinner state must be non-source with amount below 8 and the same fluid. Pure's thin
            // metadata is 7 and death's is 0, so the two do not map metadata to level the same
            // way.
            if (i < 2) {
                require(!nativeFluid.m_76178_() && nativeFluid.m_76170_() && nativeFluid.m_76186_() == 8,
                        "Missing native source fluid state for " + keys[i]);
                FluidState thin = block.m_49966_().m_61124_(ModernContentBridge.METADATA, i == 0 ? 7 : 0).m_60819_();
                require(!thin.m_76178_() && !thin.m_76170_() && thin.m_76186_() < 8
                        && thin.m_76152_() == nativeFluid.m_76152_(),
                        "Incorrect native partial fluid state for " + keys[i]);
                require(nativeFluid.getFluidType() != ForgeMod.WATER_TYPE.get(),
                        "Original fluid used vanilla water identity: " + keys[i]);
            } else require(nativeFluid.m_76178_(), "Non-liquid goo and gas should not apply water movement physics");
            level.m_46597_(pos, initial);
            var sealed = new BlockPos(-4 - i * 8, 200, 12);
            sealedFluids.put(keys[i], sealed);
            unsealedFlow.put(keys[i], false);
            // The air well is fully walled in stone before the sample is placed, so the sample
            // cannot spread until serverTick removes one wall.
            well(level, sealed, false);
            level.m_46597_(sealed, block.m_49966_().m_61124_(ModernContentBridge.METADATA,
                    i == 0 ? 0 : i == 1 ? 3 : 7));
        }
        proof.put("nativeFluidStateSourceAndPartialLevels", true);
        proof.put("bathSaltLifespan", salt.lifespan);
        // Every bath salt must get lifespan 200, while the stick keeps 6000 as a control.
        require(salt.lifespan == 200 && drySalt.lifespan == 200 && stackedSalt.lifespan == 200,
                "Original bath salt lifespan was not imported");
        require(stick.lifespan == 6000, "Vanilla drop lifetime changed");
        var flowing = source.m_122025_(4);
        well(level, flowing, true);
        // Sets up a water block whose f_54688_ property is 1 instead of the default state.
        level.m_7731_(flowing, Blocks.f_49990_.m_49966_().m_61124_(net.minecraft.world.level.block.LiquidBlock.f_54688_, 1), 2);
        var flowSalt = drop(level, flowing, content.stack("Thaumcraft:ItemBathSalts", 0, 1, ""));
        // The entity's Age is written as 199 through a save and load, so the single tick call that
        // follows takes it to 200.
        var data = flowSalt.m_20240_(new net.minecraft.nbt.CompoundTag());
        data.m_128376_("Age", (short) 199);
        flowSalt.m_20258_(data);
        flowSalt.m_8119_();
        // After that tick the salt must be removed while the block is still Blocks.f_49990_, so
        // this water state is not converted.
        require(flowSalt.m_213877_() && level.m_8055_(flowing).m_60713_(Blocks.f_49990_),
                "Flowing water incorrectly converted or salt failed to expire");
        proof.put("flowingWaterRejected", true);
        // Set last so serverTick starts only after every fixture and entity exists.
        running = true;
    }

    private void verifyBuckets(ServerLevel level, ServerPlayer player) throws Exception {
        // Every step places at pos or at pos.m_122019_(), with the player at (4.5, 205, 4.5)
        // looking at (4.5, 206.5, 2.5).
        var pos = new BlockPos(4, 206, 2);
        player.f_8906_.m_9774_(4.5, 205.0, 4.5, 180f, 0f);
        player.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                new net.minecraft.world.phys.Vec3(4.5, 206.5, 2.5));
        String[] fluids = {"Thaumcraft:blockFluidPure", "Thaumcraft:blockFluidDeath"};
        String[] buckets = {"Thaumcraft:ItemBucketPure", "Thaumcraft:ItemBucketDeath"};
        // Source metadata is 0 for pure and 3 for death; non-source tests below use 1 and 2.
        int[] sourceMeta = {0, 3};
        var checks = new LinkedHashMap<String, Object>();
        // For each fluid there are five steps: survival pickup, creative pickup, survival
        // placement, creative placement and non-source pickup. The inventory is cleared before
        // each step so item counts start at zero.
        for (int i = 0; i < fluids.length; i++) {
            var block = content.blocks().get(fluids[i]);
            level.m_46597_(pos, block.m_49966_().m_61124_(ModernContentBridge.METADATA, sourceMeta[i]));
            player.m_150109_().m_6211_();
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
            var result = player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND);
            var old = content.gameplayStack(player.m_21205_());
            // In survival, pickup must clear the block and turn the held item into the matching
            // bucket key.
            require(result.m_19077_() && level.m_8055_(pos).m_60795_() && old != null && old.key().equals(buckets[i]),
                    "Survival bucket pickup failed for " + fluids[i] + ": " + result + " " + old);
            level.m_46597_(pos, block.m_49966_().m_61124_(ModernContentBridge.METADATA, sourceMeta[i]));
            player.m_143403_(GameType.CREATIVE);
            player.m_150109_().m_6211_();
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
            result = player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND);
            // In creative, the held empty bucket stays, and exactly one filled bucket must appear
            // in the inventory.
            require(result.m_19077_() && level.m_8055_(pos).m_60795_() && player.m_21205_().m_150930_(Items.f_42446_)
                    && player.m_150109_().m_18947_(content.items().get(buckets[i])) == 1,
                    "Creative bucket pickup failed for " + fluids[i]);
            player.m_143403_(GameType.SURVIVAL);
            player.m_150109_().m_6211_();
            // Stone at pos and air at the m_122019_ neighbour give the placement a fixed target.
            level.m_46597_(pos, Blocks.f_50069_.m_49966_());
            level.m_46597_(pos.m_122019_(), Blocks.f_50016_.m_49966_());
            player.m_21008_(InteractionHand.MAIN_HAND, content.stack(buckets[i], 0, 1, ""));
            result = player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND);
            // In survival, placement must put the fluid with its source metadata and leave an
            // empty bucket in hand.
            require(result.m_19077_() && level.m_8055_(pos.m_122019_()).m_60713_(block)
                    && level.m_8055_(pos.m_122019_()).m_61143_(ModernContentBridge.METADATA) == sourceMeta[i]
                    && player.m_21205_().m_150930_(Items.f_42446_),
                    "Survival filled bucket failed for " + fluids[i] + ": " + result + " " + player.m_21205_());
            level.m_46597_(pos.m_122019_(), Blocks.f_50016_.m_49966_());
            player.m_143403_(GameType.CREATIVE);
            player.m_150109_().m_6211_();
            player.m_21008_(InteractionHand.MAIN_HAND, content.stack(buckets[i], 0, 1, ""));
            result = player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND);
            // In creative, placement must leave the filled bucket in hand.
            require(result.m_19077_() && level.m_8055_(pos.m_122019_()).m_60713_(block)
                    && content.gameplayStack(player.m_21205_()).key().equals(buckets[i]),
                    "Creative filled bucket failed for " + fluids[i] + ": result=" + result + ", target="
                            + level.m_8055_(pos.m_122019_()) + ", held=" + player.m_21205_());
            level.m_46597_(pos.m_122019_(), Blocks.f_50016_.m_49966_());
            player.m_143403_(GameType.SURVIVAL);
            player.m_150109_().m_6211_();
            // Uses a non-source state; the use result is not required here, only that the block
            // remains and the bucket stays empty.
            level.m_46597_(pos, block.m_49966_().m_61124_(ModernContentBridge.METADATA, sourceMeta[i] == 0 ? 1 : 2));
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
            player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND);
            require(level.m_8055_(pos).m_60713_(block) && player.m_21205_().m_150930_(Items.f_42446_),
                    "Bucket collected non-source " + fluids[i] + ": state=" + level.m_8055_(pos)
                            + ", held=" + player.m_21205_());
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
            checks.put(fluids[i], "pickup, placement, survival, creative and non-source PASS");
        }
        proof.put("nativeEmptyBucketPickup", checks);
        player.m_150109_().m_6211_();
    }

    private void verifyFluidCollisions(ServerLevel level) {
        // A pig is spawned as a living test subject; the finally block always removes it and
        // clears the block.
        var pig = EntityType.f_20510_.m_20615_(level);
        require(pig != null, "Cannot create fluid collision fixture");
        var pos = new BlockPos(6, 205, 8);
        pig.m_7678_(6.5, 205.0, 8.5, 0f, 0f);
        pig.m_21557_(true);
        level.m_7967_(pig);
        try {
            var death = content.blocks().get("Thaumcraft:blockFluidDeath").m_49966_()
                    .m_61124_(ModernContentBridge.METADATA, 3);
            level.m_46597_(pos, death);
            // The predicate accepts every fluid, so the height is measured for the death fluid
            // placed at pos.
            pig.updateFluidHeightAndDoFluidPushing(state -> true);
            var type = death.m_60819_().getFluidType();
            require(pig.getFluidTypeHeight(type) > 0.0 && type.canSwim(pig),
                    "Living entity did not detect the native liquid type");
            proof.put("nativeEntityImmersionDetected", true);
            float before = pig.m_21223_();
            // Calls the block state's entity-collision hook directly, without waiting for
            // movement, and compares health before and after.
            death.m_60682_(level, pos, pig);
            require(pig.m_21223_() < before, "Death fluid caused no living-entity damage");

            var goo = content.blocks().get("Thaumcraft:blockFluxGoo").m_49966_()
                    .m_61124_(ModernContentBridge.METADATA, 3);
            level.m_46597_(pos, goo);
            // Starting x velocity of 1 lets the goo check prove a slowdown, because f_82479_ must
            // drop below 1.
            pig.m_20334_(1, 0, 1);
            goo.m_60682_(level, pos, pig);
            var exhaustion = content.potions().effect("thaumcraft:visexhaust");
            require(pig.m_20184_().f_82479_ < 1.0 && pig.m_21023_(exhaustion),
                    "Flux goo did not slow or exhaust the entity");
            pig.m_21219_();

            var gas = content.blocks().get("Thaumcraft:blockFluxGas").m_49966_()
                    .m_61124_(ModernContentBridge.METADATA, 7);
            boolean gasEffect = false;
            // The gas effect is random, so repeat the collision until one applies.
            for (int i = 0; i < 500 && !gasEffect; i++) {
                // The gas block is placed again on every attempt in case the previous collision
                // changed it.
                level.m_46597_(pos, gas);
                gas.m_60682_(level, pos, pig);
                // Exhaustion or MobEffects.f_19604_ each count as the gas effect.
                gasEffect = pig.m_21023_(exhaustion) || pig.m_21023_(MobEffects.f_19604_);
            }
            require(gasEffect, "Flux gas produced no original probabilistic effect in 500 collisions");
            proof.put("nativeFluidCollisionEffects", Map.of("deathDamage", true,
                    "gooSlowsAndExhausts", true, "gasEffect", true));
        } finally {
            pig.m_146870_();
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
    }

    private void verifyNativeTank(ServerLevel level) throws Exception {
        // Without the drum block this check records SKIP and returns; the run can still pass.
        if (!content.blocks().containsKey("ExtraUtilities:drum")) {
            proof.put("nativeTankCustomFluid", "SKIP: XU is not installed");
            return;
        }
        var fluid = content.legacyFluid("fluidpure");
        require(fluid != null, "Pure fluid has no native identity");
        var pos = new BlockPos(8, 205, 8);
        level.m_46597_(pos, content.modernBlock(new HostWorldAccess.Block("ExtraUtilities:drum", 0)));
        var tile = level.m_7702_(pos);
        require(tile != null, "Missing drum tile");
        var tank = tile.getCapability(ForgeCapabilities.FLUID_HANDLER).orElseThrow(
                () -> new IllegalStateException("Missing native fluid capability"));
        var filledBucket = content.stack("Thaumcraft:ItemBucketPure", 0, 1, "");
        var itemHandler = filledBucket.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).orElseThrow(
                () -> new IllegalStateException("Old filled bucket has no native fluid capability"));
        // The filled bucket's item handler must report exactly 1000 units of the pure fluid.
        require(itemHandler.getFluidInTank(0).getFluid() == fluid
                && itemHandler.getFluidInTank(0).getAmount() == 1000, "Old bucket did not expose original liquid");
        // A simulated drain must report the full 1000 and leave the container as the same filled
        // bucket item.
        var simulated = itemHandler.drain(1000, IFluidHandler.FluidAction.SIMULATE);
        require(simulated.getFluid() == fluid && simulated.getAmount() == 1000
                && itemHandler.getContainer().m_41720_() == filledBucket.m_41720_(),
                "Old bucket simulation changed its contents");
        var stack = new FluidStack(fluid, 1000);
        require(fluid.m_6859_() == filledBucket.m_41720_(), "Native fluid does not identify its original bucket");
        // A simulated fill must accept 1000 yet leave the tank empty. Only then do the real fill
        // and drain check a round trip.
        require(tank.fill(stack, IFluidHandler.FluidAction.SIMULATE) == 1000 && tank.getFluidInTank(0).isEmpty(),
                "Fluid simulation modified the tank");
        require(tank.fill(stack, IFluidHandler.FluidAction.EXECUTE) == 1000, "Cannot fill old drum with native TC4 fluid");
        var stored = tank.getFluidInTank(0);
        require(stored.getAmount() == 1000 && stored.getFluid() == fluid, "Native tank view lost the fluid identity");
        var drained = tank.drain(1000, IFluidHandler.FluidAction.EXECUTE);
        require(drained.getAmount() == 1000 && drained.getFluid() == fluid && tank.getFluidInTank(0).isEmpty(),
                "Native custom-fluid transfer did not round trip");

        // Filling from an empty tank must fail; after a refill, filling must produce the filled
        // bucket item and empty the tank.
        var filled = FluidUtil.tryFillContainer(new ItemStack(Items.f_42446_), tank, 1000, null, true);
        require(!filled.isSuccess(), "Empty tank filled a bucket");
        require(tank.fill(stack, IFluidHandler.FluidAction.EXECUTE) == 1000, "Cannot refill old drum");
        filled = FluidUtil.tryFillContainer(new ItemStack(Items.f_42446_), tank, 1000, null, true);
        require(filled.isSuccess() && filled.getResult().m_41720_() == filledBucket.m_41720_()
                && tank.getFluidInTank(0).isEmpty(), "Native empty bucket could not fill from old drum");
        // Emptying that bucket back must restore 1000 units of the same fluid and return an empty
        // bucket.
        var emptied = FluidUtil.tryEmptyContainer(filled.getResult(), tank, 1000, null, true);
        require(emptied.isSuccess() && emptied.getResult().m_150930_(Items.f_42446_)
                && tank.getFluidInTank(0).getFluid() == fluid && tank.getFluidInTank(0).getAmount() == 1000,
                "Original bucket could not empty into old drum");
        proof.put("nativeTankCustomFluid", true);
        proof.put("nativeFluidContainerExchange", true);
        level.m_7471_(pos, false);
    }

    private void serverTick(TickEvent.ServerTickEvent event) {
        // Does nothing until setup has set running, and stops once finish sets done or this
        // handler clears running.
        if (event.phase != TickEvent.Phase.END || !running || done) return;
        try {
            var level = event.getServer().m_129783_();
            // Seals open once salt.m_32059_() reaches 80. The stone removed is above gas and below
            // the other samples, matching the side where flow is later looked for; the stone must
            // still be there, or the sample escaped early.
            if (!openedSeals && salt.m_32059_() >= 80) {
                for (var entry : sealedFluids.entrySet()) {
                    var target = entry.getKey().equals("Thaumcraft:blockFluxGas")
                            ? entry.getValue().m_7494_() : entry.getValue().m_7495_();
                    require(level.m_8055_(target).m_60713_(Blocks.f_50069_),
                            "Sealed fluid escaped before opening: " + entry.getKey());
                    level.m_7471_(target, false);
                }
                openedSeals = true;
            }
            // Each tick checks every sample's neighbour on that side; a flag, once true, stays
            // true.
            if (openedSeals) for (var entry : sealedFluids.entrySet()) {
                var position = entry.getKey().equals("Thaumcraft:blockFluxGas")
                        ? entry.getValue().m_7494_() : entry.getValue().m_7495_();
                if (level.m_8055_(position).m_60713_(content.blocks().get(entry.getKey())))
                    unsealedFlow.put(entry.getKey(), true);
            }
            for (var entry : naturalFluids.entrySet()) {
                var position = entry.getKey().equals("Thaumcraft:blockFluxGas")
                        ? entry.getValue().m_7494_() : entry.getValue().m_7495_();
                if (level.m_8055_(position).m_60713_(content.blocks().get(entry.getKey())))
                    verticalFlow.put(entry.getKey(), true);
            }
            // Until the salt is removed, its m_32059_() must stay under 200 and the source block
            // must stay water. Values of 180 or more record that the run got close to expiry
            // without conversion.
            if (!salt.m_213877_()) {
                require(salt.m_32059_() < 200 && level.m_8055_(source).m_60713_(Blocks.f_49990_),
                        "Salt converted early or failed to expire at 200 ticks");
                if (salt.m_32059_() >= 180) proof.put("noConversionBeforeExpiration", true);
                return;
            }
            // Runs once, on the first tick after the salt is removed; every remaining check must
            // pass together.
            require(Boolean.TRUE.equals(proof.get("noConversionBeforeExpiration")),
                    "Natural item aging was not observed");
            require(level.m_8055_(source).m_60713_(content.blocks().get("Thaumcraft:blockFluidPure")),
                    "Expired salt did not convert the water source");
            require(drySalt.m_213877_() && level.m_8055_(dry).m_60795_(),
                    "Dry salt did not expire normally");
            // The stick must still exist as a single item with its water untouched, while
            // stackedSalt behaves like the single salt.
            require(!stick.m_213877_() && stick.m_32055_().m_41613_() == 1
                    && level.m_8055_(control).m_60713_(Blocks.f_49990_),
                    "Ordinary item converted water or disappeared");
            require(stackedSalt.m_213877_() && level.m_8055_(stacked).m_60713_(content.blocks().get("Thaumcraft:blockFluidPure")),
                    "Stacked salts diverged from original expiration behavior");
            var observations = new LinkedHashMap<String, Object>();
            // Neighbour counts and state flags are recorded for the report only; no require
            // depends on them.
            for (var entry : naturalFluids.entrySet()) {
                var pos = entry.getValue();
                int adjacent = 0;
                for (var direction : Direction.values()) if (level.m_8055_(pos.m_121945_(direction))
                        .m_60713_(content.blocks().get(entry.getKey()))) adjacent++;
                var state = level.m_8055_(pos);
                observations.put(entry.getKey(), Map.of("adjacentSameFluid", adjacent,
                        "hostFluidStateEmpty", state.m_60819_().m_76178_(),
                        "centerStillPresent", state.m_60713_(content.blocks().get(entry.getKey()))));
            }
            proof.put("naturalFluidObservationsAfter200Ticks", observations);
            proof.put("naturalVerticalFlowObserved", new LinkedHashMap<>(verticalFlow));
            // The vertical and unsealed flow checks require every sample's flag, so one fluid that
            // never flowed fails the run.
            require(verticalFlow.values().stream().allMatch(Boolean::booleanValue),
                    "Original fluids failed to flow in their expected vertical directions: " + verticalFlow);
            proof.put("neighbourOpeningFlowObserved", new LinkedHashMap<>(unsealedFlow));
            require(unsealedFlow.values().stream().allMatch(Boolean::booleanValue),
                    "Original fluids did not resume after opening a neighbour: " + unsealedFlow);
            proof.put("sourceWaterConvertedAt200Ticks", true);
            proof.put("drySaltExpiresWithoutConversion", true);
            proof.put("ordinaryItemUnaffected", true);
            proof.put("stackedSaltsMatchOriginalBehavior", true);
            // Clearing running lets clientTick leave stage 2 and start the visual stage.
            running = false;
        } catch (Throwable failure) {
            // Stored rather than thrown so the client thread reports it; clearing running releases
            // clientTick's wait.
            serverFailure = failure;
            running = false;
        }
    }

    // Encloses the position in stone on all six sides and fills it with water or air.
    private static void well(ServerLevel level, BlockPos pos, boolean water) {
        for (var side : Direction.values()) level.m_46597_(pos.m_121945_(side), Blocks.f_50069_.m_49966_());
        level.m_46597_(pos, water ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_());
    }

    private static ItemEntity drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        // Spawns at the block's centre in x and z and 0.25 above its base, with zero velocity;
        // m_20242_(true) and m_32062_() are applied before the spawn.
        var drop = new ItemEntity(level, pos.m_123341_() + .5, pos.m_123342_() + .25, pos.m_123343_() + .5, stack);
        drop.m_20334_(0, 0, 0);
        drop.m_20242_(true);
        drop.m_32062_();
        level.m_7967_(drop);
        return drop;
    }

    /**
     * Every check in the probe fails through this one exception type with its message.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private void finish(Minecraft mc, Throwable failure) {
        // Set before anything else so neither tick handler acts again, even if writing the report
        // fails.
        done = true;
        proof.put("status", failure == null ? "PASS" : "FAIL");
        if (failure != null) {
            proof.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL dropped-item fluid acceptance failed", failure);
        }
        try {
            var output = mc.f_91069_.toPath().resolve("logs/mfcl/dropped-item-fluid-smoke.json");
            Files.createDirectories(output.getParent());
            String json;
            // The map is locked while Gson iterates it, because the server thread may still be
            // writing to it.
            synchronized (proof) { json = new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(proof); }
            Files.writeString(output, json);
        } catch (Exception error) { throw new IllegalStateException(error); }
        LogUtils.getLogger().info("MFCL_DROPPED_ITEM_FLUID_RESULT {}", proof);
        // Calls m_7462_ and m_91399_ on the level only when one exists, then m_91395_ in every
        // case.
        if (mc.f_91073_ != null) { mc.f_91073_.m_7462_(); mc.m_91399_(); }
        mc.m_91395_();
    }
}
