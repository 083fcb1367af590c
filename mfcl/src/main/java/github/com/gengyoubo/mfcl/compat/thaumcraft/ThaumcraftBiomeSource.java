/*
 * Wraps another BiomeSource and swaps some vanilla land biomes for a magical forest or tainted
 * land biome, chosen by climate noise bands sized from two weights. CODEC stores the wrapped
 * source, both biome holders and both weights, while the bands are recomputed in the constructor
 * instead of being serialized. The possible-biome stream adds each extra biome only when its
 * weight is positive. This matches the lookup, where a zero weight gives a zero band that no noise
 * value can fall inside.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

public final class ThaumcraftBiomeSource extends BiomeSource {
    /**
     * Weights decode only within 0 to 10000. The constructor itself does not check the range.
     */
    public static final Codec<ThaumcraftBiomeSource> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    BiomeSource.f_47888_.fieldOf("source").forGetter(value -> value.source),
                    Biome.f_47431_.fieldOf("magical_forest").forGetter(value -> value.forest),
                    Biome.f_47431_.fieldOf("tainted_land").forGetter(value -> value.taint),
                    Codec.intRange(0, 10_000).fieldOf("forest_weight").forGetter(value -> value.forestWeight),
                    Codec.intRange(0, 10_000).fieldOf("taint_weight").forGetter(value -> value.taintWeight))
                    .apply(instance, ThaumcraftBiomeSource::new));
    /**
     * Only minecraft-namespace biomes with one of these paths can be replaced. Every other biome,
     * modded ones included, passes through unchanged.
     */
    private static final Set<String> LAND = Set.of(
            "plains", "sunflower_plains", "forest", "flower_forest", "birch_forest",
            "old_growth_birch_forest", "dark_forest");

    private final BiomeSource source;
    private final Holder<Biome> forest;
    private final Holder<Biome> taint;
    private final int forestWeight;
    private final int taintWeight;
    /**
     * Makes the null-biome warning log at most once per instance, even under concurrent lookups.
     */
    private final AtomicBoolean warnedMissingBiome = new AtomicBoolean();
    private final double forestBand;
    private final double taintBand;

    public ThaumcraftBiomeSource(
            BiomeSource source, Holder<Biome> forest, Holder<Biome> taint,
            int forestWeight, int taintWeight) {
        this.source = source;
        this.forest = forest;
        this.taint = taint;
        this.forestWeight = forestWeight;
        this.taintWeight = taintWeight;
        // The fixed 50 keeps each band below 0.5. With both weights at 25, the total is 100 and
        // each band is 0.25. With both at 10000, each band is about 0.499.
        double total = 50.0D + forestWeight + taintWeight;
        this.forestBand = forestWeight / total;
        this.taintBand = taintWeight / total;
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return CODEC;
    }

    /**
     * The wrapped source's biomes come first, and the two extra holders follow only for positive
     * weights.
     */
    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return Stream.concat(source.m_207840_().stream(), Stream.of(
                forestWeight > 0 ? forest : null,
                taintWeight > 0 ? taint : null)
                .filter(Objects::nonNull));
    }

    /**
     * Asks the wrapped source first and considers replacing only keyed vanilla LAND biomes.
     * Anything else, including keyless holders, is returned as is.
     */
    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        Holder<Biome> natural = source.m_203407_(x, y, z, sampler);
        if (natural == null) {
            if (warnedMissingBiome.compareAndSet(false, true)) {
                LogUtils.getLogger().warn(
                        "Wrapped biome source {} returned null; using a fallback biome",
                        source.getClass().getName());
            }
            // Fallback for a null result, tried in order. First, the first possible biome whose
            // key matches Biomes.f_48202_. Next, the one whose id string sorts lowest, with
            // keyless holders sorting as the empty string. Last, the forest holder if the wrapped
            // list is empty.
            return source.m_207840_().stream()
                    .filter(biome -> biome.m_203565_(Biomes.f_48202_))
                    .findFirst()
                    .orElseGet(() -> source.m_207840_().stream()
                            .min(Comparator.comparing(biome -> biome.m_203543_()
                                    .map(key -> key.m_135782_().toString()).orElse("")))
                            .orElse(forest));
        }
        Optional<ResourceKey<Biome>> key = natural.m_203543_();
        if (key.isEmpty()) {
            return natural;
        }
        ResourceLocation id = key.get().m_135782_();
        if (!id.m_135827_().equals("minecraft") || !LAND.contains(id.m_135815_())) {
            return natural;
        }
        // With bands of 0.25, noise in (-0.70, -0.20) gives forest and noise in (0.20, 0.70) gives
        // taint. With both weights at 10000, the ranges overlap in (-0.049, 0.049), and forest
        // wins there because it is tested first.
        double noise = Climate.m_186796_(sampler.m_183445_(x, y, z).f_187008_());
        if (Math.abs(noise + 0.45D) < forestBand) {
            return forest;
        }
        if (Math.abs(noise - 0.45D) < taintBand) {
            return taint;
        }
        return natural;
    }
}
