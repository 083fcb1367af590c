/*
 * Reads the biome of a column's surface or of a block position as a registry key string, and
 * rewrites one column of biome cells in a loaded chunk. key(level, x, z) picks a y and defers to
 * key(level, pos), which records a Vanilla approximation from counterpart(Holder) in the shared
 * concurrent COUNTERPARTS map the first time it reads a modded key; counterpart(String) reads that
 * map back. set must run on the server thread and rewrites every section of the target chunk.
 */
package github.com.gengyoubo.mfcl.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/** Biome identity and storage access. */
public final class HostBiomeQueries {
    private HostBiomeQueries() {
    }

    public static String key(LevelReader level, int x, int z) {
        // The WORLD_SURFACE height is clamped to at least the first level bound and at most one
        // below the second, so a column whose heightmap lies outside that range is sampled at the
        // nearest bound.
        int y = Math.max(level.m_141937_(), Math.min(level.m_151558_() - 1,
                level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z)));
        return key(level, new BlockPos(x, y, z));
    }

    /**
     * Entries are only ever added, so a modded key keeps the counterpart derived on its first read
     * for the life of the process.
     */
    private static final java.util.Map<String, String> COUNTERPARTS = new java.util.concurrent.ConcurrentHashMap<>();

    public static String key(LevelReader level, BlockPos pos) {
        // Each block coordinate goes through QuartPos before the lookup, so all blocks inside one
        // quart cell give the same holder.
        net.minecraft.core.Holder<Biome> holder = level.m_203495_(QuartPos.m_175400_(pos.m_123341_()),
                QuartPos.m_175400_(pos.m_123342_()), QuartPos.m_175400_(pos.m_123343_()));
        String key = holder.m_203543_().orElseThrow(() -> new IllegalStateException("Unregistered host biome"))
                .m_135782_().toString();
        // computeIfAbsent evaluates counterpart only on a key's first read; minecraft keys are
        // never stored, so counterpart(String) returns null for them.
        if (!key.startsWith("minecraft:")) COUNTERPARTS.computeIfAbsent(key, value -> counterpart(holder));
        return key;
    }

    /** Returns the Vanilla counterpart recorded for a modded biome key, or null if it has not been sampled. */
    public static String counterpart(String key) {
        return COUNTERPARTS.get(key);
    }

    /**
     * True if either forge:<path> or c:<path> tags the biome; path is_swamp checks forge:is_swamp
     * and then c:is_swamp.
     */
    private static boolean common(net.minecraft.core.Holder<Biome> biome, String path) {
        return biome.m_203656_(net.minecraft.tags.TagKey.m_203882_(
                net.minecraft.core.registries.Registries.f_256952_,
                net.minecraft.resources.ResourceLocation.parse("forge:" + path)))
                || biome.m_203656_(net.minecraft.tags.TagKey.m_203882_(
                net.minecraft.core.registries.Registries.f_256952_,
                net.minecraft.resources.ResourceLocation.parse("c:" + path)));
    }

    /** Approximates a Vanilla biome for a modded biome from its tags and climate. */
    static String counterpart(net.minecraft.core.Holder<Biome> holder) {
        // Checks run top to bottom and the first match wins, so the tag tests override the climate
        // fallback and reordering them changes the result for a biome with several tags.
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207612_)) return "minecraft:nether_wastes";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_215818_)) return "minecraft:the_end";

        Biome biome = holder.m_203334_();
        float temperature = biome.m_47554_();
        float downfall = biome.getModifiedClimateSettings().f_47683_();
        // Below 0.15 counts as cold; it picks the frozen or snowy form of the ocean, river, beach,
        // taiga and hill groups and otherwise sends the biome to snowy_plains before the forest
        // and climate tests.
        boolean cold = temperature < 0.15F;
        boolean rain = biome.m_264473_();
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207602_))
            return cold ? "minecraft:deep_frozen_ocean" : "minecraft:deep_ocean";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207603_))
            return cold ? "minecraft:frozen_ocean" : "minecraft:ocean";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207605_))
            return cold ? "minecraft:frozen_river" : "minecraft:river";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207604_))
            return cold ? "minecraft:snowy_beach" : "minecraft:beach";
        if (common(holder, "is_mushroom")) return "minecraft:mushroom_fields";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207607_)) return "minecraft:badlands";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207610_)) return "minecraft:jungle";
        if (common(holder, "is_swamp")) return "minecraft:swamp";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_215816_)) return "minecraft:savanna";
        if (common(holder, "is_desert")) return "minecraft:desert";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207609_))
            return cold ? "minecraft:snowy_taiga" : "minecraft:taiga";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207606_)
                || holder.m_203656_(net.minecraft.tags.BiomeTags.f_207608_))
            return cold ? "minecraft:snowy_slopes" : "minecraft:windswept_hills";
        if (cold || common(holder, "is_snowy")) return "minecraft:snowy_plains";
        if (holder.m_203656_(net.minecraft.tags.BiomeTags.f_207611_)) return "minecraft:forest";
        // Climate fallback: without rain, 1.6 gives desert and 1.2 savanna; 0.95 with downfall 0.9
        // gives jungle; 0.3 with downfall 0.75 gives taiga; 0.5 with downfall 0.5 gives plains.
        if (!rain && temperature >= 1.0F) return temperature >= 1.5F ? "minecraft:desert" : "minecraft:savanna";
        if (temperature >= 0.9F && downfall >= 0.85F) return "minecraft:jungle";
        if (downfall >= 0.7F) return temperature < 0.4F ? "minecraft:taiga" : "minecraft:forest";
        if (temperature < 0.4F) return "minecraft:taiga";
        return "minecraft:plains";
    }

    /** Must be called on the server thread. */
    public static void set(net.minecraft.server.level.ServerLevel level, int x, int z, String key) {
        // Throws rather than scheduling the change, so a caller on another thread has to move to
        // the server thread first.
        if (!level.m_7654_().m_18695_())
            throw new IllegalStateException("Biome mutation requires the server thread");
        net.minecraft.core.Holder.Reference<Biome> target = level.m_9598_()
                .m_175515_(net.minecraft.core.registries.Registries.f_256952_)
                .m_246971_(net.minecraft.resources.ResourceKey.m_135785_(
                        net.minecraft.core.registries.Registries.f_256952_,
                        net.minecraft.resources.ResourceLocation.parse(key)));
        // Shifting by 4 floor-divides by 16, so negative coordinates land in the right chunk: x =
        // -3 gives chunk -1.
        net.minecraft.world.level.chunk.LevelChunk chunk = level.m_6325_(x >> 4, z >> 4);
        // Quart indices within the chunk, 0 to 3: x = 37 gives (37 & 15) >> 2 = 1, and x = -3
        // gives 13 >> 2 = 3.
        int qx = (x & 15) >> 2, qz = (z & 15) >> 2;
        // Every section is rewritten, so the whole vertical column of quart cells at (qx, qz)
        // takes the new biome.
        for (var section : chunk.m_7103_()) {
            var prior = section.m_187996_();
            // The & 3 masks reduce the supplied quart coordinates to 0 to 3 within the section,
            // both for the target test and for copying the prior biome of every other cell.
            section.m_280631_((qxx, qy, qzz, random) -> (qxx & 3) == qx && (qzz & 3) == qz ? target
                    : prior.m_63087_(qxx & 3, qy & 3, qzz & 3), null, 0, 0, 0);
        }
        chunk.m_8092_(true);
        level.m_7726_().f_8325_.m_274524_(java.util.List.of(chunk));
    }
}
