/*
 * Records, for each legacy class loader, which mod registered attributes, statistics, villager
 * professions, spawn entries and chest loot, and reads them back as immutable snapshots. Each
 * recording call asks the legacy mod loader for the active mod container at call time and stores
 * its id as owner, falling back to minecraft. Domains sit in a weak map keyed by class loader.
 * Each public method is synchronized on the class or delegates to one that is, so no list is
 * changed while it is being copied.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Controlled snapshots of late registrations made by one legacy mod. */
public final class LegacyRegistrations {
    public record Owned(String owner, Object value) {}
    public record Spawn(Class<?> entity, int weight, int min, int max, String category, List<Object> biomes) {}
    public record Loot(String owner, String category, Object content) {}

    private static final class Domain {
        /**
         * Identity maps, so equal but distinct objects are tracked separately; putIfAbsent keeps
         * the first owner recorded for an object.
         */
        final Map<Object, String> attributes = new IdentityHashMap<>();
        final Map<Object, String> statistics = new IdentityHashMap<>();
        /**
         * Keyed by gui id; a repeated id keeps its first owner.
         */
        final Map<Integer, String> professions = new LinkedHashMap<>();
        final List<Spawn> spawns = new ArrayList<>();
        final List<Loot> loot = new ArrayList<>();
        final List<Loot> removedLoot = new ArrayList<>();
    }

    private static final Map<ClassLoader, Domain> DOMAINS = Collections.synchronizedMap(new WeakHashMap<>());

    private LegacyRegistrations() {}

    private static Domain domain(ClassLoader loader) {
        // Created on first use, so even the reader methods create an empty domain for an unseen
        // loader.
        return DOMAINS.computeIfAbsent(loader, ignored -> new Domain());
    }

    /**
     * Any reflective failure or linkage error gives minecraft, the same result as no active
     * container, so owner lookup never makes a recording call fail.
     */
    private static String owner(ClassLoader loader) {
        try {
            Class<?> loaderType = loader.loadClass("cpw.mods.fml.common.Loader");
            Object fml = loaderType.getMethod("instance").invoke(null);
            Object active = loaderType.getMethod("activeModContainer").invoke(fml);
            return active == null ? "minecraft" : (String) loader.loadClass("cpw.mods.fml.common.ModContainer")
                    .getMethod("getModId").invoke(active);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return "minecraft";
        }
    }

    public static synchronized void attribute(Object value) {
        domain(value.getClass().getClassLoader()).attributes.putIfAbsent(value, owner(value.getClass().getClassLoader()));
    }

    public static synchronized void statistic(Object value) {
        domain(value.getClass().getClassLoader()).statistics.putIfAbsent(value, owner(value.getClass().getClassLoader()));
    }

    public static synchronized void profession(Object original, int guiId) {
        domain(original.getClass().getClassLoader()).professions.putIfAbsent(guiId, owner(original.getClass().getClassLoader()));
    }

    /**
     * Stores one Spawn per biome: for each biome, any earlier spawn of the same entity class and
     * category covering it is removed, then a single-biome entry is appended. Example: biomes A
     * and B, then B again with weight 5, leave A at the old weight and B at weight 5.
     */
    public static synchronized void spawn(Class<?> entity, int weight, int min, int max, Object category, Object[] biomes) {
        List<Spawn> values = domain(entity.getClassLoader()).spawns;
        for (Object biome : biomes) {
            values.removeIf(value -> value.entity() == entity && value.category().equals(category.toString())
                    && value.biomes().contains(biome));
            values.add(new Spawn(entity, weight, min, max, category.toString(), List.of(biome)));
        }
    }

    /**
     * Leaves a zero-weight, zero-count entry for each biome instead of deleting, replacing any
     * earlier entry for that entity, category and biome.
     */
    public static void removeSpawn(Class<?> entity, Object category, Object[] biomes) {
        spawn(entity, 0, 0, 0, category, biomes);
    }

    public static synchronized void loot(Object hooks, Object stack) {
        chest(hooks, stack, false);
    }

    public static synchronized void removeLoot(Object hooks, Object stack) {
        chest(hooks, stack, true);
    }

    /**
     * Calls made while ChestGenHooks is in its init method, constructor or static initializer,
     * found by scanning the current stack, are ignored, as are calls whose owner is minecraft, FML
     * or Forge.
     */
    private static void chest(Object hooks, Object stack, boolean removal) {
        ClassLoader loader = hooks.getClass().getClassLoader();
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().equals("net.minecraftforge.common.ChestGenHooks")
                    && (frame.getMethodName().equals("init") || frame.getMethodName().equals("<init>")
                    || frame.getMethodName().equals("<clinit>"))) return;
        }
        String mod = owner(loader);
        if (mod.equals("minecraft") || mod.equals("FML") || mod.equals("Forge")) return;
        try {
            // The category comes from a private field of the hooks object; failing to read it
            // raises IllegalStateException instead of dropping the loot.
            Field category = hooks.getClass().getDeclaredField("category");
            category.setAccessible(true);
            (removal ? domain(loader).removedLoot : domain(loader).loot)
                    .add(new Loot(mod, (String) category.get(hooks), stack));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot identify original chest loot category", exception);
        }
    }

    public static synchronized List<Owned> attributes(ClassLoader loader) {
        // Each owner and value pair becomes an Owned; the order follows the identity map's
        // iteration, not insertion.
        return domain(loader).attributes.entrySet().stream().map(e -> new Owned(e.getValue(), e.getKey())).toList();
    }

    public static synchronized List<Owned> statistics(ClassLoader loader) {
        return domain(loader).statistics.entrySet().stream().map(e -> new Owned(e.getValue(), e.getKey())).toList();
    }
    public static synchronized Map<Integer, String> professions(ClassLoader loader) {
        // The copy is unmodifiable and does not keep the backing map's insertion order.
        return Map.copyOf(domain(loader).professions);
    }
    public static synchronized List<Spawn> spawns(ClassLoader loader) { return List.copyOf(domain(loader).spawns); }
    public static synchronized List<Loot> loot(ClassLoader loader) { return List.copyOf(domain(loader).loot); }
    public static synchronized List<Loot> removedLoot(ClassLoader loader) {
        return List.copyOf(domain(loader).removedLoot);
    }
}
