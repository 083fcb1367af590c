package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyBiomes;
import github.com.gengyoubo.mfcl.bridge.LegacyDimensions;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Writes a dimension type and a dimension for each mirrored original dimension outside the
 * minecraft namespace. The terrain comes from the original world, which LegacyDimensionHost fills
 * in, so the host generator is an empty flat world over the dimension's biome, 256 blocks high from
 * y 0 as in the original. With Thaumcraft's biomes registered, the host overworld's vanilla noise
 * biomes are wrapped in mfcl:thaumcraft_biomes with their weights.
 */
final class LegacyDimensionPack {
    private LegacyDimensionPack() {
    }

    static void generate(LegacyContentPack pack, LegacyDimensions dimensions, LegacyBiomes biomes) throws IOException {
        Map<String, Object> overworld = overworld(biomes.definitions());
        if (overworld != null) pack.json("data/minecraft/dimension/overworld.json", overworld);
        for (LegacyDimensions.Definition dimension : dimensions.definitions()) {
            ResourceLocation id = ResourceLocation.parse(dimension.hostKey());
            // The vanilla dimensions already exist on the host.
            if (id.m_135827_().equals("minecraft")) continue;
            pack.json("data/" + id.m_135827_() + "/dimension_type/" + id.m_135815_() + ".json", type(dimension));
            pack.json("data/" + id.m_135827_() + "/dimension/" + id.m_135815_() + ".json", Map.of(
                    "type", id.toString(),
                    "generator", Map.of(
                            "type", "minecraft:flat",
                            "settings", Map.of(
                                    "biome", LegacyRegistryIds.id(dimension.biome()).toString(),
                                    "layers", List.of(),
                                    "lakes", false,
                                    "features", false))));
        }
    }

    /** The vanilla overworld with the magical forest and tainted land placed by their weights; null without them. */
    static Map<String, Object> overworld(List<LegacyBiomes.Definition> biomes) {
        LegacyBiomes.Definition forest = null, taint = null;
        for (LegacyBiomes.Definition biome : biomes) {
            if (biome.key().equals("thaumcraft:magical_forest")) forest = biome;
            if (biome.key().equals("thaumcraft:tainted_land")) taint = biome;
        }
        if (forest == null || taint == null) return null;
        return Map.of(
                "type", "minecraft:overworld",
                "generator", Map.of(
                        "type", "minecraft:noise",
                        "settings", "minecraft:overworld",
                        "biome_source", Map.of(
                                "type", "mfcl:thaumcraft_biomes",
                                "source", Map.of("type", "minecraft:multi_noise", "preset", "minecraft:overworld"),
                                "magical_forest", LegacyRegistryIds.id(forest.key()).toString(),
                                "tainted_land", LegacyRegistryIds.id(taint.key()).toString(),
                                "forest_weight", forest.weight(),
                                "taint_weight", taint.weight())));
    }

    /** A dimension without sky has no daylight and a ceiling; only surface worlds are natural. */
    static Map<String, Object> type(LegacyDimensions.Definition dimension) {
        LegacyDimensions.Provider provider = dimension.provider();
        Map<String, Object> json = new LinkedHashMap<>();
        if (provider.fixedTime() != null) json.put("fixed_time", provider.fixedTime().longValue());
        json.put("has_skylight", !provider.noSky());
        json.put("has_ceiling", provider.noSky());
        json.put("ultrawarm", false);
        json.put("natural", provider.surface());
        json.put("coordinate_scale", 1.0);
        json.put("bed_works", provider.respawn());
        json.put("respawn_anchor_works", false);
        json.put("min_y", 0);
        json.put("height", 256);
        json.put("logical_height", 256);
        json.put("infiniburn", "#minecraft:infiniburn_overworld");
        json.put("effects", provider.noSky() ? "minecraft:the_nether" : "minecraft:overworld");
        json.put("ambient_light", provider.noSky() ? 0.1 : 0.0);
        json.put("piglin_safe", false);
        json.put("has_raids", provider.surface());
        json.put("monster_spawn_light_level", 0);
        json.put("monster_spawn_block_light_limit", 0);
        return json;
    }
}
