/*
 * Keeps, for each legacy class loader, the legacy item and block objects registered under host
 * keys, with identity-keyed reverse maps and links between each block and its item. The patched
 * Item, Block and GameData lookups call the static methods here with their own class; each method
 * checks that class loader's Domain first and otherwise calls the renamed original method by
 * reflection. Numeric ids are assigned lazily on the first id lookup. The search goes downward
 * from the top of the legacy range for an id the original lookup leaves empty, and the id is kept
 * after that. The domain map is guarded by the class lock, and each Domain by its own lock.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Legacy items and blocks that stand for host content, per legacy runtime. They live outside the
 * legacy registries, so the patched registry lookups of Item, Block and GameData ask here first
 * and fall back to the renamed original method.
 */
public final class LegacyHostRegistry {
    /**
     * Prefix of the renamed original methods that original and uniqueName search for.
     */
    private static final String ORIGINAL = "mfcl$original$";
    /** The legacy id ranges end here; host ids are taken downwards from the top. */
    private static final int LAST_BLOCK_ID = 4095;
    private static final int LAST_ITEM_ID = 31999;

    private static final class Domain {
        final Map<String, Object> items = new HashMap<>();
        final Map<String, Object> blocks = new HashMap<>();
        /**
         * Identity keys, so equal but distinct legacy objects keep separate names.
         */
        final Map<Object, String> names = new IdentityHashMap<>();
        /**
         * Links a host block and its item in both directions.
         */
        final Map<Object, Object> itemOfBlock = new IdentityHashMap<>();
        final Map<Object, Object> blockOfItem = new IdentityHashMap<>();
        /**
         * Ids assigned so far, for items and blocks alike; a block item has no entry, since its
         * block's entry serves for both.
         */
        final Map<Object, Integer> ids = new IdentityHashMap<>();
        final Map<Integer, Object> itemsById = new HashMap<>();
        final Map<Integer, Object> blocksById = new HashMap<>();
        /**
         * Insertion order is kept, and translations lists the labels in that order.
         */
        final Map<String, Supplier<String>> labels = new LinkedHashMap<>();
        /**
         * Incremented by every registration and label.
         */
        long revision;
    }

    /**
     * A plain map keyed by loader; it is used only inside the synchronized static methods domain,
     * existing and close.
     */
    private static final Map<ClassLoader, Domain> DOMAINS = new HashMap<>();

    private LegacyHostRegistry() {}

    /**
     * Only registration creates a Domain; lookups use existing and so never create one.
     */
    private static synchronized Domain domain(ClassLoader loader) {
        return DOMAINS.computeIfAbsent(loader, ignored -> new Domain());
    }

    private static synchronized Domain existing(ClassLoader loader) { return DOMAINS.get(loader); }

    public static void registerItem(ClassLoader loader, String key, Object item) {
        Domain domain = domain(loader);
        synchronized (domain) {
            domain.items.put(key, item);
            domain.names.put(item, key);
            domain.revision++;
        }
    }

    public static void registerBlock(ClassLoader loader, String key, Object block, Object item) {
        Domain domain = domain(loader);
        synchronized (domain) {
            domain.blocks.put(key, block);
            domain.names.put(block, key);
            domain.itemOfBlock.put(block, item);
            domain.blockOfItem.put(item, block);
            // The block's item is also registered as an item under the same key, so item(key)
            // finds it.
            domain.items.put(key, item);
            domain.names.put(item, key);
            domain.revision++;
        }
    }

    /** A translation whose text the host gives each time the table is read. */
    public static void label(ClassLoader loader, String translationKey, Supplier<String> text) {
        Domain domain = domain(loader);
        synchronized (domain) {
            domain.labels.put(translationKey, text);
            domain.revision++;
        }
    }

    public static Object item(ClassLoader loader, String key) {
        Domain domain = existing(loader);
        if (domain == null) return null;
        synchronized (domain) { return domain.items.get(key); }
    }

    public static Object block(ClassLoader loader, String key) {
        Domain domain = existing(loader);
        if (domain == null) return null;
        synchronized (domain) { return domain.blocks.get(key); }
    }

    /** The key of a registered item or block, or null. */
    public static String name(ClassLoader loader, Object value) {
        Domain domain = existing(loader);
        if (domain == null) return null;
        synchronized (domain) { return domain.names.get(value); }
    }

    public static Map<String, String> translations(ClassLoader loader) {
        Domain domain = existing(loader);
        if (domain == null) return Map.of();
        Map<String, Supplier<String>> labels;
        // Copies the labels under the lock, then calls the host suppliers outside it.
        synchronized (domain) { labels = new LinkedHashMap<>(domain.labels); }
        Map<String, String> table = new LinkedHashMap<>();
        labels.forEach((key, text) -> table.put(key, text.get()));
        return table;
    }

    /** Grows with every registration, so readers can tell when their copy is stale. */
    public static long revision(ClassLoader loader) {
        Domain domain = existing(loader);
        if (domain == null) return 0;
        synchronized (domain) { return domain.revision; }
    }

    /**
     * Drops the loader's whole Domain, including every assigned id.
     */
    public static synchronized void close(ClassLoader loader) { DOMAINS.remove(loader); }

    /** The item of a host block shares the block's id, as legacy block items do. */
    public static int itemId(Class<?> owner, Object item) throws Exception {
        Domain domain = existing(owner.getClassLoader());
        if (domain != null) synchronized (domain) {
            // A host block item takes its id from the block range and shares it with its block,
            // because the id is kept under the block.
            Object block = domain.blockOfItem.get(item);
            // owner is the Item class here, so Block is loaded from the same loader to reach
            // Block's original id lookup.
            if (block != null) return id(owner.getClassLoader().loadClass("net.minecraft.block.Block"), domain,
                    block, domain.blocksById, "func_149729_e", LAST_BLOCK_ID);
            // Host items that are not block items get ids from the item range.
            if (domain.names.containsKey(item) && !domain.itemOfBlock.containsKey(item))
                return id(owner, domain, item, domain.itemsById, "func_150899_d", LAST_ITEM_ID);
        }
        // Anything not registered here goes to the original lookup.
        return (Integer) original(owner, "func_150891_b", item);
    }

    public static Object itemById(Class<?> owner, int id) throws Exception {
        Domain domain = existing(owner.getClassLoader());
        if (domain != null) synchronized (domain) {
            // Only ids that have already been assigned are found; this lookup never assigns one.
            if (domain.itemsById.containsKey(id)) return domain.itemsById.get(id);
            // A host block id resolves to that block's item.
            if (domain.blocksById.containsKey(id)) return domain.itemOfBlock.get(domain.blocksById.get(id));
        }
        return original(owner, "func_150899_d", id);
    }

    public static Object itemFromBlock(Class<?> owner, Object block) throws Exception {
        Domain domain = existing(owner.getClassLoader());
        if (domain != null) synchronized (domain) {
            if (domain.itemOfBlock.containsKey(block)) return domain.itemOfBlock.get(block);
        }
        return original(owner, "func_150898_a", block);
    }

    public static int blockId(Class<?> owner, Object block) throws Exception {
        Domain domain = existing(owner.getClassLoader());
        if (domain != null) synchronized (domain) {
            // Only registered host blocks, which have an item link, get host ids.
            if (domain.itemOfBlock.containsKey(block))
                return id(owner, domain, block, domain.blocksById, "func_149729_e", LAST_BLOCK_ID);
        }
        return (Integer) original(owner, "func_149682_b", block);
    }

    public static Object blockById(Class<?> owner, int id) throws Exception {
        Domain domain = existing(owner.getClassLoader());
        if (domain != null) synchronized (domain) {
            if (domain.blocksById.containsKey(id)) return domain.blocksById.get(id);
        }
        return original(owner, "func_149729_e", id);
    }

    public static Object uniqueItemName(Class<?> owner, Object item) throws Exception {
        return uniqueName(owner, "uniqueItemName", item);
    }

    public static Object uniqueBlockName(Class<?> owner, Object block) throws Exception {
        return uniqueName(owner, "uniqueBlockName", block);
    }

    private static Object uniqueName(Class<?> owner, String bridge, Object value) throws Exception {
        String key = name(owner.getClassLoader(), value);
        if (key == null) {
            // Picks the renamed getUniqueName whose first parameter accepts value, which separates
            // the item overload from the block overload.
            for (Method method : owner.getDeclaredMethods())
                if (method.getName().equals(ORIGINAL + "getUniqueName")
                        && method.getParameterTypes()[0].isInstance(value)) return invoke(method, value);
            throw new IllegalStateException("No original GameData.getUniqueName for " + bridge);
        }
        // A host key is wrapped in a UniqueIdentifier built from the key string.
        return owner.getClassLoader().loadClass("cpw.mods.fml.common.registry.GameRegistry$UniqueIdentifier")
                .getConstructor(String.class).newInstance(key);
    }

    /** The id kept for value, else the highest id the original lookup leaves empty. */
    private static int id(Class<?> owner, Domain domain, Object value, Map<Integer, Object> byId,
                          String lookup, int last) throws Exception {
        // An id is assigned once per object and then reused.
        Integer kept = domain.ids.get(value);
        if (kept != null) return kept;
        // Whatever the original lookup returns for id 0 counts as the empty marker, so an id is
        // free when the original returns null or that same object.
        Object empty = original(owner, lookup, 0);
        // Example: the first host block tries 4095; if the original lookup fills it, 4094 is tried
        // next, and ids this Domain has already handed out are skipped.
        for (int id = last; id > 0; id--) {
            if (byId.containsKey(id)) continue;
            Object present = original(owner, lookup, id);
            if (present != null && present != empty) continue;
            domain.ids.put(value, id);
            byId.put(id, value);
            return id;
        }
        // Every id down to 1 is taken.
        throw new IllegalStateException("No free legacy id for " + domain.names.get(value));
    }

    private static Object original(Class<?> owner, String name, Object argument) throws Exception {
        // Matches on the name only and takes the first such declared method.
        for (Method method : owner.getDeclaredMethods())
            if (method.getName().equals(ORIGINAL + name)) return invoke(method, argument);
        throw new IllegalStateException("No original " + owner.getName() + "." + name);
    }

    private static Object invoke(Method method, Object argument) throws Exception {
        // The renamed original may not be public; it is static, so there is no receiver.
        method.setAccessible(true);
        return method.invoke(null, argument);
    }
}
