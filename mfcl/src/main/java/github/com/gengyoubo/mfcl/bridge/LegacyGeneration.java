/*
 * Runs legacy chunk generation for host worlds bound in services.worlds(). terrain asks a cached
 * per-world chunk provider for a chunk and streams every non-zero block to a TerrainSink in world
 * coordinates. populate runs the provider's populate step and then every registered world
 * generator, while registered runs only the generators, using the world's own chunk provider with
 * its player state entered. Cached providers and per-generator failure counts are kept in identity
 * maps keyed by the legacy world and are dropped by forget.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

/** Runs the original chunk-generation operations through the legacy class loader. */
public final class LegacyGeneration {
    /**
     * Receives one block at absolute world coordinates.
     */
    @FunctionalInterface
    public interface TerrainSink {
        void block(int x, int y, int z, HostWorldAccess.Block block);
    }

    private final LegacyServices services;
    /**
     * Chunk providers keyed by legacy world identity, filled lazily by provider().
     */
    private final Map<Object, Object> providers = new IdentityHashMap<>();
    private static final int DISABLE_AFTER = 8;

    public LegacyGeneration(LegacyServices services) { this.services = services; }

    /**
     * Creates the chunk provider from the world's provider field on first use and reuses it
     * afterwards.
     */
    private Object provider(Object world) throws Exception {
        Object provider = providers.get(world);
        if (provider == null) {
            ClassLoader loader = services.loader();
            Object worldProvider = loader.loadClass("net.minecraft.world.World")
                    .getField("field_73011_w").get(world);
            providers.put(world, provider = loader.loadClass("net.minecraft.world.WorldProvider")
                    .getMethod("func_76555_c").invoke(worldProvider));
        }
        return provider;
    }

    public void terrain(Object hostIdentity, int chunkX, int chunkZ, TerrainSink sink) throws Exception {
        Object world = services.worlds().bound(hostIdentity);
        ClassLoader loader = services.loader();
        services.items().inLegacy(() -> {
            Object chunk = loader.loadClass("net.minecraft.world.chunk.IChunkProvider")
                    .getMethod("func_73154_d", int.class, int.class).invoke(provider(world), chunkX, chunkZ);
            Object[] sections = (Object[]) loader.loadClass("net.minecraft.world.chunk.Chunk")
                    .getMethod("func_76587_i").invoke(chunk);
            Class<?> sectionType = loader.loadClass("net.minecraft.world.chunk.storage.ExtendedBlockStorage");
            Method lowIds = sectionType.getMethod("func_76658_g");
            Method highIds = sectionType.getMethod("func_76660_i");
            Method metadata = sectionType.getMethod("func_76669_j");
            Field nibbleData = loader.loadClass("net.minecraft.world.chunk.NibbleArray").getField("field_76585_a");
            Method base = sectionType.getMethod("func_76662_d");
            Object registry = loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
            Method name = registry.getClass().getMethod("func_148750_c", Object.class);
            Method blockById = loader.loadClass("net.minecraft.block.Block").getMethod("func_149729_e", int.class);
            // Caches one Block per packed id << 4 | variant; 65536 entries cover 12-bit ids with
            // 16 variants each.
            HostWorldAccess.Block[] palette = new HostWorldAccess.Block[65536];
            for (Object section : sections) {
                if (section == null) continue;
                int sy = (Integer) base.invoke(section);
                byte[] low = (byte[]) lowIds.invoke(section);
                Object high = highIds.invoke(section);
                // A section without high-id data contributes upper nibble 0.
                byte[] upper = high == null ? null : (byte[]) nibbleData.get(high);
                byte[] meta = (byte[]) nibbleData.get(metadata.invoke(section));
                for (int index = 0; index < 4096; index++) {
                    // A low byte of 200 with upper nibble 1 gives id 200 | 256 = 456.
                    int id = (low[index] & 255) | nibble(upper, index) << 8;
                    if (id == 0) continue;
                    // Id 456 with variant 3 packs to 456 * 16 + 3 = 7299.
                    int variant = nibble(meta, index), packed = id << 4 | variant;
                    HostWorldAccess.Block block = palette[packed];
                    if (block == null) {
                        String key = (String) name.invoke(registry, blockById.invoke(null, id));
                        // Ids that the registry cannot name abort the chunk with an exception.
                        if (key == null) throw new IllegalStateException(
                                "Unregistered original terrain block " + id);
                        palette[packed] = block = new HostWorldAccess.Block(key, variant);
                    }
                    // Index 300 has x = 300 & 15 = 12, z = 300 >> 4 & 15 = 2 and y = 300 >> 8 = 1,
                    // so in chunk (2, 0) it lands at x 44, y sy + 1, z 2.
                    sink.block((chunkX << 4) + (index & 15), sy + (index >> 8),
                            (chunkZ << 4) + (index >> 4 & 15), block);
                }
            }
            return null;
        });
    }

    /**
     * Two 4-bit entries per byte, the even index in the low nibble and the odd index in the high;
     * for byte 0x5A, index 4 gives 10 and index 5 gives 5. A null array reads as 0.
     */
    private static int nibble(byte[] bytes, int index) {
        return bytes == null ? 0 : bytes[index >> 1] >> ((index & 1) * 4) & 15;
    }

    public void populate(Object hostIdentity, int chunkX, int chunkZ) throws Exception {
        Object world = services.worlds().bound(hostIdentity);
        ClassLoader loader = services.loader();
        services.items().inLegacy(() -> {
            Class<?> chunkProvider = loader.loadClass(
                    "net.minecraft.world.chunk.IChunkProvider");
            Object provider = provider(world);
            // The provider is passed as both the receiver and the provider argument of the
            // populate call.
            chunkProvider.getMethod("func_73153_a", chunkProvider, int.class, int.class)
                    .invoke(provider, provider, chunkX, chunkZ);
            generateWorld(world, provider, chunkX, chunkZ);
            return null;
        });
    }

    /** Drops the cached provider and generator-failure state of a bound world. */
    public void forget(Object hostIdentity) {
        // Worlds that are not bound leave both caches untouched.
        Object world = services.worlds().findBound(hostIdentity);
        if (world != null) {
            providers.remove(world);
            generatorFailures.remove(world);
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Per-world counts of consecutive failures of each original generator; a negative count means the generator has been disabled for this world. */
    private final Map<Object, Map<Object, Integer>> generatorFailures = new IdentityHashMap<>();

    /** Runs every original world generator on a chunk with a per-chunk seed. A failure in one generator does not stop the others; each generator is disabled for the world after DISABLE_AFTER consecutive failures. */
    private void generateWorld(Object world, Object provider, int chunkX, int chunkZ) throws Exception {
        ClassLoader loader = services.loader();
        Class<?> registry = loader.loadClass("cpw.mods.fml.common.registry.GameRegistry");
        Class<?> worldType = loader.loadClass("net.minecraft.world.World");
        Class<?> chunkProvider = loader.loadClass("net.minecraft.world.chunk.IChunkProvider");
        // FML's sorted generator list is private and may not be built yet, so it is computed on
        // demand before use.
        Field sorted = registry.getDeclaredField("sortedGeneratorList");
        sorted.setAccessible(true);
        if (sorted.get(null) == null) {
            Method compute = registry.getDeclaredMethod("computeSortedGeneratorList");
            compute.setAccessible(true); compute.invoke(null);
        }
        // Per-chunk seed derived from the world seed.
        long worldSeed = (Long) worldType.getMethod("func_72905_C").invoke(world);
        Random random = new Random(worldSeed);
        // For chunk (0, 0) the chunk seed is the world seed itself; other chunks XOR it with xSeed
        // * chunkX + zSeed * chunkZ.
        long xSeed = random.nextLong() >> 3, zSeed = random.nextLong() >> 3;
        long chunkSeed = (xSeed * chunkX + zSeed * chunkZ) ^ worldSeed;
        // The same provider is passed as both chunk generator and chunk provider.
        Method generate = loader.loadClass("cpw.mods.fml.common.IWorldGenerator").getMethod("generate",
                Random.class, int.class, int.class, worldType, chunkProvider, chunkProvider);
        // Failure counts are kept per world, so a generator disabled in one world still runs in
        // others.
        Map<Object, Integer> failures = generatorFailures.computeIfAbsent(world,
                ignored -> new IdentityHashMap<>());
        for (Object generator : (Iterable<?>) sorted.get(null)) {
            int failed = failures.getOrDefault(generator, 0);
            if (failed < 0) continue; // Disabled for this world.
            // Reseeding before each generator gives every generator the same random sequence,
            // however much earlier generators consumed.
            random.setSeed(chunkSeed);
            try {
                generate.invoke(generator, random, chunkX, chunkZ, world, provider, provider);
                // One success resets the count, so only consecutive failures lead to disabling.
                if (failed > 0) failures.put(generator, 0);
            } catch (InvocationTargetException error) {
                Throwable cause = error.getCause() == null ? error : error.getCause();
                // Only the first failure in a streak is logged with its stack trace, to avoid
                // repeating it every chunk.
                if (failed == 0) {
                    LOGGER.error("Original world generator {} failed in chunk [{}, {}]; other "
                            + "generators still run", generator.getClass().getName(),
                            chunkX, chunkZ, cause);
                }
                // With DISABLE_AFTER at 8, the eighth failure in a row stores -1 and the generator
                // is skipped from then on.
                if (++failed >= DISABLE_AFTER) {
                    failures.put(generator, -1);
                    LOGGER.warn("Original world generator {} failed in {} chunks in a row and is "
                            + "disabled for this world until it reloads: {}",
                            generator.getClass().getName(), DISABLE_AFTER, cause.toString());
                } else {
                    failures.put(generator, failed);
                }
            }
        }
    }

    /** Runs the original world generators for a chunk with the world's player state entered. */
    public void registered(Object hostIdentity, int chunkX, int chunkZ) throws Exception {
        Object world = services.worlds().bound(hostIdentity);
        ClassLoader loader = services.loader();
        services.items().inLegacy(() -> {
            // The player state stays entered for the whole generation and is closed even if a
            // generator call throws.
            try (var state = services.playerState().enter(world)) {
                Object provider = loader.loadClass("net.minecraft.world.World")
                        .getMethod("func_72863_F").invoke(world);
                generateWorld(world, provider, chunkX, chunkZ);
            }
            return null;
        });
    }
}
