package github.com.gengyoubo.mfcl.content;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyDimensions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Server acceptance of the Outer Lands host dimension, in two runs like ServerHostSmokeProbe. The
 * write run checks that Thaumcraft's Outer Lands is registered with an original dimension id and
 * has a host level shaped as LegacyDimensionPack writes it, places a marker block in that level,
 * saves the world and records the marker and the id. The verify run, after a restart, checks that
 * the dimension kept its id and the marker survived in the Outer Lands level. Reports go to
 * logs/mfcl/outer-lands-smoke-write.json and -verify.json.
 */
final class OuterLandsSmokeProbe {
    /** The host key ThaumcraftOuterLands registers the dimension under. */
    private static final String HOST_KEY = "thaumcraft:outer_lands";
    /** Ticks between the first tick (setup or read) and the checks. */
    private static final int SETTLE_TICKS = 20;

    private final ModernContentBridge content;
    private final boolean write;
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /** After five minutes of wall-clock time the run fails instead of hanging. */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
    private State state;
    private long started = -1;
    private boolean done;

    private OuterLandsSmokeProbe(ModernContentBridge content, boolean write) {
        this.content = content;
        this.write = write;
    }

    static void install(ModernContentBridge content, boolean write) {
        OuterLandsSmokeProbe probe = new OuterLandsSmokeProbe(content, write);
        MinecraftForge.EVENT_BUS.addListener(probe::tick);
    }

    private void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || done) return;
        MinecraftServer server = event.getServer();
        try {
            if (System.nanoTime() > deadline) throw new IllegalStateException("Outer Lands acceptance timed out");
            ServerLevel overworld = server.m_129783_();
            if (started < 0) {
                proof.put("phase", write ? "write" : "verify");
                state = write ? setup(server) : read();
                started = overworld.m_46467_();
                return;
            }
            if (overworld.m_46467_() - started < SETTLE_TICKS) return;
            verify(server);
            if (write) {
                if (!server.m_195514_(false, true, true)) throw new IllegalStateException("World save reported failure");
                proof.put("saved", true);
                Files.writeString(statePath(), new Gson().toJson(state));
            } else {
                proof.put("stateSurvivedRestart", true);
            }
            proof.put("status", "PASS");
            finish(server, null);
        } catch (Throwable failure) {
            proof.put("status", "FAIL");
            proof.put("failure", failure.toString());
            finish(server, failure);
        }
    }

    /** The registered definition; the probe fails when Thaumcraft did not register the dimension. */
    private LegacyDimensions.Definition definition() {
        LegacyDimensions.Definition definition = content.services().dimensions().byHostKey(HOST_KEY);
        if (definition == null) throw new IllegalStateException("Outer Lands dimension is not registered");
        return definition;
    }

    private static ServerLevel outerLevel(MinecraftServer server) {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(HOST_KEY));
        ServerLevel level = server.m_129880_(key);
        if (level == null) throw new IllegalStateException("No host level for " + HOST_KEY);
        return level;
    }

    private State setup(MinecraftServer server) {
        LegacyDimensions.Definition definition = definition();
        ServerLevel outer = outerLevel(server);
        // The marker sits well inside the 0..256 build height the generated dimension type gives.
        BlockPos marker = new BlockPos(8, 200, 8);
        if (!outer.m_46597_(marker, Blocks.f_50069_.m_49966_()))
            throw new IllegalStateException("Outer Lands level refused the marker block");
        return new State(definition.legacyId(), marker.m_123341_(), marker.m_123342_(), marker.m_123343_());
    }

    private void verify(MinecraftServer server) {
        LegacyDimensions.Definition definition = definition();
        if (definition.legacyId() != state.legacyId())
            throw new IllegalStateException("Outer Lands dimension id changed: " + state.legacyId() + " -> " + definition.legacyId());
        // The id must lead back to the same definition, which legacy travel looks dimensions up by.
        if (content.services().dimensions().byLegacyId(definition.legacyId()) != definition)
            throw new IllegalStateException("Outer Lands id does not resolve to its definition");
        proof.put("legacyDimensionId", definition.legacyId());
        ServerLevel outer = outerLevel(server);
        if (outer.m_141937_() != 0 || outer.m_141928_() != 256)
            throw new IllegalStateException("Outer Lands level is not 256 blocks high from y 0: "
                    + outer.m_141937_() + " + " + outer.m_141928_());
        proof.put("hostLevel", HOST_KEY);
        BlockPos marker = new BlockPos(state.x(), state.y(), state.z());
        if (!outer.m_8055_(marker).m_60713_(Blocks.f_50069_))
            throw new IllegalStateException("Outer Lands marker missing at " + marker + ": " + outer.m_8055_(marker));
        proof.put("marker", true);
    }

    private State read() throws Exception {
        Path path = statePath();
        if (!Files.isRegularFile(path)) throw new IllegalStateException("Run outer-write first; missing " + path);
        return new Gson().fromJson(Files.readString(path), State.class);
    }

    private static Path statePath() throws Exception {
        Path path = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/outer-lands-smoke-state.json");
        Files.createDirectories(path.getParent());
        return path;
    }

    /** done is set first, so later ticks do nothing even if reporting throws. */
    private void finish(MinecraftServer server, Throwable failure) {
        done = true;
        try {
            Path report = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/outer-lands-smoke-" + (write ? "write" : "verify") + ".json");
            Files.createDirectories(report.getParent());
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        } catch (Exception ignored) {}
        if (failure == null) LogUtils.getLogger().info("MFCL_OUTER_LANDS_SMOKE_PASS: {}", proof);
        else LogUtils.getLogger().error("MFCL_OUTER_LANDS_SMOKE_FAIL: " + proof, failure);
        server.m_7570_(false);
    }

    /** The record components become the JSON keys of the state file. */
    private record State(int legacyId, int x, int y, int z) {}
}
