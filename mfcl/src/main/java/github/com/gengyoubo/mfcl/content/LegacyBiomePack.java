package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyBiomes;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Writes a data-pack biome for each registered original biome, so the host knows the legacy
 * biomes under their keys with the climate and colours the original declared.
 */
final class LegacyBiomePack {
    private LegacyBiomePack() {
    }

    static void generate(LegacyContentPack pack, LegacyBiomes biomes) throws IOException {
        for (LegacyBiomes.Definition biome : biomes.definitions()) {
            ResourceLocation id = LegacyRegistryIds.id(biome.key());
            pack.json("data/" + id.m_135827_() + "/worldgen/biome/" + id.m_135815_() + ".json", json(biome));
        }
    }

    /** The host biome: climate from the original, and the sampled colours with the alpha dropped. */
    static Map<String, Object> json(LegacyBiomes.Definition biome) {
        Map<String, Object> effects = new LinkedHashMap<>();
        effects.put("sky_color", biome.sky() & 0xFFFFFF);
        effects.put("fog_color", 0xC0D8FF);
        effects.put("water_color", biome.water() & 0xFFFFFF);
        effects.put("water_fog_color", 0x050533);
        effects.put("grass_color", biome.grass() & 0xFFFFFF);
        effects.put("foliage_color", biome.foliage() & 0xFFFFFF);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("has_precipitation", biome.precipitation());
        json.put("temperature", biome.temperature());
        json.put("downfall", biome.downfall());
        json.put("effects", effects);
        json.put("spawners", Map.of());
        json.put("spawn_costs", Map.of());
        json.put("carvers", Map.of());
        json.put("features", List.of());
        return json;
    }
}
