/*
 * Drives a client-side acceptance run as a tick-driven state machine: from the title screen it
 * creates a fresh survival world, then, for each entry in CASES, builds a Thaumcraft node fixture
 * on the integrated server, aims the player at it with a casting wand, holds use for 70 player
 * ticks, screenshots, releases and reads the resulting vis on the server. Server work is submitted
 * through server() and tracked in pending, which later stages join before going on. setup and
 * observe share the aspects, air and row fields, so each observe reads the objects built by the
 * setup of the same fixture. When every case has run, tick checks the collected rows, and finish
 * writes proof as JSON and shuts the session down.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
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
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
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

/** Activates the real client wand on three real Thaumcraft node faces in one GUI world session. */
final class WandNodeHostSmokeProbe {
    // The player is placed four blocks in front of this position with the view pitched at its middle.
    private static final BlockPos NODE = new BlockPos(0, 101, 4);
    /**
     * Indexed by fixture: 0 adds a second log in front of the node, 1 leaves that spot open, and 2
     * uses blockAiry with a NORMAL node type instead of a log with PURE.
     */
    private static final String[] CASES = { "coveredSilverwood", "exposedSilverwood", "floatingNode" };
    private final ModernContentBridge content;
    /**
     * Root of the JSON report; "cases" holds the live results list, so rows appended later still
     * appear in the output.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    private final List<Map<String, Object>> results = new ArrayList<>();
    /**
     * Fixed when the probe is built at install time, so the four minutes cover world creation and
     * all three cases together.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    /**
     * Server-thread task from server(); each stage joins it before relying on its work so a setup
     * or observe failure is rethrown here.
     */
    private CompletableFuture<?> pending;
    /**
     * 0 waits for the title screen, 1 for the world, 2 to 5 loop once per fixture, and 99 marks
     * the run as finished.
     */
    private int stage;
    private int frames;
    private int fixture;
    private int holdTick;
    /**
     * Created in setup and handed to the node with setAspects; observe reads the node's remaining
     * aer from this same object.
     */
    private Object aspects;
    private Object air;
    /**
     * Result map for the current fixture; setup adds it to results before any client interaction.
     */
    private Map<String, Object> row;

    private WandNodeHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
        this.proof.put("cases", results);
    }

    static void install(ModernContentBridge content) {
        WandNodeHostSmokeProbe probe = new WandNodeHostSmokeProbe(content);
        // The listener is never removed; once finish sets stage to 99, tick returns at once.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private static void check(boolean ok, String message) {
        // Failures are thrown rather than returned so that the catch in tick records them and
        // finishes the run.
        if (!ok) throw new IllegalStateException(message);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Acts once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // The timeout is checked on every active tick, so a stage that never becomes ready
            // still ends as FAIL.
            check(System.nanoTime() < deadline, "Wand node probe timed out at " + stage);
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91265_() == null) {
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                // The millisecond suffix gives each run a new save; seed 42 and peaceful survival
                // keep the world the same between runs.
                minecraft.m_231466_().m_233157_("mfcl-wand-node-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL wand nodes", GameType.SURVIVAL, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                pending = server(minecraft, () -> { setup(minecraft); return null; });
                stage = 2;
                frames = 0;
            } else if (stage == 2 && pending.isDone() && ready(minecraft) && ++frames >= 30) {
                pending.join();
                press(minecraft);
                // Records the player's tick counter; stage 3 waits until it has advanced by 70.
                holdTick = minecraft.f_91074_.f_19797_;
                stage = 3;
            } else if (stage == 3 && minecraft.f_91074_.f_19797_ - holdTick >= 70) {
                // Read before the use key is released, unlike the server-side "released" check in
                // observe.
                row.put("clientUsingBeforeRelease", minecraft.f_91074_.m_6117_());
                screenshot(minecraft, "wand-node-" + CASES[fixture] + ".png");
                minecraft.f_91066_.f_92095_.m_7249_(false);
                minecraft.f_91072_.m_105277_(minecraft.f_91074_);
                stage = 4;
                frames = 0;
            } else if (stage == 4 && ++frames >= 12) {
                pending = server(minecraft, () -> { observe(minecraft); return null; });
                stage = 5;
            } else if (stage == 5 && pending.isDone()) {
                pending.join();
                // Moves to the next fixture; setup rebuilds the whole area, so one case leaves
                // nothing behind for the next.
                if (++fixture < CASES.length) {
                    pending = server(minecraft, () -> { setup(minecraft); return null; });
                    stage = 2;
                    frames = 0;
                } else {
                    // The covered case must leave the wand with no aer at all.
                    check((Integer) results.get(0).get("wandAir") == 0, "Wand charged through solid covering wood");
                    for (int i = 1; i < results.size(); i++) {
                        Map<String, Object> result = results.get(i);
                        int vis = (Integer) result.get("wandAir");
                        int left = (Integer) result.get("nodeAir");
                        check(vis > 0, "No natural client charge for " + CASES[i] + ": " + result);
                        // The node starts with 20 aer and the check counts one node point as 100
                        // wand units: if 15 remain on the node, the wand must hold exactly 500.
                        check(vis + left * 100 == 2000, "Vis not conserved for " + CASES[i]);
                        check((Boolean) result.get("released"), "Release retained the node target for " + CASES[i]);
                    }
                    proof.put("status", "PASS");
                    finish(minecraft);
                }
            }
        } catch (Throwable throwable) {
            // Records FAIL and still calls finish so the JSON is written; if finish itself fails,
            // that error escapes the tick handler wrapped.
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL wand node acceptance failed", throwable);
            try {
                finish(minecraft);
            } catch (Exception finishFailure) {
                throw new IllegalStateException(finishFailure);
            }
        }
    }

    /** Build the server-authoritative fixture and the legacy-shaped wand it will drain. */
    private void setup(Minecraft minecraft) throws Exception {
        net.minecraft.server.level.ServerLevel level = minecraft.m_91092_().m_129783_();
        // A single-player world has exactly one player, so index 0 is the probe's player.
        ServerPlayer player = level.m_6907_().get(0);
        level.m_8615_(6000);
        level.m_46469_().m_46170_(GameRules.f_46143_).m_151489_(0, minecraft.m_91092_());
        // Lays a floor at y 99 and overwrites y 100 to 104 across a 5 by 8 area (x -2..2, z
        // -1..6), clearing whatever the previous fixture placed.
        for (int x = -2; x <= 2; x++) for (int z = -1; z <= 6; z++) {
            level.m_46597_(new BlockPos(x, 99, z), Blocks.f_50069_.m_49966_());
            for (int y = 100; y <= 104; y++) level.m_46597_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_());
        }
        // Logs use meta 2 and the floating node uses blockAiry meta 0; ready() checks for the same
        // legacy key on the client.
        level.m_46597_(NODE, content.modernBlock(new HostWorldAccess.Block(
                fixture == 2 ? "Thaumcraft:blockAiry" : "Thaumcraft:blockMagicalLog", fixture == 2 ? 0 : 2)));
        if (fixture == 0) {
            // The covering log sits at the neighbour that ready() treats as the front; for the
            // other fixtures that spot must pass m_46859_ instead.
            level.m_46597_(NODE.m_122012_(), content.modernBlock(new HostWorldAccess.Block("Thaumcraft:blockMagicalLog", 1)));
        }

        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        // The reflection runs inside inLegacy and loads every Thaumcraft class through the legacy
        // loader.
        services.items().inLegacy(() -> {
            Class<?> aspect = loader.loadClass("thaumcraft.api.aspects.Aspect");
            air = aspect.getMethod("getAspect", String.class).invoke(null, "aer");
            aspects = loader.loadClass("thaumcraft.api.aspects.AspectList").getConstructor().newInstance();
            // Every node starts with exactly 20 aer, which the conservation check in tick relies
            // on.
            aspects.getClass().getMethod("add", aspect, int.class).invoke(aspects, air, 20);
            var tile = (github.com.gengyoubo.mfcl.content.LegacyBlockEntity) level.m_7702_(NODE);
            Object legacy = tile.legacy();
            legacy.getClass().getMethod("setAspects", aspects.getClass()).invoke(legacy, aspects);
            Class<?> nodeType = loader.loadClass("thaumcraft.api.nodes.NodeType");
            legacy.getClass().getMethod("setNodeType", nodeType).invoke(legacy,
                    nodeType.getField(fixture == 2 ? "NORMAL" : "PURE").get(null));
            // Pushes the changed aspects and node type out after both are set on the legacy tile.
            tile.synchronize();
            return null;
        });
        // Empties the inventory and selects slot 0, so the wand set next is the held item that
        // ready() and press() expect.
        player.m_150109_().m_6211_();
        player.m_150109_().f_35977_ = 0;
        player.m_21253_();
        player.m_21008_(InteractionHand.MAIN_HAND, content.stack("Thaumcraft:WandCasting", 0, 1, "{rod:\"wood\",cap:\"iron\"}"));
        player.m_8061_(EquipmentSlot.HEAD, content.stack("Thaumcraft:ItemGoggles", 0, 1, ""));
        // Teleports the player to x 0.5, y 100, z 0.5 facing yaw 0; atan2(0.12, 4) is about 0.03
        // radians, which gives a pitch of roughly 1.72 degrees.
        player.f_8906_.m_9774_(0.5, 100, 0.5, 0,
                (float) Math.toDegrees(Math.atan2(0.12, 4)));
        player.f_36095_.m_38946_();
        // A fresh row is appended straight away so a later failure still shows which fixture it
        // belongs to.
        row = new LinkedHashMap<>();
        row.put("fixture", CASES[fixture]);
        results.add(row);
    }

    /**
     * The client must show the world, no screen, the player within 0.1 of y 100 holding the wand,
     * and the fixture blocks synced from the server.
     */
    private boolean ready(Minecraft minecraft) {
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91080_ != null
                || minecraft.f_91074_.m_20186_() < 99.9 || minecraft.f_91074_.m_20186_() > 100.1
                || !minecraft.f_91074_.m_21205_().m_150930_(content.items().get("Thaumcraft:WandCasting"))) return false;
        HostWorldAccess.Block target = content.legacyBlock(minecraft.f_91073_.m_8055_(NODE));
        if (target == null || !target.legacyKey().equals(fixture == 2 ? "Thaumcraft:blockAiry" : "Thaumcraft:blockMagicalLog"))
            return false;
        HostWorldAccess.Block front = content.legacyBlock(minecraft.f_91073_.m_8055_(NODE.m_122012_()));
        return fixture == 0 ? front != null && front.legacyKey().equals("Thaumcraft:blockMagicalLog")
                : minecraft.f_91073_.m_46859_(NODE.m_122012_());
    }

    /**
     * Records the client's own hit result, tries a block use on a block hit and, if that result
     * fails m_19077_, a held-item use; it then holds the use key down through stage 3.
     */
    private void press(Minecraft minecraft) {
        var hit = minecraft.f_91077_;
        row.put("nativeHit", hit == null ? "null" : hit.m_6662_().toString());
        if (hit instanceof net.minecraft.world.phys.BlockHitResult block) {
            row.put("nativeHitPosition", block.m_82425_().m_123344_());
        }
        InteractionResult result = InteractionResult.PASS;
        if (hit instanceof net.minecraft.world.phys.BlockHitResult block
                && hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            result = minecraft.f_91072_.m_233732_(minecraft.f_91074_, InteractionHand.MAIN_HAND, block);
        }
        row.put("nativeBlockUse", result.toString());
        if (!result.m_19077_()) {
            row.put("nativeHeldUse", minecraft.f_91072_.m_233721_(minecraft.f_91074_, InteractionHand.MAIN_HAND).toString());
        }
        minecraft.f_91066_.f_92095_.m_7249_(true);
    }

    /**
     * Turns the server player's held stack into a legacy ItemStack and asks its item for the
     * stored aer through getVis.
     */
    private void observe(Minecraft minecraft) throws Exception {
        net.minecraft.server.level.ServerLevel level = minecraft.m_91092_().m_129783_();
        ServerPlayer player = level.m_6907_().get(0);
        LegacyServices services = content.services();
        ClassLoader loader = services.loader();
        services.items().inLegacy(() -> {
            Class<?> nbt = loader.loadClass("net.minecraft.item.ItemStack"), aspect =
                    loader.loadClass("thaumcraft.api.aspects.Aspect");
            var snapshot = content.gameplayStack(player.m_21205_());
            Object stack = services.items().materialize(snapshot);
            Object wand = nbt.getMethod("func_77973_b").invoke(stack);
            row.put("wandAir", wand.getClass().getMethod("getVis", nbt, aspect).invoke(wand, stack, air));
            row.put("nodeAir", aspects.getClass().getMethod("getAmount", aspect).invoke(aspects, air));
            // Counts as released only if the server player has stopped using the item and the
            // stack tag has no "IIUX" entry.
            row.put("released", !player.m_6117_() && !snapshot.tag().contains("IIUX"));
            return null;
        });
    }

    private void screenshot(Minecraft minecraft, String name) throws Exception {
        // The image is written under the game directory's screenshots folder, with the fixture
        // name in the file name.
        Path path = minecraft.f_91069_.toPath().resolve("screenshots/" + name);
        Files.createDirectories(path.getParent());
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) { image.m_85066_(path); }
    }

    private CompletableFuture<?> server(Minecraft minecraft, Callable<?> action) {
        // Checked exceptions from the action come back wrapped in IllegalStateException, and that
        // wrapped error is what join() rethrows on the client thread.
        return minecraft.m_91092_().m_18691_(() -> {
            try { return action.call(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
    }

    private void finish(Minecraft minecraft) throws Exception {
        // Set first so that any later tick, including one after a failure in this method, does
        // nothing.
        stage = 99;
        minecraft.f_91066_.f_92095_.m_7249_(false);
        // The report is overwritten on each run, whether it passed or failed.
        Path path = minecraft.f_91069_.toPath().resolve("logs/mfcl/wand-node-smoke.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_WAND_NODE_SMOKE {}", proof);
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }
}
