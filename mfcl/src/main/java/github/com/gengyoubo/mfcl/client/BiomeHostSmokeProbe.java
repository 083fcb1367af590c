package github.com.gengyoubo.mfcl.client;

import com.google.gson.GsonBuilder;

import github.com.gengyoubo.mfcl.bridge.LegacyBiomes;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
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

/**
 * Client check of original biomes in a fresh world: every original biome must be a host biome of
 * the world under its mapped id and resolve back to itself on the original side, and the biome
 * the client reads under the player must resolve to an original biome, directly or through its
 * counterpart. The report goes to logs/mfcl/biome-smoke.json, then the world is left and the
 * client stops.
 */
final class BiomeHostSmokeProbe {
    private final ModernContentBridge content;
    private int stage;
    private boolean done;

    private BiomeHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        BiomeHostSmokeProbe probe = new BiomeHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> probe.tick(event));
    }

    private void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || done) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (stage == 0 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                stage = 1;
                mc.m_231466_().m_233157_("mfcl-biomes-" + System.currentTimeMillis(),
                        new LevelSettings("Biomes", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_),
                        new WorldOptions(42L, false, false),
                        access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } else if (stage == 1 && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                finish(mc, check(mc));
            }
        } catch (Throwable throwable) {
            finish(mc, Map.of("status", "FAIL", "failure", throwable.toString()));
        }
    }

    private Map<String, Object> check(Minecraft mc) {
        LegacyBiomes biomes = content.services().biomes();
        Registry<Biome> host = mc.f_91073_.m_9598_().m_175515_(Registries.f_256952_);
        List<String> missing = new ArrayList<>();
        for (LegacyBiomes.Definition definition : biomes.definitions()) {
            ResourceLocation id = ModernContentBridge.id(definition.key());
            if (!host.m_7804_(id)) missing.add(definition.key() + " as " + id);
            else if (!definition.key().equals(biomes.key(biomes.exact(definition.key())))) missing.add(definition.key() + " does not resolve to itself");
        }
        if (biomes.definitions().isEmpty()) throw new IllegalStateException("No original biomes were registered");
        if (!missing.isEmpty()) throw new IllegalStateException("Original biomes without a host biome: " + missing);
        String underPlayer = ClientBiomeQueries.key(mc.f_91074_.m_20183_());
        // Throws when neither the biome nor its counterpart is known on the original side.
        String original = biomes.key(biomes.resolve(underPlayer));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "PASS");
        result.put("originalBiomes", biomes.definitions().size());
        result.put("hostBiomeUnderPlayer", underPlayer);
        result.put("originalBiomeUnderPlayer", original);
        return result;
    }

    private void finish(Minecraft mc, Map<String, ?> result) {
        // Set first so no later tick reruns the probe, even when writing the result throws.
        done = true;
        try {
            Path path = mc.f_91069_.toPath().resolve("logs/mfcl/biome-smoke.json");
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
