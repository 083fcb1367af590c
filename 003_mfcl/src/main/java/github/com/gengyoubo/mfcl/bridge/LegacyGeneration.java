/*
 * Drives chunk generation through the legacy classes by reflection, resolving each host identity
 * to a bound world through the services. A provider is created for a world on first use and cached
 * by that world's identity. terrain and populate calls for the same world therefore reuse one
 * provider until forget drops it. terrain decodes the generated chunk's sections into block
 * records pushed to a sink. populate runs the provider's step and then the registry's world
 * generators. Both do their reflective work inside a callback passed to the items service's
 * inLegacy.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

/** Runs old chunk providers, keeping one provider per world. */
public final class LegacyGeneration {
    private final LegacyServices services;
    /**
     * Keyed by object identity rather than equals, so two worlds that compare equal still get
     * separate providers.
     */
    private final Map<Object, Object> providers = new IdentityHashMap<>();

    public LegacyGeneration(LegacyServices services) { this.services = services; }

    /**
     * Returns the cached provider. On a miss it reads the world's field_73011_w, calls
     * func_76555_c on that object, and stores the result before returning it.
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

    /** Complete old-format terrain snapshot of a not-yet-decorated chunk. */
    public void terrain(Object hostIdentity, int chunkX, int chunkZ, TerrainSink sink) throws Exception {
        // The world is resolved before the callback runs and is captured by the lambda.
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
            Field nibbleData = loader.loadClass("net.minecraft.world.chunk.NibbleArray")
                    .getField("field_76585_a");
            Method base = sectionType.getMethod("func_76662_d");
            Object registry = loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
            Method name = registry.getClass().getMethod("func_148750_c", Object.class);
            Method blockById = loader.loadClass("net.minecraft.block.Block").getMethod("func_149729_e", int.class);
            // Cache of block records indexed by id << 4 | variant. Ids are 12 bits and variants 4
            // bits, so 65536 slots cover every pair, and each pair is looked up in the registry at
            // most once per call.
            HostWorldAccess.Block[] palette = new HostWorldAccess.Block[65536];
            for (Object section : sections) {
                // Null sections are skipped, so nothing is reported for their positions.
                if (section == null) continue;
                int sy = (Integer) base.invoke(section);
                byte[] low = (byte[]) lowIds.invoke(section);
                Object high = highIds.invoke(section);
                // The high-id nibble array may be absent. nibble then yields 0, which keeps ids in
                // the 0..255 range.
                byte[] upper = high == null ? null : (byte[]) nibbleData.get(high);
                byte[] meta = (byte[]) nibbleData.get(metadata.invoke(section));
                for (int index = 0; index < 4096; index++) {
                    // Combines the low byte with the high nibble as bits 8..11; for example, low
                    // byte 0x34 and nibble 0x2 give id 0x234.
                    int id = (low[index] & 255) | nibble(upper, index) << 8;
                    // Id 0 is never sent to the sink.
                    if (id == 0) continue;
                    int variant = nibble(meta, index);
                    int packed = id << 4 | variant;
                    HostWorldAccess.Block block = palette[packed];
                    if (block == null) {
                        // An id whose registry name is null stops the whole snapshot with an
                        // exception, so the sink may already have received part of the chunk.
                        String key = (String) name.invoke(registry, blockById.invoke(null, id));
                        if (key == null) {
                            throw new IllegalStateException("Unregistered original terrain block " + id);
                        }
                        palette[packed] = block = new HostWorldAccess.Block(key, variant);
                    }
                    // Section indexes hold x in bits 0..3, z in bits 4..7 and y in bits 8..11. For
                    // example, index 300 in chunk (3, 0) with section base 64 yields x 60, y 65, z
                    // 2.
                    sink.block((chunkX << 4) + (index & 15), sy + (index >> 8),
                            (chunkZ << 4) + (index >> 4 & 15), block);
                }
            }
            return null;
        });
    }

    /**
     * Reads the 4-bit entry for index from packed bytes: even indexes use the low nibble and odd
     * indexes the high one. Byte 0xA3 therefore yields 3 at index 4 and 10 at index 5, and a null
     * array reads as 0.
     */
    private static int nibble(byte[] bytes, int index) {
        return bytes == null ? 0 : bytes[index >> 1] >> ((index & 1) * 4) & 15;
    }

    public void populate(Object hostIdentity, int chunkX, int chunkZ) throws Exception {
        Object world = services.worlds().bound(hostIdentity);
        ClassLoader loader = services.loader();
        services.items().inLegacy(() -> {
            Class<?> chunkProvider = loader.loadClass("net.minecraft.world.chunk.IChunkProvider");
            Object provider = provider(world);
            // func_73153_a receives the provider both as its target and as its own first argument.
            chunkProvider.getMethod("func_73153_a", chunkProvider, int.class, int.class)
                    .invoke(provider, provider, chunkX, chunkZ);
            // Runs the registry's generateWorld after the provider step, passing the same provider
            // for both provider parameters.
            loader.loadClass("cpw.mods.fml.common.registry.GameRegistry")
                    .getMethod("generateWorld", int.class, int.class,
                            loader.loadClass("net.minecraft.world.World"), chunkProvider, chunkProvider)
                    .invoke(null, chunkX, chunkZ, world, provider, provider);
            return null;
        });
    }

    public void forget(Object hostIdentity) {
        // findBound may return null for an unbound identity, and then nothing is removed. After a
        // removal, the next terrain or populate call for that world builds a fresh provider.
        Object world = services.worlds().findBound(hostIdentity);
        if (world != null) providers.remove(world);
    }

    @FunctionalInterface
    public interface TerrainSink {
        /**
         * Called once for each non-zero position, with world coordinates, in section order.
         */
        void block(int x, int y, int z, HostWorldAccess.Block block);
    }
}
