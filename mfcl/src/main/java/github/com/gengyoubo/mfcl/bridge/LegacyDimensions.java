/*
 * Mirrors host dimension keys onto legacy integer dimension ids. register stores a definition per
 * host key, refusing a legacy id already held by another key, and probes the legacy WorldProvider
 * for sky, respawn, surface and fixed-time flags by binding a throwaway read-only world. legacyId
 * answers with a registered definition's id, then a vanilla or previously handed-out id, and
 * otherwise the smallest free id from 2 that the legacy DimensionManager has not registered.
 * Methods touching the maps synchronize on the instance.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LegacyDimensions {
    private final ClassLoader loader;
    private final LegacyWorlds worlds;
    public record Provider(boolean noSky, boolean respawn, boolean surface, Integer fixedTime) {}
    public record Definition(String hostKey, int legacyId, String biome, Provider provider) {}
    private final Set<String> terrain = new HashSet<>();
    private final Map<String, Definition> definitions = new LinkedHashMap<>();
    /**
     * Seeded with the vanilla ids; ids handed out for unregistered keys are stored here so repeat
     * calls return the same number.
     */
    private final Map<String, Integer> assigned = new HashMap<>(Map.of(
        "minecraft:overworld", 0, "minecraft:the_nether", -1, "minecraft:the_end", 1));

    LegacyDimensions(ClassLoader loader, LegacyWorlds worlds) {
        this.loader = loader;
        this.worlds = worlds;
    }

    /**
     * Only keys that were already registered may be marked as having terrain.
     */
    public synchronized void terrain(String hostKey) {
        if (!definitions.containsKey(hostKey)) throw new IllegalArgumentException(
            "Unknown original dimension " + hostKey);
        terrain.add(hostKey);
    }

    public synchronized boolean hasTerrain(String hostKey) { return terrain.contains(hostKey); }

    /**
     * Registering the same key again with the same id replaces its definition and probes the
     * provider anew.
     */
    public synchronized Definition register(String hostKey, int legacyId, String biome) throws Exception {
        for (Definition existing : definitions.values()) {
            if (existing.legacyId() == legacyId && !existing.hostKey().equals(hostKey)) {
                throw new IllegalStateException("Legacy dimension " + legacyId
                    + " is already mirrored as " + existing.hostKey());
            }
        }
        Definition definition = new Definition(hostKey, legacyId, biome, provider(legacyId));
        definitions.put(hostKey, definition);
        return definition;
    }

    /**
     * Reads a static int field of the configured class; 0 means not configured, so nothing is
     * registered and null is returned.
     */
    public Definition registerConfigured(
        String hostKey,
        String configClass,
        String idField,
        String biome
    ) throws Exception {
        int legacyId = loader.loadClass(configClass).getField(idField).getInt(null);
        return legacyId == 0 ? null : register(hostKey, legacyId, biome);
    }

    /**
     * Example: with 0, -1 and 1 seeded, a definition using 2 and DimensionManager reporting 3
     * registered, an unknown key gets 4. A reflective failure in that check surfaces as
     * IllegalStateException.
     */
    public synchronized int legacyId(String hostKey) {
        Definition definition = definitions.get(hostKey);
        if (definition != null) return definition.legacyId();
        Integer known = assigned.get(hostKey);
        if (known != null) return known;
        int next = 2;
        while (assigned.containsValue(next) || byLegacyId(next) != null || registered(next)) next++;
        assigned.put(hostKey, next);
        return next;
    }

    private boolean registered(int legacyId) {
        try {
            return (Boolean) loader.loadClass("net.minecraftforge.common.DimensionManager")
                .getMethod("isDimensionRegistered", int.class).invoke(null, legacyId);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    public synchronized List<Definition> definitions() { return List.copyOf(definitions.values()); }

    public synchronized Definition byHostKey(String hostKey) { return definitions.get(hostKey); }

    public synchronized Definition byLegacyId(int legacyId) {
        for (Definition definition : definitions.values()) {
            if (definition.legacyId() == legacyId) return definition;
        }
        return null;
    }

    public Object createProvider(int legacyId) throws Exception {
        return loader.loadClass("net.minecraftforge.common.DimensionManager")
            .getMethod("createProviderFor", int.class).invoke(null, legacyId);
    }

    /**
     * The fake world is bound under a fresh identity and unbound in finally, so the preview does
     * not stay bound if probing throws.
     */
    private Provider provider(int legacyId) throws Exception {
        Object identity = new Object();
        Object world = worlds.bind(identity, new HostWorldAccess() {
            public String dimensionKey() { return "mfcl:dimension_preview"; }
            public int legacyDimensionId() { return legacyId; }
            public boolean clientSide() { return true; }
            public long gameTime() { return 0L; }
            public long dayTime() { return 0L; }
            public void setDayTime(long time) { throw new UnsupportedOperationException(
                "Read-only dimension preview"); }
            public Block block(int x, int y, int z) { return new Block("minecraft:air", 0); }
            public boolean setBlock(int x, int y, int z, Block block, int flags) {
                throw new UnsupportedOperationException("Read-only dimension preview");
            }
        });
        try {
            Class<?> type = loader.loadClass("net.minecraft.world.WorldProvider");
            Object provider = loader.loadClass("net.minecraft.world.World").getField("field_73011_w").get(world);
            boolean noSky = type.getField("field_76576_e").getBoolean(provider);
            boolean respawn = (Boolean) type.getMethod("func_76567_e").invoke(provider);
            boolean surface = (Boolean) type.getMethod("func_76569_d").invoke(provider);
            // Angles are sampled at ticks 0, 6000 and 18000. If all match, the angle converts back
            // to a tick: a constant 0.5 gives (0.75 × 24000) = 18000, a constant 0.0 gives 6000.
            Method angle = type.getMethod("func_76563_a", long.class, float.class);
            float morning = (Float) angle.invoke(provider, 0L, 0F);
            float noon = (Float) angle.invoke(provider, 6000L, 0F);
            float night = (Float) angle.invoke(provider, 18000L, 0F);
            // A celestial angle that never changes means the dimension has a fixed time of day.
            Integer fixed = morning == noon && noon == night
                ? Math.floorMod(Math.round((morning + .25F) * 24000), 24000) : null;
            return new Provider(noSky, respawn, surface, fixed);
        } finally {
            worlds.unbind(identity);
        }
    }
}
