/*
 * Runs a one-shot in-game check. Once the title screen is up, it hides the window and creates a
 * new peaceful survival world. Then, on the server thread, it grants research, builds six legacy
 * multiblocks, clicks each one and compares the resulting legacy blocks with the expected keys and
 * metadata. tick moves through stages 0, 1, 2 and 99, at most one step per client tick. The server
 * task fills report and anchors, and the client reads them only after pending has completed. The
 * client then adds render bounds, writes a JSON report and leaves the world; any failure or the
 * four-minute timeout produces a FAIL report.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Client probe that builds legacy multiblock structures in a fresh world and reports whether they form. */
final class MultiblockHostProbe {
    /**
     * Tag string used for every wand stack: a silverwood rod, a thaumium cap and 9000 of each of
     * the six listed aspects.
     */
    private static final String WAND = "{rod:\"silverwood\",cap:\"thaumium\","
            + "aer:9000,ignis:9000,aqua:9000,terra:9000,ordo:9000,perditio:9000}";

    /**
     * One expectation: after the click, the block at pos must map back to exactly this legacy key
     * and metadata.
     */
    private record Check(BlockPos pos, String key, int metadata) {}

    private final ModernContentBridge content;
    /**
     * Keeps insertion order, so the JSON lists structures in build order. The server task writes
     * into it, and the client reads it only after pending completes.
     */
    private final Map<String, Object> report = new LinkedHashMap<>();
    private final Map<String, BlockPos> anchors = new LinkedHashMap<>();
    /**
     * 0 waits for the title screen, 1 waits for the world to load, 2 waits for the server task,
     * and 99 stops all work.
     */
    private int stage;
    private int frames;
    private CompletableFuture<?> pending;
    /**
     * Set when install builds the probe, so the four minutes also cover the wait for the title
     * screen and world creation.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);

    private MultiblockHostProbe(ModernContentBridge content) {
        this.content = content;
    }

    /**
     * The listener is never removed. Once stage is 99, each later tick returns at once.
     */
    static void install(ModernContentBridge content) {
        var probe = new MultiblockHostProbe(content);
        MinecraftForge.EVENT_BUS.addListener(
                (TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        var mc = Minecraft.m_91087_();
        try {
            // Thrown rather than returned, so the timeout takes the same failure path as any other
            // error and names the stage it stopped at.
            if (System.nanoTime() > deadline)
                throw new IllegalStateException("Multiblock probe timed out at " + stage);
            // Stage becomes 1 before the world is requested, so this branch cannot fire a second
            // time. The world gets a time-based name and seed 42.
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(4);
                stage = 1;
                mc.m_231466_().m_233157_("mfcl-multiblock-" + System.currentTimeMillis(),
                        new LevelSettings("Multiblock probe", GameType.SURVIVAL, false,
                                Difficulty.PEACEFUL, true, new GameRules(),
                                WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null
                    && mc.f_91080_ == null) {
                // Checked exceptions are wrapped, so the future completes exceptionally and the
                // later join rethrows them on the client.
                pending = mc.m_91092_().m_18691_(() -> {
                    try { form(mc); }
                    catch (Exception failure) { throw new IllegalStateException(failure); }
                    return true;
                });
                stage = 2;
                frames = 0;
            } else if (stage == 2 && pending.isDone() && ++frames > 40) {
                // Rethrows any failure from form into the catch block, which marks the report
                // FAIL.
                pending.join();
                clientBounds(mc);
                report.putIfAbsent("status", "DONE");
                finish(mc);
            }
        } catch (Throwable failure) {
            // Any failure, including the timeout, still writes the report and leaves the world.
            // While form() is still running on the server thread, that waits until it has ended.
            Runnable fail = () -> {
                report.put("status", "FAIL");
                report.put("failure", failure.toString());
                try { finish(mc); } catch (Exception write) { throw new IllegalStateException(write); }
            };
            // Stage 99 keeps later ticks out while fail waits. whenComplete fires on success or
            // failure alike, and m_6937_ hands fail back to the client.
            if (pending != null && !pending.isDone()) {
                stage = 99;
                pending.whenComplete((done, error) -> mc.m_6937_(fail));
            } else fail.run();
        }
    }

    private BlockState legacy(String key, int metadata) {
        return content.modernBlock(new HostWorldAccess.Block(key, metadata));
    }

    /**
     * Runs on the server thread and uses the first listed player. Research is granted before
     * anything is built. Structures start three blocks above the player and are spaced 8 apart (0,
     * 8, …, 40).
     */
    private void form(Minecraft mc) throws Exception {
        var level = mc.m_91092_().m_129783_();
        var player = mc.m_91092_().m_6846_().m_11314_().get(0);
        grantResearch(level, player, "INFUSION", "INFERNALFURNACE", "NODEJAR",
                "THAUMATORIUM", "ADVALCHEMYFURNACE");
        BlockPos origin = player.m_20183_().m_6630_(3);
        attempt(level, player, "researchTable", origin, this::researchTable);
        attempt(level, player, "infusionAltar", origin.m_122030_(8), this::infusionAltar);
        attempt(level, player, "infernalFurnace", origin.m_122030_(16), this::infernalFurnace);
        attempt(level, player, "thaumatorium", origin.m_122030_(24), this::thaumatorium);
        attempt(level, player, "advancedAlchemyFurnace", origin.m_122030_(32), this::advancedFurnace);
        attempt(level, player, "nodeJar", origin.m_122030_(40), this::nodeJar);
    }

    /**
     * Places one structure at `at`, performs its click and returns the blocks expected afterwards.
     * It may throw.
     */
    @FunctionalInterface
    private interface Builder {
        List<Check> build(ServerLevel level, ServerPlayer player, BlockPos at) throws Exception;
    }

    /**
     * The entry goes into report before building, for two reasons: click can record into it, and a
     * throwing builder still leaves formed=false. Each structure's failure is caught here, so the
     * rest still run. A mismatch reads like "<pos>: expected Thaumcraft:blockTable@5, found
     * Thaumcraft:blockTable@0".
     */
    private void attempt(ServerLevel level, ServerPlayer player, String name, BlockPos at,
                         Builder builder) {
        var entry = new LinkedHashMap<String, Object>();
        report.put(name, entry);
        anchors.put(name, at);
        try {
            var checks = builder.build(level, player, at);
            var wrong = new ArrayList<String>();
            for (var check : checks) {
                var found = content.legacyBlock(level.m_8055_(check.pos()));
                if (!found.legacyKey().equals(check.key()) || found.metadata() != check.metadata())
                    wrong.add(check.pos() + ": expected " + check.key() + "@"
                            + check.metadata() + ", found " + found.legacyKey() + "@"
                            + found.metadata());
            }
            // With an empty check list, formed would be true.
            entry.put("formed", wrong.isEmpty());
            if (!wrong.isEmpty()) entry.put("mismatches", wrong);
        } catch (Throwable failure) {
            entry.put("formed", false);
            entry.put("failure", failure.toString());
            LogUtils.getLogger().error("MFCL multiblock probe {} failed", name, failure);
        }
    }

    /**
     * Moves the player to pos offset by +0.5 x, +1 y and −2.5 z, and puts held in the main hand
     * with hotbar slot 0 selected. It then uses the item on the centre of the given face of pos
     * and records the result.
     */
    private void click(ServerLevel level, ServerPlayer player, BlockPos pos,
                       Direction face, ItemStack held,
                       Map<String, Object> entry) {
        player.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() - 2.5);
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        InteractionResult result = player.f_8941_.m_7179_(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos).m_231075_(face, 0.5), face, pos, false));
        entry.put("useResult", result.toString());
    }

    /**
     * Unchecked cast of the map stored by attempt. Returns null if attempt has not run for name.
     */
    private Map<String, Object> entry(String name) {
        return (Map<String, Object>) report.get(name);
    }

    private ItemStack wand() {
        return content.stack("Thaumcraft:WandCasting", 0, 1, WAND);
    }

    /**
     * Two tables side by side, clicked from above with an inkwell. The two halves must become
     * metadata 5 and 8.
     */
    private List<Check> researchTable(ServerLevel level, ServerPlayer player, BlockPos at) {
        level.m_46597_(at, legacy("Thaumcraft:blockTable", 0));
        level.m_46597_(at.m_122029_(), legacy("Thaumcraft:blockTable", 0));
        click(level, player, at, Direction.UP,
                content.stack("Thaumcraft:ItemInkwell", 0, 1, null), entry("researchTable"));
        return List.of(new Check(at, "Thaumcraft:blockTable", 5),
                new Check(at.m_122029_(), "Thaumcraft:blockTable", 8));
    }

    /**
     * The altar goes in the middle, with a two-high pillar (7 below, 6 above) on each diagonal
     * corner. The matrix sits two above the altar and is clicked with the wand. Every pillar must
     * turn into stone devices 3 below and 4 above.
     */
    private List<Check> infusionAltar(ServerLevel level, ServerPlayer player, BlockPos at) {
        level.m_46597_(at, legacy("Thaumcraft:blockStoneDevice", 1));
        var corners = List.of(at.m_7918_(-1, 0, -1), at.m_7918_(1, 0, -1),
                at.m_7918_(-1, 0, 1), at.m_7918_(1, 0, 1));
        for (var corner : corners) {
            level.m_46597_(corner, legacy("Thaumcraft:blockCosmeticSolid", 7));
            level.m_46597_(corner.m_7494_(), legacy("Thaumcraft:blockCosmeticSolid", 6));
        }
        BlockPos matrix = at.m_6630_(2);
        level.m_46597_(matrix, legacy("Thaumcraft:blockStoneDevice", 2));
        click(level, player, matrix, Direction.NORTH, wand(),
                entry("infusionAltar"));
        var checks = new ArrayList<Check>();
        for (var corner : corners) {
            checks.add(new Check(corner, "Thaumcraft:blockStoneDevice", 3));
            checks.add(new Check(corner.m_7494_(), "Thaumcraft:blockStoneDevice", 4));
        }
        return checks;
    }

    /**
     * Fills a 3x3x3 cube with flag 2. Corners get one vanilla block and every other cell another.
     * The centre column gets its own blocks at y 1 and 2, and (0, 1, −1) gets a fifth. The wand
     * hits a middle-layer corner, and the centre one block above at must become the arcane
     * furnace.
     */
    private List<Check> infernalFurnace(ServerLevel level, ServerPlayer player, BlockPos at) {
        for (int y = 0; y < 3; y++)
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++) {
                    var pos = at.m_7918_(x, y, z);
                    boolean corner = x != 0 && z != 0;
                    boolean center = x == 0 && z == 0;
                    var state = corner ? Blocks.f_50197_.m_49966_() : Blocks.f_50080_.m_49966_();
                    if (center && y == 1) state = Blocks.f_49991_.m_49966_();
                    if (center && y == 2) state = Blocks.f_50016_.m_49966_();
                    if (y == 1 && x == 0 && z == -1) state = Blocks.f_50183_.m_49966_();
                    level.m_7731_(pos, state, 2);
                }
        click(level, player, at.m_7918_(-1, 1, -1), Direction.NORTH, wand(),
                entry("infernalFurnace"));
        return List.of(new Check(at.m_7494_(), "Thaumcraft:blockArcaneFurnace", 0));
    }

    /**
     * Three-high column: 0 at the base with 9 twice above. After the middle is clicked, the upper
     * two must read 10 and 11 and the base must stay 0.
     */
    private List<Check> thaumatorium(ServerLevel level, ServerPlayer player, BlockPos at) {
        level.m_46597_(at, legacy("Thaumcraft:blockMetalDevice", 0));
        level.m_46597_(at.m_7494_(), legacy("Thaumcraft:blockMetalDevice", 9));
        level.m_46597_(at.m_6630_(2), legacy("Thaumcraft:blockMetalDevice", 9));
        click(level, player, at.m_7494_(), Direction.NORTH, wand(),
                entry("thaumatorium"));
        return List.of(new Check(at, "Thaumcraft:blockMetalDevice", 0),
                new Check(at.m_7494_(), "Thaumcraft:blockMetalDevice", 10),
                new Check(at.m_6630_(2), "Thaumcraft:blockMetalDevice", 11));
    }

    /**
     * Bottom layer: stone device 0 in the centre, metal device 3 around it. Top layer: metal 1 on
     * the corners and 9 on the edges, with the centre left untouched. After the click at (0, 0,
     * −1), three cells must read alchemy furnace 0, 1 and 2.
     */
    private List<Check> advancedFurnace(ServerLevel level, ServerPlayer player, BlockPos at) {
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                boolean corner = x != 0 && z != 0;
                boolean center = x == 0 && z == 0;
                level.m_46597_(at.m_7918_(x, 0, z), center
                        ? legacy("Thaumcraft:blockStoneDevice", 0)
                        : legacy("Thaumcraft:blockMetalDevice", 3));
                if (!center) level.m_46597_(at.m_7918_(x, 1, z),
                        legacy("Thaumcraft:blockMetalDevice", corner ? 1 : 9));
            }
        click(level, player, at.m_7918_(0, 0, -1), Direction.NORTH, wand(),
                entry("advancedAlchemyFurnace"));
        return List.of(new Check(at, "Thaumcraft:blockAlchemyFurnace", 0),
                new Check(at.m_7918_(-1, 0, 0), "Thaumcraft:blockAlchemyFurnace", 1),
                new Check(at.m_7918_(-1, 1, -1), "Thaumcraft:blockAlchemyFurnace", 2));
    }

    /**
     * Encloses a 3x3x4 box, with three layers of one block under a lid of another. It places the
     * legacy node in the open cell and gives it 20 aer through reflection on classes from the
     * bridge's loader. The wand hits (0, 2, −1), and the node cell must become jar metadata 2.
     */
    private List<Check> nodeJar(ServerLevel level, ServerPlayer player, BlockPos at) throws Exception {
        for (int y = 0; y < 4; y++)
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++) {
                    var pos = at.m_7918_(x, y, z);
                    // Leave the node's own cell open.
                    if (y == 1 && x == 0 && z == 0) continue;
                    level.m_46597_(pos, y == 3 ? Blocks.f_50398_.m_49966_()
                            : Blocks.f_50058_.m_49966_());
                }
        var node = at.m_7494_();
        level.m_46597_(node, legacy("Thaumcraft:blockAiry", 0));
        var services = content.services();
        var loader = services.loader();
        // If the placed block has no LegacyBlockEntity, the ClassCastException is caught and
        // reported by attempt.
        Object tile = ((LegacyBlockEntity) level.m_7702_(node)).legacy();
        Class<?> aspectType = loader.loadClass("thaumcraft.api.aspects.Aspect");
        Object air = aspectType.getMethod("getAspect", String.class).invoke(null, "aer");
        Object aspects = loader.loadClass("thaumcraft.api.aspects.AspectList")
                .getConstructor().newInstance();
        aspects.getClass().getMethod("add", aspectType, int.class).invoke(aspects, air, 20);
        // getMethod needs the exact parameter class, so the AspectList instance's own class is
        // passed.
        tile.getClass().getMethod("setAspects", aspects.getClass()).invoke(tile, aspects);
        click(level, player, at.m_7918_(0, 2, -1), Direction.NORTH, wand(),
                entry("nodeJar"));
        return List.of(new Check(node, "Thaumcraft:blockJar", 2));
    }

    /**
     * Works inside the bridge's legacy item context and a player-state scope bound to this level,
     * which closes even when reflection throws. It builds a legacy actor from the player's UUID,
     * name and position. It then adds each key not already present to the research list kept under
     * the player's name, creating the list if absent. Finally it stores the actor's data under
     * "mfcl_legacy_entity".
     */
    private void grantResearch(ServerLevel level, ServerPlayer player, String... keys)
            throws Exception {
        var services = content.services();
        var loader = services.loader();
        var world = services.worlds().bound(level);
        services.items().inLegacy(() -> {
            try (var state = services.playerState().enter(world)) {
                Object actor = content.itemUse().clientActor(world,
                        new LegacyTiles.Placer(player.m_20148_(), player.m_7755_().getString(),
                                player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F), null);
                var proxy = loader.loadClass("thaumcraft.common.Thaumcraft").getField("proxy").get(null);
                var knowledge = loader.loadClass("thaumcraft.common.CommonProxy")
                        .getField("playerKnowledge").get(proxy);
                var completed = (Map<String, ArrayList<String>>)
                        knowledge.getClass().getField("researchCompleted").get(knowledge);
                var learned = completed.computeIfAbsent(player.m_7755_().getString(), ignored -> new ArrayList<>());
                for (var key : keys)
                    if (!learned.contains(key)) learned.add(key);
                player.getPersistentData().m_128382_("mfcl_legacy_entity", services.playerData().read(actor));
                return null;
            }
        });
    }

    /**
     * For four structures, finds the legacy tile at anchor plus a fixed offset in the client level
     * and records its render box size, for example "3.0 x 2.0 x 3.0". The infernal furnace and
     * node jar are not measured, and Map.of gives no fixed order.
     */
    private void clientBounds(Minecraft mc) {
        var bounds = new LinkedHashMap<String, Object>();
        for (var entry : Map.of("researchTable", BlockPos.f_121853_,
                "infusionAltar", new BlockPos(-1, 0, -1),
                "thaumatorium", new BlockPos(0, 1, 0),
                "advancedAlchemyFurnace", BlockPos.f_121853_).entrySet()) {
            BlockPos anchor = anchors.get(entry.getKey());
            if (anchor == null) continue;
            BlockPos pos = anchor.m_121955_(entry.getValue());
            if (!(mc.f_91073_.m_7702_(pos) instanceof LegacyBlockEntity tile)) {
                bounds.put(entry.getKey(), "no client tile at " + pos); continue;
            }
            AABB box = tile.getRenderBoundingBox();
            bounds.put(entry.getKey(), String.format(Locale.ROOT, "%.1f x %.1f x %.1f",
                    box.m_82362_(), box.m_82376_(), box.m_82385_()));
        }
        report.put("clientRenderBounds", bounds);
    }

    /**
     * Overwrites the same file under the game directory on every run.
     */
    private void finish(Minecraft mc) throws Exception {
        Path output = mc.f_91069_.toPath().resolve("logs/mfcl/multiblock-host-probe.json");
        Files.createDirectories(output.getParent());
        Files.writeString(output, new GsonBuilder()
                .setPrettyPrinting().create().toJson(report));
        LogUtils.getLogger().info("MFCL_MULTIBLOCK_PROBE: {}", report);
        // Set before the world is left, so ticks stop even if the teardown below throws.
        stage = 99;
        if (mc.f_91073_ != null) { mc.f_91073_.m_7462_(); mc.m_91399_(); }
        mc.m_91395_();
    }
}
