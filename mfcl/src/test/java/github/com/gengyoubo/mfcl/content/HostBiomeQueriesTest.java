/*
 * Tests HostBiomeQueries in two ways. The first checks how a biome holder is given a vanilla
 * counterpart id, with bound tags checked before the biome's rain, temperature and downfall. The
 * second checks reading and rewriting biome keys in a ServerLevel column. The biome helper
 * registers into whatever registry it is handed and returns the holder that tags are bound on. The
 * second test builds a RegistryAccess, a server and an overworld level over a temporary directory.
 * It then reads before and after a set, tries the string form of counterpart, and checks that a
 * set from a second thread throws and leaves the column untouched.
 */
package github.com.gengyoubo.mfcl.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostBiomeQueriesTest {
    /**
     * Registers a Biome under id, then fetches its reference holder again by a key built from the
     * same registry key and id, so callers get the holder the registry owns and can bind tags on
     * it; id must parse as a resource location.
     */
    private static Holder.Reference<Biome> biome(Registry<Biome> registry, String id, boolean rain, float temperature, float downfall) {
        registry.register(ResourceLocation.parse(id), new Biome(rain, temperature, downfall));
        return registry.m_246971_(ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.parse(id)));
    }

    @Test
    void moddedBiomesGetVanillaCounterpartsFromTagsThenClimate() {
        Registry<Biome> registry = new Registry<>(Registries.f_256952_);
        // Same climate as mod:cold below (rain, 0.1, 0.5), which falls back to snowy_plains, so
        // frozen_ocean here can only come from the bound tag: tags win over climate.
        Holder.Reference<Biome> coldOcean = biome(registry, "mod:cold_sea", true, 0.1F, 0.5F);
        coldOcean.bindTag(BiomeTags.f_207603_);
        Holder.Reference<Biome> hellish = biome(registry, "mod:hell", false, 0.1F, 0F);
        hellish.bindTag(BiomeTags.f_207612_);
        // The mushroom tag is matched by its c:is_mushroom id, a tag outside the vanilla BiomeTags
        // set.
        Holder.Reference<Biome> mushroom = biome(registry, "mod:shrooms", true, 0.9F, 1F);
        mushroom.bindTag(TagKey.m_203882_(Registries.f_256952_, ResourceLocation.parse("c:is_mushroom")));
        assertEquals("minecraft:frozen_ocean", HostBiomeQueries.counterpart(coldOcean));
        assertEquals("minecraft:nether_wastes", HostBiomeQueries.counterpart(hellish));
        assertEquals("minecraft:mushroom_fields", HostBiomeQueries.counterpart(mushroom));
        // Untagged biomes fall back to climate; without rain, temperature 1.2 gives savanna while
        // 2.0 gives desert.
        assertEquals("minecraft:savanna", HostBiomeQueries.counterpart(biome(registry, "mod:dry", false, 1.2F, 0F)));
        assertEquals("minecraft:desert", HostBiomeQueries.counterpart(biome(registry, "mod:hot", false, 2.0F, 0F)));
        // With rain: 0.95 and 0.9 give jungle, 0.3 and 0.8 give taiga, 0.1 and 0.5 give
        // snowy_plains, and 0.6 and 0.4 give plains.
        assertEquals("minecraft:jungle", HostBiomeQueries.counterpart(biome(registry, "mod:wet", true, 0.95F, 0.9F)));
        assertEquals("minecraft:taiga", HostBiomeQueries.counterpart(biome(registry, "mod:cool", true, 0.3F, 0.8F)));
        assertEquals("minecraft:snowy_plains", HostBiomeQueries.counterpart(biome(registry, "mod:cold", true, 0.1F, 0.5F)));
        assertEquals("minecraft:plains", HostBiomeQueries.counterpart(biome(registry, "mod:mild", true, 0.6F, 0.4F)));
    }

    @Test
    void keysAreReadAtTheSurfaceAndColumnsCanBeRewritten(@TempDir Path world) {
        RegistryAccess access = new RegistryAccess();
        Registry<Biome> biomes = access.add(new Registry<>(Registries.f_256952_));
        // Both biomes must be in the access before the server and level are built from it.
        biome(biomes, "minecraft:plains", true, 0.8F, 0.4F);
        biome(biomes, "mod:marsh", true, 0.8F, 0.9F);
        MinecraftServer server = new MinecraftServer(world, access, 1L);
        ServerLevel level = new ServerLevel(server, ResourceKey.m_135785_(ResourceKey.m_135788_(ResourceLocation.parse("dimension")),
                ResourceLocation.parse("overworld")), new DimensionType(1.0, -64, 384), world.resolve("data"));
        // A new level answers minecraft:plains before anything has been set.
        assertEquals("minecraft:plains", HostBiomeQueries.key(level, 5, 5));
        // The set reaches neighbouring blocks: (-4, 4) reads marsh but (-5, 5) does not, which
        // matches floor division by 4, where -3 and -4 land in cell -1, -5 lands in cell -2, and z
        // 5 and 4 both land in cell 1.
        HostBiomeQueries.set(level, -3, 5, "mod:marsh");
        assertEquals("mod:marsh", HostBiomeQueries.key(level, new BlockPos(-3, 70, 5)));
        // Reading at y -60 as well as y 70 shows the key holds down the column, not just at the
        // surface height.
        assertEquals("mod:marsh", HostBiomeQueries.key(level, new BlockPos(-4, -60, 4)));
        assertEquals("minecraft:plains", HostBiomeQueries.key(level, new BlockPos(-5, 70, 5)));
        // mod:marsh (rain, 0.8, 0.9) resolves through the registered biome to forest, while a
        // vanilla id has no counterpart and gives null.
        assertEquals("minecraft:forest", HostBiomeQueries.counterpart("mod:marsh"));
        assertNull(HostBiomeQueries.counterpart("minecraft:plains"));
        // An exception thrown on the other thread would not fail the test by itself, so it is
        // captured here and checked after join.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread other = new Thread(() -> {
            try { HostBiomeQueries.set(level, 0, 0, "mod:marsh"); } catch (Throwable t) { failure.set(t); }
        });
        other.start();
        assertDoesNotThrow(() -> other.join());
        // A set from a thread other than the test's own is refused, and the following read shows
        // (0, 0) kept plains.
        assertInstanceOf(IllegalStateException.class, failure.get());
        assertEquals("minecraft:plains", HostBiomeQueries.key(level, 0, 0));
    }
}
