/*
 * Maps namespaced biome keys to objects of the legacy biome class loaded through the supplied
 * class loader, and maps those objects back to keys. The constructor binds many keys to built-in
 * biomes fetched by numeric id through a static reflective lookup, with several keys often sharing
 * one id. register adds further biomes and records their properties as Definition records. resolve
 * tries the direct key and then a replaceable counterpart lookup, exact accepts only direct keys,
 * and key reverses the mapping by object identity.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class LegacyBiomes {
    private final Class<?> type;
    /** Immutable, legacy-independent biome catalogue returned by {@link #definitions()}. */
    public record Definition(String key, int legacyId, String name, float temperature, float downfall, boolean precipitation,
                             int grass, int foliage, int water, int sky, int weight) {
    }
    private final Map<String, Object> byKey = new LinkedHashMap<>();
    /**
     * Keyed by object identity rather than equals, so two distinct biome objects that compare
     * equal still get separate keys.
     */
    private final Map<Object, String> keys = new IdentityHashMap<>();
    /**
     * Filled only by register; built-in keys bound in the constructor produce no Definition.
     */
    private final List<Definition> definitions = new ArrayList<>();
    public LegacyBiomes(ClassLoader loader) throws Exception {
	type = loader.loadClass("net.minecraft.world.biome.BiomeGenBase");
	vanilla(0, "ocean", "warm_ocean", "lukewarm_ocean", "cold_ocean"); vanilla(1, "plains", "sunflower_plains", "meadow");
	vanilla(2, "desert"); vanilla(3, "windswept_hills", "stony_peaks"); vanilla(4, "forest", "flower_forest");
	vanilla(5, "taiga"); vanilla(6, "swamp", "mangrove_swamp"); vanilla(7, "river");
	vanilla(8, "nether_wastes", "crimson_forest", "warped_forest", "soul_sand_valley", "basalt_deltas"); vanilla(9, "the_end", "end_highlands", "end_midlands", "small_end_islands", "end_barrens", "the_void");
	vanilla(10, "frozen_ocean", "deep_frozen_ocean"); vanilla(11, "frozen_river");
	vanilla(12, "snowy_plains", "ice_spikes", "snowy_slopes", "frozen_peaks", "jagged_peaks", "grove"); vanilla(14, "mushroom_fields");
	vanilla(16, "beach"); vanilla(21, "jungle", "bamboo_jungle"); vanilla(23, "sparse_jungle"); vanilla(24, "deep_ocean", "deep_lukewarm_ocean", "deep_cold_ocean");
	vanilla(25, "stony_shore"); vanilla(26, "snowy_beach"); vanilla(27, "birch_forest", "old_growth_birch_forest", "cherry_grove");
	vanilla(29, "dark_forest"); vanilla(30, "snowy_taiga");
	vanilla(32, "old_growth_pine_taiga", "old_growth_spruce_taiga"); vanilla(34, "windswept_forest", "windswept_gravelly_hills");
	vanilla(35, "savanna", "windswept_savanna"); vanilla(36, "savanna_plateau"); vanilla(37, "badlands", "eroded_badlands");
	// Ids 3 and 4 are bound a second time here; if the lookup returns the same objects, these keys
	// resolve to them but key() still returns "minecraft:windswept_hills" and "minecraft:forest",
	// because the reverse map keeps the first name.
	vanilla(38, "wooded_badlands"); vanilla(3, "dripstone_caves", "deep_dark"); vanilla(4, "lush_caves");
    }
    private void vanilla(int id, String... names) throws Exception {
	Object value = type.getMethod("func_150568_d", int.class).invoke(null, id);
	// putIfAbsent keeps the first name of each group as the reverse key, so id 0 reverses to
	// "minecraft:ocean".
	for (String name : names) { byKey.put("minecraft:" + name, value); keys.putIfAbsent(value, "minecraft:" + name); }
    }
    /** Snapshots one original biome under the given key. */
    public void register(String key, Object biome, int weight) throws Exception {
	if (biome == null || !type.isInstance(biome)) { throw new IllegalArgumentException("Missing original biome " + key); }
	// Also rejects keys already bound by the constructor, so registering "minecraft:plains"
	// throws.
	if (byKey.putIfAbsent(key, biome) != null) { throw new IllegalArgumentException("Duplicate biome " + key); }
	// Plain put, so a biome already reversed to a built-in key now reverses to this registered key
	// instead.
	keys.put(biome, key);
	// Colours are sampled at position (0, 64, 0) and the sky colour at temperature 0; a negative
	// weight such as -5 is stored as 0.
	definitions.add(new Definition(key, type.getField("field_76756_M").getInt(biome), (String) type.getField("field_76791_y").get(biome),
		type.getField("field_76750_F").getFloat(biome), type.getField("field_76751_G").getFloat(biome),
		(Boolean) type.getMethod("func_76738_d").invoke(biome), (Integer) type.getMethod("func_150558_b",
		int.class, int.class, int.class).invoke(biome, 0, 64, 0), (Integer) type.getMethod("func_150571_c",
		int.class, int.class, int.class).invoke(biome, 0, 64, 0), (Integer) type.getMethod("getWaterColorMultiplier").invoke(biome),
		(Integer) type.getMethod("func_76731_a", float.class).invoke(biome, 0F), Math.max(0, weight)));
    }
    /** Sets the fallback lookup that {@link #resolve(String)} uses for keys without a direct mapping. */
    public void counterparts(Function<String, String> lookup) { counterparts = Objects.requireNonNull(lookup); }
    /**
     * Volatile so a lookup set on one thread is seen by others; the default returns null, so
     * unmapped keys fail until one is set.
     */
    private volatile Function<String, String> counterparts = ignored -> null;
    public Object resolve(String key) {
	Object value = byKey.get(key);
	if (value != null) { return value; }
	String nearest = counterparts.apply(key);
	// Only one hop: the counterpart key must itself be mapped directly, and counterparts are never
	// chained.
	if (nearest != null && (value = byKey.get(nearest)) != null) { return value; }
	throw new UnsupportedOperationException("No legacy biome mapping: " + key);
    }
    public Object exact(String key) {
	Object value = byKey.get(key);
	if (value == null) { throw new UnsupportedOperationException("No legacy biome mapping: " + key); }
	return value;
    }
    public String key(Object biome) {
	String key = keys.get(biome);
	if (key == null) { throw new UnsupportedOperationException("Unregistered legacy biome: " + biome); }
	return key;
    }
    /**
     * Returns an unmodifiable copy, so later registrations do not appear in a list already
     * returned.
     */
    public List<Definition> definitions() { return List.copyOf(definitions); }
}
