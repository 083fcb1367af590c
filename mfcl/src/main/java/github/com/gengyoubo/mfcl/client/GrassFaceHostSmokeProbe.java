/*
 * Runs a one-shot client-side smoke test driven by client ticks. Once the title screen is showing,
 * it builds a creative, peaceful level with seed 42 and hands it to m_233157_. Once a player and
 * level exist and no screen is open, it places a Thaumcraft ore block and counts the geometry the
 * legacy renderer emits for it beside three different neighbours. The outcome is written as JSON
 * by finish, which then shuts the client down; stage and done are the only state kept between
 * ticks.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyBlockRendering;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

final class GrassFaceHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * 0 waits for the title screen and 1 waits for a playable level; stage never goes past 1,
     * because finish sets done instead.
     */
    private int stage;
    private boolean done;

    private GrassFaceHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        GrassFaceHostSmokeProbe probe = new GrassFaceHostSmokeProbe(content);
        // The listener fires on every client tick for the life of the client, so tick itself must
        // drop START-phase events and everything after done.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || done) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
                mc.f_91066_.f_92126_ = false;
                mc.f_91066_.m_231984_().m_231514_(2);
                // Advanced before the level call so the next tick cannot repeat this branch; if
                // the call throws, the catch reports FAIL.
                stage = 1;
                mc.m_231466_().m_233157_("mfcl-grass-face-" + System.currentTimeMillis(),
                        new LevelSettings("Grass face", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                String ore = "Thaumcraft:blockCustomOre";
                BlockPos position = mc.f_91074_.m_20183_().m_6630_(8);
                BlockPos east = position.m_122029_();
                mc.f_91073_.m_7731_(position, content.blocks().get(ore).m_49966_().m_61124_(ModernContentBridge.METADATA, 0), 2);
                ArrayList<Integer> counts = new ArrayList<>();
                ArrayList<String> neighbours = new ArrayList<>();
                for (Block neighbour : List.of(Blocks.f_50016_, Blocks.f_50034_, Blocks.f_50440_)) {
                    mc.f_91073_.m_7731_(east, neighbour.m_49966_(), 2);
                    LegacyBlockRendering.View view = content.renderView(mc.f_91073_, position);
                    neighbours.add(view.block(1, 0, 0).toString());
                    // The lookup fakes a tiny world: the ore at the origin, the neighbour as the
                    // view maps it at (1,0,0), and minecraft:air everywhere else. Summing geometry
                    // sizes over all layers gives the face count for that neighbour.
                    counts.add(content.blockRendering().capture(ore, 0, (x, y, z) -> x == 0 && y == 0 && z == 0
                            ? new HostWorldAccess.Block(ore, 0)
                            : x == 1 && y == 0 && z == 0
                            ? view.block(x, y, z)
                            : new HostWorldAccess.Block("minecraft:air", 0)).stream().mapToInt(layer -> layer.geometry().size()).sum());
                }
                // Counts line up with the loop order of neighbours: the first two must leave all
                // six faces, and the third must hide exactly the shared face, so a result such as
                // [6, 6, 6] fails.
                if (!counts.equals(List.of(6, 6, 5))) {
                    throw new IllegalStateException("Incorrect face counts " + counts + " mapped " + neighbours);
                }
                finish(mc, Map.of("status", "PASS", "faceCounts", counts, "mappedNeighbours", neighbours));
            }
        } catch (Throwable throwable) {
            // This also catches a failure thrown by finish while it reports PASS, in which case
            // the same JSON file is rewritten with FAIL.
            finish(mc, Map.of("status", "FAIL", "failure", throwable.toString()));
        }
    }

    private void finish(Minecraft mc, Map<String, ?> result) {
        // Set first so that no later tick re-enters the probe, even if writing the report throws.
        done = true;
        try {
            Path path = mc.f_91069_.toPath().resolve("logs/mfcl/grass-face-smoke.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        // A failure raised during stage 0 has no level loaded, so only m_91395_ runs in that case.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
