/*
 * Drives a client-side acceptance run as a staged state machine that advances on the end phase of
 * each client tick. It creates a creative world, places eight legacy Thaumcraft:blockCustomPlant
 * blocks, polls until a magical-log node grows, then captures the original tile renderer's
 * primitives under different held items, head equipment and a creatively placed node. Work that
 * touches the server level is posted through server(); its future is kept in pending and only
 * joined once isDone() is true, so tick never blocks waiting. Evidence builds up in proof, and
 * finish writes it as JSON on both PASS and FAIL.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.bridge.LegacyTileRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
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

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.glfw.GLFW;

/**
 * End-to-end acceptance for the silverwood sequence: natural random growth,
 * node-state synchronization, goggles, creative node placement, and
 * aspect-reveal rendering in the original tile pipeline.
 */
final class SilverwoodHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Insertion order is kept so the JSON lists evidence in stage order; entries are added both by
     * tick and by actions run through server().
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * Base positions filled by setup and scanned, in this order, by observeGrowth.
     */
    private final List<BlockPos> saplings = new ArrayList<>();
    /**
     * Fixed when the probe is built at install time, so the five minutes also cover world
     * creation.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
    /**
     * At most one outstanding server action; every stage that uses it checks isDone() before
     * join().
     */
    private CompletableFuture<BlockPos> pending;
    /**
     * First the naturally grown node, then replaced in stage 7 by the creative node; clientReady
     * and capture both read it.
     */
    private BlockPos node;
    /**
     * Natural growth must yield PURE; placeCreativeNode overwrites this with whatever type the
     * placed node reports.
     */
    private String expectedNodeType = "PURE";
    /**
     * Level time at the end of setup, the baseline for observeGrowth's 2400-tick limit.
     */
    private long started;
    /**
     * stage runs 0 to 8 and becomes 99 once finished; frames counts ticks within a stage, for
     * polling in stage 2 and the 40-tick settle in later stages.
     */
    private int stage, frames;

    private SilverwoodHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * Each call builds a separate probe with its own deadline and registers its tick method as a
     * listener.
     */
    static void install(ModernContentBridge content) {
        SilverwoodHostSmokeProbe probe = new SilverwoodHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.event.TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    /**
     * The thrown exception is caught in tick, which records the message as the failure.
     */
    private static void check(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    private void tick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Ignoring other phases means each client tick advances at most one step; stage 99 stops
        // all work after finish.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || stage == 99) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        try {
            // Checked before any stage, so a stall anywhere, such as clientReady never becoming
            // true, fails with the stage number in the message.
            check(System.nanoTime() < deadline, "Silverwood probe timed out at stage " + stage);

            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                // Hide the client window while the probe drives the game.
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(4);
                mc.f_91066_.m_232001_().m_231514_(4);
                mc.f_91066_.f_92062_ = true;
                // Fixed seed 42 and the current time in the folder name give each run a distinct
                // world with the same generation.
                mc.m_231466_().m_233157_(
                        "mfcl-silverwood-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL silverwood", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                                true, new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91080_ == null) {
                // setup returns null, so stage 2 treats its completion like an observation that
                // found no node.
                pending = server(mc, () -> { setup(mc); return null; });
                stage = 2;
            } else if (stage == 2) {
                // While an action is running nothing else is posted, so setup and observeGrowth
                // calls never overlap.
                if (pending != null) {
                    if (!pending.isDone()) return;
                    node = pending.join();
                    pending = null;
                    // A null result falls through to the polling counter below instead of
                    // advancing.
                    if (node != null) { stage = 3; frames = 0; return; }
                }
                // One observeGrowth is posted every 10 ticks, e.g. on frames 10, 20, 30, as long
                // as the previous one has finished.
                if (++frames % 10 == 0) pending = server(mc, () -> observeGrowth(mc));
            } else if (stage == 3 && clientReady(mc, false) && ++frames >= 40) {
                proof.put("bareNodeRendering", capture(mc));
                screenshot(mc, "silverwood-node-bare.png");
                // The action returns node rather than null so the future's value is still the node
                // under test.
                pending = server(mc, () -> { hold(mc, "Thaumcraft:ItemThaumometer"); return node; });
                stage = 4; frames = 0;
            } else if (stage == 4 && pending.isDone() && clientReady(mc, false)
                    && holding(mc, "Thaumcraft:ItemThaumometer") && ++frames >= 40) {
                // join rethrows any failure from hold, which reaches the catch below.
                pending.join();
                // revealed requires more than one primitive and at least one drawn without a depth
                // test.
                Map<String, Object> drawing = capture(mc); revealed(drawing, "Thaumometer");
                proof.put("thaumometerNodeRendering", drawing);
                screenshot(mc, "silverwood-node-thaumometer.png");
                pending = server(mc, () -> { hold(mc, "minecraft:netherite_sword"); return node; });
                stage = 5; frames = 0;
            } else if (stage == 5 && pending.isDone()
                    && holding(mc, "minecraft:netherite_sword") && ++frames >= 40) {
                pending.join(); Map<String, Object> drawing = capture(mc);
                // With a plain modern item held, no primitive may skip the depth test; the
                // primitive count is not checked here.
                check(!(Boolean) drawing.get("throughBlocks"), "Switching away left the old thaumometer selected");
                proof.put("switchingToModernItemHidesReveal", true);
                // Empties the hand and fills the head slot, which clientReady(mc, true) then
                // requires.
                pending = server(mc, () -> { hold(mc, null); equip(mc, true); return node; });
                stage = 6; frames = 0;
            } else if (stage == 6 && pending.isDone() && clientReady(mc, true) && ++frames >= 40) {
                pending.join(); Map<String, Object> drawing = capture(mc); revealed(drawing, "Revealing goggles");
                proof.put("gogglesNodeRendering", drawing);
                screenshot(mc, "silverwood-node-goggles.png");
                pending = server(mc, () -> placeCreativeNode(mc));
                stage = 7; frames = 0;
            } else if (stage == 7 && pending.isDone()) {
                // From here on, clientReady and capture target the creative node and its recorded
                // type.
                node = pending.join(); stage = 8; frames = 0;
            } else if (stage == 8 && clientReady(mc, true) && ++frames >= 40) {
                Map<String, Object> drawing = capture(mc); revealed(drawing, "Creative node");
                proof.put("creativeNodeRendering", drawing);
                screenshot(mc, "creative-node-goggles.png");
                proof.put("status", "PASS"); finish(mc);
            }
        } catch (Throwable error) {
            // Any throwable, including wrapped server-side failures and reflection errors, is
            // recorded as FAIL before the run ends.
            proof.put("status", "FAIL"); proof.put("failure", error.toString());
            LogUtils.getLogger().error("MFCL silverwood acceptance failed", error);
            // If even the report cannot be written, the error is rethrown wrapped rather than left
            // silent.
            try { finish(mc); } catch (Exception write) { throw new IllegalStateException(write); }
        }
    }

    /**
     * Runs through server() and uses the first player in the level.
     */
    private void setup(Minecraft mc) throws Exception {
        ServerLevel level = mc.m_91092_().m_129783_();
        ServerPlayer player = level.m_6907_().get(0);
        level.m_8615_(6000L);
        ((GameRules.BooleanValue) (Object) level.m_46469_().m_46170_(GameRules.f_46140_))
                .m_46246_(false, mc.m_91092_());
        ((GameRules.IntegerValue) (Object) level.m_46469_().m_46170_(GameRules.f_46143_))
                .m_151489_(256, mc.m_91092_());

        // The legacy key with metadata 1 is mapped to a modern state, which must report the same
        // flag that is compared with randomTicks() below.
        BlockState state = content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockCustomPlant", 1));
        check(state.m_60823_(), "Silverwood sapling has no native random ticks");
        int enabled = 0, disabled = 0;
        // Every declared block's default state must match its declaration, and both counts must be
        // non-zero so the run proves the flag is carried in both directions.
        for (LegacyContent.Block declaration : content.declarations().blocks()) {
            BlockState host = content.blocks().get(declaration.key()).m_49966_();
            check(host.m_60823_() == declaration.randomTicks(), "Random-tick flag changed for " + declaration.key());
            if (declaration.randomTicks()) enabled++; else disabled++;
        }
        check(enabled > 0 && disabled > 0, "Missing positive/negative random-tick controls");
        proof.put("randomTickDeclarations", Map.of("enabled", enabled, "disabled", disabled));

        for (int i = 0; i < 8; i++) {
            // i % 4 and i / 4 lay out a 4 by 2 grid 16 apart; for example i = 5 gives (16, 100,
            // 16).
            BlockPos base = new BlockPos((i % 4) * 16, 100, (i / 4) * 16);
            saplings.add(base);
            // A 9 by 9 pad is placed one block below each base before the base block itself is
            // set.
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++)
                level.m_7731_(base.m_7918_(x, -1, z), Blocks.f_50493_.m_49966_(), 3);
            level.m_7731_(base, state, 3);
        }
        player.m_150109_().m_6211_();
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        // x 24.5 is the midpoint of the sapling columns at 0.5 and 48.5, and z -10.5 is in front
        // of the first row.
        player.f_8906_.m_9774_(24.5, 103.0, -10.5, 0, 0);
        player.f_36095_.m_38946_();
        started = level.m_46467_();
    }

    private BlockPos observeGrowth(Minecraft mc) throws Exception {
        ServerLevel level = mc.m_91092_().m_129783_();
        // Measured from started, so the limit counts only level ticks after setup, separately from
        // the five-minute deadline.
        check(level.m_46467_() - started < 2400, "Natural silverwood growth produced no node within 2400 ticks");
        int trees = 0;
        for (BlockPos base : saplings) {
            HostWorldAccess.Block trunk = content.legacyBlock(level.m_8055_(base));
            // Bases whose block is not yet a magical log are skipped; trees counts only grown
            // trunks up to the one holding the node.
            if (trunk == null || !trunk.legacyKey().equals("Thaumcraft:blockMagicalLog")) continue;
            trees++;
            // Scans 15 blocks above the trunk for a magical log with metadata 2, which must carry
            // a LegacyBlockEntity whose legacy object reports PURE.
            for (int y = 1; y < 16; y++) {
                BlockPos at = base.m_6630_(y);
                HostWorldAccess.Block block = content.legacyBlock(level.m_8055_(at));
                if (block != null && block.legacyKey().equals("Thaumcraft:blockMagicalLog")
                        && block.metadata() == 2) {
                    check(level.m_7702_(at) instanceof LegacyBlockEntity, "Generated node has no native tile");
                    LegacyBlockEntity tile = (LegacyBlockEntity) level.m_7702_(at);
                    Object original = tile.legacy();
                    check(original.getClass().getMethod("getNodeType").invoke(original).toString().equals("PURE"),
                            "Generated node is not pure");
                    ((GameRules.IntegerValue) (Object) level.m_46469_().m_46170_(GameRules.f_46143_))
                            .m_151489_(0, mc.m_91092_());
                    proof.put("naturalGrowth", Map.of("node", at.m_123344_(), "serverTicks",
                            level.m_46467_() - started, "treesObserved", trees,
                            "originalTile", original.getClass().getName()));
                    // Synchronised before moving the player so the client receives the tile state
                    // the later stages read.
                    tile.synchronize();
                    ServerPlayer player = level.m_6907_().get(0);
                    // x is the node centre and z is 3.5 in front of it; for a node at (16, 106,
                    // 16) that is x 16.5 and z 12.5, the values clientReady checks within 0.1.
                    player.f_8906_.m_9774_(at.m_123341_() + 0.5,
                            at.m_123342_() + 0.5 - player.m_20192_(), at.m_123343_() - 3.5, 0, 0);
                    // Empties the head slot, matching clientReady(mc, false) in stage 3.
                    equip(mc, false);
                    return at;
                }
            }
        }
        // null tells stage 2 to keep polling.
        return null;
    }

    private void equip(Minecraft mc, boolean goggles) {
        ServerPlayer player = mc.m_91092_().m_129783_().m_6907_().get(0);
        player.m_8061_(EquipmentSlot.HEAD, goggles
                ? content.stack("Thaumcraft:ItemGoggles", 0, 1, "") : ItemStack.f_41583_);
        player.f_36095_.m_38946_();
    }

    /**
     * Keys known to content.items() become legacy stacks and other keys are looked up by
     * ResourceLocation in the item registry; null gives ItemStack.f_41583_.
     */
    private void hold(Minecraft mc, String key) {
        ServerPlayer player = mc.m_91092_().m_129783_().m_6907_().get(0);
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, key == null ? ItemStack.f_41583_
                : content.items().containsKey(key) ? content.stack(key, 0, 1, "")
                : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse(key))));
        player.f_36095_.m_38946_();
    }

    /**
     * Resolves the key the same way hold does, so a stage waits until the client sees exactly the
     * item the server set.
     */
    private boolean holding(Minecraft mc, String key) {
        return mc.f_91074_ != null && mc.f_91074_.m_21205_().m_150930_(content.items().containsKey(key)
                ? content.items().get(key) : BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse(key)));
    }

    private static void revealed(Map<String, Object> drawing, String name) {
        check((Integer) drawing.get("primitives") > 1, name + " did not reveal node aspects");
        check((Boolean) drawing.get("throughBlocks"), name + " did not reveal the node through blocks");
    }

    private BlockPos placeCreativeNode(Minecraft mc) throws Exception {
        ServerLevel level = mc.m_91092_().m_129783_();
        ServerPlayer player = level.m_6907_().get(0);
        // The new node sits 10 blocks from the first one, and the hit result below aims at
        // at.m_7495_() with Direction.UP, which the block set in the next line also uses.
        BlockPos at = node.m_122030_(10);
        level.m_46597_(at.m_7495_(), Blocks.f_50069_.m_49966_());
        level.m_46597_(at, Blocks.f_50016_.m_49966_());
        hold(mc, "Thaumcraft:blockAiry");
        player.f_8906_.m_9774_(at.m_123341_() + 0.5,
                at.m_123342_() + 0.5 - player.m_20192_(), at.m_123343_() - 3.5, 0, 0);
        InteractionResult result = player.f_8941_.m_7179_(player, level, player.m_21205_(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82539_(at),
                        Direction.UP, at.m_7495_(), false));
        // Success needs both the reported result and a LegacyBlockEntity at the target position.
        check(result.m_19077_() && level.m_7702_(at) instanceof LegacyBlockEntity,
                "Creative node item placement failed");
        LegacyBlockEntity tile = (LegacyBlockEntity) level.m_7702_(at);
        Object original = tile.legacy();
        // Reflection on the legacy object reads visSize from its aspects; a positive value shows
        // placement initialised them.
        Object aspects = original.getClass().getMethod("getAspects").invoke(original);
        int vis = (Integer) aspects.getClass().getMethod("visSize").invoke(aspects);
        check(vis > 0, "Creative node placement did not initialize aspects");
        expectedNodeType = original.getClass().getMethod("getNodeType").invoke(original).toString();
        proof.put("creativeNodePlacement", Map.of("nativeUseResult", result.toString(),
                "type", expectedNodeType, "vis", vis));
        // The hand is emptied so stage 8 renders with only the goggles in play; the returned
        // position becomes node.
        tile.synchronize(); hold(mc, null); return at;
    }

    /**
     * Returns false until the client level holds a LegacyBlockEntity at node.
     */
    private boolean clientReady(Minecraft mc, boolean goggles) throws Exception {
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || !(mc.f_91073_.m_7702_(node) instanceof LegacyBlockEntity tile)) return false;
        // Returns false when m_41619_() on the head stack equals goggles, so goggles true needs it
        // false and goggles false needs it true.
        if (mc.f_91074_.m_6844_(EquipmentSlot.HEAD).m_41619_() == goggles) return false;
        // Player x must be within 0.1 of node x + 0.5 and z within 0.1 of node z - 3.5, the
        // position observeGrowth and placeCreativeNode set.
        if (Math.abs(mc.f_91074_.m_20185_() - node.m_123341_() - 0.5) > 0.1
                || Math.abs(mc.f_91074_.m_20189_() - node.m_123343_() + 3.5) > 0.1) return false;
        Object original = tile.legacy();
        Object aspects = original.getClass().getMethod("getAspects").invoke(original);
        // The client copy must report the expected node type and positive vis, showing the
        // synchronised data has arrived.
        return original.getClass().getMethod("getNodeType").invoke(original).toString().equals(expectedNodeType)
                && (Integer) aspects.getClass().getMethod("visSize").invoke(aspects) > 0;
    }

    private Map<String, Object> capture(Minecraft mc) throws Exception {
        LegacyBlockEntity tile = (LegacyBlockEntity) mc.f_91073_.m_7702_(node);
        LegacyTileRendering renderer = content.blockRendering().tiles();
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        // The render snapshot of the held item is passed in, so what the renderer reveals depends
        // on the item held at capture time.
        renderer.view(ClientWorldBridge.world(content.services()), eye.f_82479_,
                eye.f_82480_, eye.f_82481_, camera.m_90590_(), camera.m_90589_(),
                mc.f_91074_.f_19797_, content.renderSnapshot(mc.f_91074_.m_21205_()));
        // The node is placed relative to the camera eye, matching the view set above.
        List<LegacyVertexStream.Primitive> primitives = renderer.capture(
                tile.legacy(), 0, node.m_123341_() - eye.f_82479_,
                node.m_123342_() - eye.f_82480_, node.m_123343_() - eye.f_82481_);
        check(!primitives.isEmpty(), "Original node renderer produced no geometry");
        check(primitives.stream().anyMatch(p -> p.texture().contains("nodes.png")),
                "Node texture missing from original renderer");
        // throughBlocks is true when any primitive has depth testing off; clientOriginalNbtBytes
        // records the size of the client tile's render data.
        return Map.of("primitives", primitives.size(),
                "vertices", primitives.stream().mapToInt(p -> p.vertices().size()).sum(),
                "throughBlocks", primitives.stream().anyMatch(p -> !p.state().depthTest()),
                "clientOriginalNbtBytes", tile.renderData().length);
    }

    private void screenshot(Minecraft mc, String name) throws Exception {
        Path path = mc.f_91069_.toPath().resolve("screenshots/" + name);
        Files.createDirectories(path.getParent());
        // Try-with-resources closes the native image after it is written.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) { image.m_85066_(path); }
    }

    /**
     * Checked exceptions are wrapped so the future completes exceptionally and join() rethrows
     * them on the client thread.
     */
    private CompletableFuture<BlockPos> server(Minecraft mc, Callable<BlockPos> action) {
        return mc.m_91092_().m_18691_(() -> {
            try { return action.call(); } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
    }

    private void finish(Minecraft mc) throws Exception {
        // Set first so tick stops even if writing the report fails.
        stage = 99;
        Path path = mc.f_91069_.toPath().resolve("logs/mfcl/silverwood-smoke.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_SILVERWOOD_SMOKE {}", proof);
        // Only acts when a client level is present.
        if (mc.f_91073_ != null) { mc.f_91073_.m_7462_(); mc.m_91399_(); }
        mc.m_91395_();
    }
}
