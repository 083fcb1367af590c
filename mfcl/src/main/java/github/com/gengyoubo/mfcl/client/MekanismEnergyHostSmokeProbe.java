/*
 * Runs a client-tick state machine that creates a fresh creative, peaceful world, then on the
 * server thread builds three energy paths from a legacy generator to a Mekanism basic energy cube:
 * direct, through one node block, and through a node plus two pipe blocks. After the setup task
 * finishes and 160 more ticks pass, a second server task checks that each cube received energy and
 * that no energy was lost. Results go into the proof map, which finish writes as JSON under
 * logs/mfcl before leaving the world and installing BookHostSmokeProbe. stage records progress,
 * and pending holds the current server task, whose failure is rethrown on the next tick. Any
 * exception, or passing the ten-minute deadline, ends the run through finish with status FAIL.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;

import org.lwjgl.glfw.GLFW;

/**
 * Installs a real Mekanism cube and requires every legacy sender/relay to push
 * Forge FE through the loaded Extra-Utilities relay logic into it.
 */
final class MekanismEnergyHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Serialized to JSON by finish; insertion order is kept, so the file reads mekanism, paths,
     * status, failure.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /**
     * sources and sinks are indexed by path number 0 to 2, while nodes holds only paths 1 and 2,
     * so the node for path p sits at index p-1.
     */
    private final List<BlockPos> sources = new ArrayList<>();
    private final List<BlockPos> sinks = new ArrayList<>();
    private final List<BlockPos> nodes = new ArrayList<>();
    /**
     * 0 waits for the title screen, 1 waits for the world to load, 2 lets energy flow, 3 waits for
     * verification, 99 is finished and turns tick into a no-op.
     */
    private int stage;
    private int frames;
    /**
     * Zero means not yet started; the first END tick sets it ten minutes ahead.
     */
    private long deadline;
    private CompletableFuture<?> pending;

    private MekanismEnergyHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        MekanismEnergyHostSmokeProbe probe = new MekanismEnergyHostSmokeProbe(content);
        // The lambda captures the probe, so its fields persist across ticks.
        MinecraftForge.EVENT_BUS.addListener(
            (TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (deadline == 0L)
                deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10L);
            // join rethrows the server task's exception so the catch below fails the probe at
            // once, instead of the run stalling in a stage until the deadline.
            if (pending != null && pending.isCompletedExceptionally())
                pending.join();
            if (System.nanoTime() > deadline)
                throw new IllegalStateException("Mekanism acceptance timed out at " + stage);
            // The world name gets a millisecond suffix so repeated runs never reuse a save.
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen &&
                mc.m_91265_() == null) {
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                mc.m_231466_().m_233157_(
                    "mfcl-mekanism-energy-" + System.currentTimeMillis(),
                    new LevelSettings("MFCL actual Mekanism energy", GameType.CREATIVE,
                        false, Difficulty.PEACEFUL, true, new GameRules(),
                        WorldDataConfiguration.f_244649_),
                    new WorldOptions(42L, false, false),
                    r -> r.m_175515_(Registries.f_256729_)
                        .m_246971_(WorldPresets.f_226438_).m_203334_()
                        .m_247748_());
                stage = 1;
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91080_ == null) {
                pending = server(() -> {
                    setup(mc.m_91092_().m_129783_(),
                        mc.m_91092_().m_6846_().m_11314_().get(0)
                            .m_20183_());
                    return true;
                });
                stage = 2;
                frames = 0;
            } else if (stage == 2 && pending.isDone() && ++frames > 160) {
                pending = server(() -> {
                    verify(mc.m_91092_().m_129783_());
                    return true;
                });
                stage = 3;
            } else if (stage == 3 && pending.isDone()) {
                // Rethrows any verify failure into the catch; reaching finish(null) means PASS.
                pending.join();
                finish(null);
            }
        } catch (Throwable t) {
            finish(t);
        }
    }

    /**
     * Schedules the action on the server thread; checked exceptions are wrapped so the returned
     * future completes exceptionally, which tick then detects.
     */
    private CompletableFuture<Boolean> server(Callable<Boolean> action) {
        return Minecraft.m_91087_().m_91092_().m_18691_(() -> {
            try {
                return action.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void setup(ServerLevel level, BlockPos origin) throws Exception {
        Block cube = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.fromNamespaceAndPath(
            "mekanism", "basic_energy_cube"));
        // An unknown id resolves to the block compared here, which is treated as Mekanism being
        // absent.
        if (cube == Blocks.f_50016_)
            throw new IllegalStateException("Actual Mekanism cube not installed");
        proof.put("mekanism", ModList.get().getModContainerById("mekanism")
            .orElseThrow().getModInfo().getVersion().toString());
        for (int path = 0; path < 3; path++) {
            // Paths lie side by side six blocks apart on z, each starting two blocks along x from
            // the player.
            BlockPos source = origin.m_7918_(2, 0, path * 6);
            sources.add(source);
            level.m_46597_(source,
                content.blocks().get("ExtraUtilities:generator").m_49966_());
            LegacyBlockEntity generator = (LegacyBlockEntity) level.m_7702_(source);
            Object legacyEntity = generator.legacy();
            Object storage = legacyEntity.getClass().getMethod("getStorage")
                .invoke(legacyEntity);
            // The 10_000 stored here is the total that verify expects to find split between
            // generator, node and cube.
            storage.getClass().getMethod("setEnergyStored", int.class)
                .invoke(storage, 10_000);
            legacyEntity.getClass().getField("coolDown").setDouble(
                legacyEntity, 0.0D);
            generator.synchronize();

            // Cube offset on x: path 0 puts it directly beside the generator, path 1 leaves room
            // for the node at +1, path 2 for the node at +1 and pipes at +2 and +3.
            int distance = path == 0 ? 1 : path == 1 ? 2 : 4;
            if (path > 0) {
                BlockPos node = source.m_122029_();
                nodes.add(node);
                level.m_46597_(node,
                    content.blocks().get("ExtraUtilities:extractor_base")
                        .m_49966_()
                        .m_61124_(ModernContentBridge.METADATA, 12));
            }
            if (path == 2) {
                for (int pipe = 2; pipe < 4; pipe++)
                    level.m_46597_(source.m_7918_(pipe, 0, 0),
                        content.blocks().get("ExtraUtilities:pipes").m_49966_());
            }
            BlockPos sink = source.m_7918_(distance, 0, 0);
            sinks.add(sink);
            level.m_46597_(sink, cube.m_49966_());
            // Fails fast if the cube's west face, which faces the chain, has no FE capability or
            // refuses a simulated 100 FE, so a bad sink is not mistaken for a transfer failure
            // later.
            IEnergyStorage energy = level.m_7702_(sink)
                .getCapability(ForgeCapabilities.ENERGY, Direction.WEST)
                .orElseThrow(() -> new IllegalStateException(
                    "Mekanism input exposes no Forge energy"));
            if (!energy.canReceive() || energy.receiveEnergy(100, true) <= 0)
                throw new IllegalStateException(
                    "Mekanism cube's west input rejects simulated FE");
        }
    }

    /**
     * Checks conservation per path: generator 6000 plus node 1000 plus cube 3000 equals 10_000 and
     * passes, whereas a cube at 0 fails even if the sum holds.
     */
    private void verify(ServerLevel level) throws Exception {
        ArrayList<Map<String, Object>> results = new ArrayList<>();
        for (int path = 0; path < 3; path++) {
            LegacyBlockEntity generator =
                (LegacyBlockEntity) level.m_7702_(sources.get(path));
            BlockEntity sink = level.m_7702_(sinks.get(path));
            int received = sink.getCapability(ForgeCapabilities.ENERGY, Direction.WEST)
                .orElseThrow(IllegalStateException::new).getEnergyStored();
            int remaining = generator.getCapability(ForgeCapabilities.ENERGY, null)
                .orElseThrow(IllegalStateException::new).getEnergyStored();
            int buffer = 0;
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("path", List.of("generator-cube", "generator-node-cube",
                "generator-node-pipes-cube").get(path));
            row.put("receivedFE", received);
            row.put("sourceRF", remaining);
            row.put("generatorPaused", generator.logicSuspended());
            if (path > 0) {
                LegacyBlockEntity node =
                    (LegacyBlockEntity) level.m_7702_(nodes.get(path - 1));
                buffer = node.getCapability(ForgeCapabilities.ENERGY, null)
                    .orElseThrow(IllegalStateException::new).getEnergyStored();
                row.put("nodeRF", buffer);
                row.put("nodePaused", node.logicSuspended());
            }
            results.add(row);
            // Stored before the check, so the failing row is already in the JSON that finish
            // writes.
            proof.put("paths", results);
            if (received <= 0 || remaining + buffer + received != 10_000 ||
                generator.logicSuspended() ||
                path > 0 && ((LegacyBlockEntity) level.m_7702_(nodes.get(path - 1)))
                    .logicSuspended())
                throw new IllegalStateException("Actual tick transfer failed: " + row);
        }
    }

    private void finish(Throwable failure) {
        // Guards against a second call; setting 99 also stops further ticks.
        if (stage == 99) return;
        stage = 99;
        Minecraft mc = Minecraft.m_91087_();
        proof.put("status", failure == null ? "PASS" : "FAIL");
        if (failure != null) {
            proof.put("failure", failure.toString());
            LogUtils.getLogger()
                .error("MFCL_MEKANISM_ENERGY_FAIL", failure);
        }
        try {
            Path path = mc.f_91069_.toPath()
                .resolve("logs/mfcl/mekanism-energy-smoke.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder()
                .setPrettyPrinting().create().toJson(proof));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Leaves the test world only when one is loaded, then returns to the title screen.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91152_(new TitleScreen());
        // Hands control to the next probe, which starts from the title screen this method just
        // opened.
        BookHostSmokeProbe.install(content);
    }
}
