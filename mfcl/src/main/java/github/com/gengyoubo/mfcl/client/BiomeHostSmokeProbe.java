/*
 * Runs an unattended check as a state machine on client end-phase ticks. Stage 0 waits for the
 * title screen with m_91265_ null, hides the window and creates a fresh creative world. Stage 1,
 * once f_91074_ is set and f_91080_ is null, schedules place on the server thread. Stage 2 waits
 * until that task is done and SYNC_TICKS further ticks have passed, then checks the client level.
 * proof collects the results, and finish writes and logs it on both pass and failure before
 * leaving the world. Stage 99 marks the probe as done.
 */
package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyBiomes;
import github.com.gengyoubo.mfcl.content.HostBiomeQueries;
import github.com.gengyoubo.mfcl.content.LegacyRegistryIds;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Puts every original biome into the host world in one GUI world session: each biome's host key
 * is written into its own column beside the player, read back on the server, reaches the client
 * level and gets a Vanilla counterpart from the original climate the host loaded. The report
 * goes to logs/mfcl/biome-smoke.json.
 */
final class BiomeHostSmokeProbe {
    /** Client ticks the columns are given to reach the client. */
    private static final int SYNC_TICKS = 40;
    /**
     * Supplies the declared original biome definitions that place iterates.
     */
    private final ModernContentBridge content;
    /**
     * Insertion-ordered, so the JSON report keeps the order in which entries were added.
     */
    private final Map<String, Object> proof = new LinkedHashMap<>();
    /** Host biome key by the column (x, the player's z) that holds it. */
    private final Map<BlockPos, String> columns = new LinkedHashMap<>();
    /**
     * Four minutes from construction. The deadline is checked every tick, and the failure message
     * names the stage reached.
     */
    private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
    /**
     * The server-thread task started in stage 1; stage 2 joins it.
     */
    private CompletableFuture<?> pending;
    private int stage;
    /**
     * Ticks counted in stage 2, and only after the server task is done.
     */
    private int frames;

    private BiomeHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        BiomeHostSmokeProbe probe = new BiomeHostSmokeProbe(content);
        // The listener keeps the probe alive; it is never unregistered, so stage 99 is what stops
        // further work.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private void tick(TickEvent.ClientTickEvent event) {
        // Only end-phase ticks advance the probe, and stage 99 makes every later tick return at
        // once.
        if (event.phase != TickEvent.Phase.END || stage == 99) return;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            check(System.nanoTime() < deadline, "Biome probe timed out at " + stage);
            if (stage == 0 && minecraft.f_91080_ instanceof TitleScreen && minecraft.m_91265_() == null) {
                GLFW.glfwHideWindow(minecraft.m_91268_().m_85439_());
                minecraft.f_91066_.f_92126_ = false;
                minecraft.f_91066_.m_231984_().m_231514_(2);
                // The save name carries the current time in milliseconds, so every run creates a
                // new world; the seed is fixed at 42.
                minecraft.m_231466_().m_233157_("mfcl-biomes-" + System.currentTimeMillis(),
                        new LevelSettings("MFCL biomes", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                                new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(42, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
                stage = 1;
            } else if (stage == 1 && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                // place runs on the server thread, while client ticks keep arriving and polling
                // pending.
                pending = server(minecraft, () -> { place(minecraft); return null; });
                stage = 2;
                frames = 0;
            } else if (stage == 2 && pending.isDone() && ++frames >= SYNC_TICKS) {
                // join rethrows a failure from place, which the catch below turns into a FAIL
                // report.
                pending.join();
                client();
                proof.put("status", "PASS");
                finish(minecraft);
            }
        } catch (Throwable throwable) {
            proof.put("status", "FAIL");
            proof.put("failure", throwable.toString());
            LogUtils.getLogger().error("MFCL biome acceptance failed", throwable);
            try {
                // A failure inside finish escapes the listener wrapped; stage is already 99 by
                // then, so finish does not run again.
                finish(minecraft);
            } catch (Exception finishFailure) {
                throw new IllegalStateException(finishFailure);
            }
        }
    }

    /** Writes each original biome into its own column, 4 blocks apart, and reads it back on the server. */
    private void place(Minecraft minecraft) {
        ServerLevel level = minecraft.m_91092_().m_129783_();
        // Columns line up along x from the position of the first entry in m_6907_, keeping its y
        // and z. Example: origin x = 10 puts the columns at 14, 18, 22 and so on.
        BlockPos origin = level.m_6907_().get(0).m_20183_();
        Map<String, String> counterparts = new LinkedHashMap<>();
        int column = 0;
        for (LegacyBiomes.Definition biome : content.services().biomes().definitions()) {
            String key = LegacyRegistryIds.id(biome.key()).toString();
            BlockPos at = origin.m_7918_(4 * ++column, 0, 0);
            // Each key is written and then read back at once on the server, so a column that did
            // not take its key fails right there.
            HostBiomeQueries.set(level, at.m_123341_(), at.m_123343_(), key);
            check(key.equals(HostBiomeQueries.key(level, at)), "Server column did not take " + key);
            String counterpart = HostBiomeQueries.counterpart(key);
            // Only modded keys are classified, from the climate of the biome the host loaded for the key,
            // which must be the original's; a minecraft: key is its own counterpart.
            Biome host = level.m_204166_(at).m_203334_();
            // && binds tighter than ||, so a minecraft: key passes outright, while any other key
            // needs exact equality of both temperature and downfall.
            check(key.startsWith("minecraft:") || host.m_47554_() == biome.temperature()
                    && host.getModifiedClimateSettings().f_47683_() == biome.downfall(),
                    "Host biome " + key + " lacks the original climate its counterpart is classified from");
            // A null counterpart is reported as the key itself.
            counterparts.put(key, counterpart == null ? key : counterpart);
            columns.put(at, key);
        }
        // A run that declares no biomes fails instead of passing with nothing checked.
        check(!columns.isEmpty(), "No original biomes were declared");
        proof.put("serverColumns", counterparts);
    }

    /** Every column shows its biome in the client level too. */
    private void client() {
        for (Map.Entry<BlockPos, String> column : columns.entrySet()) {
            // Runs on the client thread after the wait, reading each column back through the
            // client level.
            String seen = ClientBiomeQueries.key(column.getKey());
            check(column.getValue().equals(seen), "Client column shows " + seen + " instead of " + column.getValue());
        }
        proof.put("clientColumns", columns.size());
    }

    private CompletableFuture<?> server(Minecraft minecraft, Callable<?> action) {
        // Checked exceptions are wrapped, so a failing action completes the future exceptionally
        // and join rethrows it.
        return minecraft.m_91092_().m_18691_(() -> {
            try { return action.call(); } catch (Exception failure) { throw new IllegalStateException(failure); }
        });
    }

    private void finish(Minecraft minecraft) throws Exception {
        // The stage is set first, so a failure partway through finish is not retried on a later
        // tick.
        stage = 99;
        // The report path is resolved under f_91069_.
        Path path = minecraft.f_91069_.toPath().resolve("logs/mfcl/biome-smoke.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        LogUtils.getLogger().info("MFCL_BIOME_SMOKE {}", proof);
        // The calls on f_91073_ are made only when it is non-null; m_91395_ then runs in either
        // case.
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_7462_();
            minecraft.m_91399_();
        }
        minecraft.m_91395_();
    }
}
