package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;

import github.com.gengyoubo.mfcl.bridge.LegacyDimensions;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTravel;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Client check of travel into the Outer Lands in a fresh world. On the integrated server the
 * player is sent there the original way, through the original player list with Thaumcraft's own
 * teleporter, which for a host-backed player becomes a host transfer. The player must then stand
 * in the Outer Lands host level, on the server and on the client, within 200 ticks. The report goes
 * to logs/mfcl/outer-travel-smoke.json, then the world is left and the client stops.
 */
final class OuterTravelSmokeProbe {
    private static final String HOST_KEY = "thaumcraft:outer_lands";
    private static final String TELEPORTER = "thaumcraft.common.lib.world.dim.TeleporterThaumcraft";
    private static final ResourceKey<Level> OUTER = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(HOST_KEY));
    private static final int WAIT_TICKS = 200;

    private final ModernContentBridge content;
    private int stage;
    private int ticks;
    private boolean done;
    private CompletableFuture<?> pending;

    private OuterTravelSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        OuterTravelSmokeProbe probe = new OuterTravelSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || done) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // A failed server task fails the probe on the next tick.
            if (pending != null && pending.isCompletedExceptionally()) pending.join();
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                stage = 1;
                mc.m_231466_().m_233157_("mfcl-outer-travel-" + System.currentTimeMillis(),
                        new LevelSettings("Outer travel", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                UUID id = mc.f_91074_.m_20148_();
                pending = mc.m_91092_().m_18707_(() -> send(mc, id));
                stage = 2;
            } else if (stage == 2 && pending.isDone()) {
                UUID id = mc.f_91074_.m_20148_();
                pending = mc.m_91092_().m_18691_(() -> {
                    ServerLevel outer = mc.m_91092_().m_129880_(OUTER);
                    return outer != null && outer.m_8791_(id) != null;
                });
                stage = 3;
            } else if (stage == 3 && pending.isDone()) {
                boolean arrived = Boolean.TRUE.equals(pending.join());
                if (arrived && mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(OUTER)) {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("status", "PASS");
                    result.put("dimension", HOST_KEY);
                    result.put("ticks", ticks);
                    finish(mc, result);
                } else if (++ticks >= WAIT_TICKS) {
                    throw new IllegalStateException("Player did not arrive in the Outer Lands"
                            + (arrived ? " on the client" : " on the server"));
                } else {
                    stage = 2;
                }
            }
        } catch (Throwable throwable) {
            finish(mc, Map.of("status", "FAIL", "failure", throwable.toString()));
        }
    }

    /** Runs on the server: the original player travels with Thaumcraft's teleporter. */
    private void send(Minecraft mc, UUID id) {
        try {
            LegacyServices services = content.services();
            LegacyDimensions.Definition outer = services.dimensions().byHostKey(HOST_KEY);
            if (outer == null) throw new IllegalStateException("Outer Lands dimension is not registered");
            ServerLevel level = mc.m_91092_().m_129783_();
            services.items().inLegacy(() -> {
                Object world = services.worlds().findBound(level);
                if (world == null) throw new IllegalStateException("No original world for the overworld");
                Object player = LegacyWorlds.entity(world, id);
                if (player == null) throw new IllegalStateException("No original player");
                Object server = LegacyTravel.legacyServer(player);
                Object target = LegacyTravel.serverWorld(server, outer.legacyId());
                ClassLoader loader = services.loader();
                Object teleporter = loader.loadClass(TELEPORTER)
                        .getConstructor(loader.loadClass("net.minecraft.world.WorldServer")).newInstance(target);
                LegacyTravel.transferPlayer(LegacyTravel.configurationManager(server), player, outer.legacyId(), teleporter);
                return null;
            });
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    private void finish(Minecraft mc, Map<String, ?> result) {
        // Set first so no later tick reruns the probe, even when writing the result throws.
        done = true;
        try {
            Path path = mc.f_91069_.toPath().resolve("logs/mfcl/outer-travel-smoke.json");
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91399_();
        }
        mc.m_91395_();
    }
}
