// Stand-in for Minecraft's BiomeSource: picks the biome of each cell, out of the biomes it lists; its codec is chosen by the "type" field.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource implements BiomeResolver {
    /** Reads any registered biome source: its type names the codec in the biome source registry. */
    public static final Codec<BiomeSource> f_47888_ = json -> {
        ResourceLocation type = ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString());
        Codec<? extends BiomeSource> codec = BuiltInRegistries.BIOME_SOURCE.m_7745_(type);
        if (codec == null) throw new IllegalArgumentException("Unknown biome source type " + type);
        return codec.parse(json);
    };

    private Set<Holder<Biome>> possibleBiomes;

    protected abstract Codec<? extends BiomeSource> m_5820_();

    protected abstract Stream<Holder<Biome>> m_274359_();

    /** The biomes this source can give, collected once. */
    public Set<Holder<Biome>> m_207840_() {
        if (possibleBiomes == null) possibleBiomes = m_274359_().distinct().collect(Collectors.toCollection(LinkedHashSet::new));
        return possibleBiomes;
    }
}
