/*
 * Keeps a two-way map between integer potion ids and namespaced string keys for one legacy class
 * loader, and drives the legacy potion objects through reflection. Construction fills the map with
 * the vanilla names and records the runtime in a weak table keyed by class loader. The static
 * hooks can then find it from any legacy object's class loader. register and discover add mod
 * potions as Entry snapshots, and ready, modifierValue, tick and instant fetch the original object
 * by id and call into it. The static refresh, added and removed hooks rewrite the active-effect
 * map held in a private field of living entities.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/** Bidirectional legacy potion identities and rule invocation. */
public final class LegacyPotions {
    /**
     * Each lookup and put is synchronized through the wrapper; a lookup gives null once the loader
     * is collected or when no LegacyPotions was ever built for it.
     */
    private static final Map<ClassLoader, java.lang.ref.WeakReference<LegacyPotions>> RUNTIMES = Collections.synchronizedMap(new WeakHashMap<>());

    /** A runtime reaches its loader key, so it is held weakly; its services keep it alive. */
    private static LegacyPotions runtime(ClassLoader loader) {
        // Null here means either an unknown loader or a cleared referent; every static hook treats
        // it as no runtime and falls back to a neutral result.
        java.lang.ref.WeakReference<LegacyPotions> runtime = RUNTIMES.get(loader);
        return runtime == null ? null : runtime.get();
    }

    /**
     * Snapshot of one attribute modifier read from a legacy potion: attribute name, modifier UUID,
     * amount and operation code, as returned by the legacy getters.
     */
    public record Modifier(String attribute, UUID id, double amount, int operation) {}

    /**
     * Immutable description of one registered potion; id is both the numeric mapping key and the
     * index into the legacy potion array that original() reads, and icon is -1 when no icon field
     * was found.
     */
    public record Entry(String key, int id, String name, boolean harmful, int color, boolean instant, String texture,
            int icon, List<Modifier> modifiers) {}
    /**
     * Array index equals the numeric id; slot 0 is empty and skipped by the constructor, so id 1
     * maps to minecraft:speed and id 23 to minecraft:saturation.
     */
    private static final String[] VANILLA = {
            "", "speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health", "instant_damage",
            "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance", "water_breathing",
            "invisibility", "blindness", "night_vision", "hunger", "weakness", "poison", "wither",
            "health_boost", "absorption", "saturation"
    };

    private final LegacyServices services;
    private final Class<?> potion;
    private final Class<?> living;
    private final Class<?> effect;
    /**
     * Private field of the living-entity class holding its active-effect map keyed by integer id;
     * it is made accessible once in the constructor and reused by every static hook.
     */
    private final Field active;
    /**
     * names and ids are always updated together, so name(id) and id(name) are inverses; vanilla
     * ids are present in both but have no Entry.
     */
    private final Map<Integer, String> names = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    /**
     * Holds only potions added through register, in registration order, which is the order
     * entries() returns.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Screen filter resource per potion key; registerScreenFilter only accepts keys already
     * present in entries.
     */
    private final Map<String, String> shaders = new LinkedHashMap<>();

    public LegacyPotions(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        potion = loader.loadClass("net.minecraft.potion.Potion");
        living = loader.loadClass("net.minecraft.entity.EntityLivingBase");
        effect = loader.loadClass("net.minecraft.potion.PotionEffect");
        // setAccessible is called once here so the private map can be read and replaced later
        // without further checks.
        active = living.getDeclaredField("field_70713_bf");
        active.setAccessible(true);
        for (int i = 1; i < VANILLA.length; i++) {
            names.put(i, "minecraft:" + VANILLA[i]);
            ids.put("minecraft:" + VANILLA[i], i);
        }
        // Registered last, so static hooks only see a runtime whose maps are already filled; a
        // second instance for the same loader replaces the first.
        RUNTIMES.put(loader, new java.lang.ref.WeakReference<>(this));
    }

    /**
     * A null original is ignored. Otherwise the body runs inside items().inLegacy. It rejects an
     * object that is not a legacy potion, and any id or key already mapped, including vanilla ids
     * 1 to 23, so each id and each key is mapped once.
     */
    public void register(String key, Object original, String texture) throws Exception {
        if (original == null) return;
        services.items().inLegacy(() -> {
            if (!potion.isInstance(original)) throw new IllegalArgumentException("Foreign potion: " + key);
            // The integer read here becomes Entry.id and later serves as the index original()
            // uses.
            int id = potion.getField("field_76415_H").getInt(original);
            if (names.containsKey(id) || ids.containsKey(key))
                throw new IllegalArgumentException("Duplicate potion mapping: " + key + " / " + id);
            Field iconField = null;
            // Only declared fields are searched, under either of two names; if neither exists the
            // icon stays -1.
            for (Field field : potion.getDeclaredFields()) if (field.getName().equals("field_76417_J")
                    || field.getName().equals("statusIconIndex")) { iconField = field; break; }
            int icon = -1;
            if (iconField != null) { iconField.setAccessible(true); icon = iconField.getInt(original); }
            java.util.ArrayList<Modifier> modifiers = new java.util.ArrayList<>();
            Class<?> attributeType = services.loader().loadClass("net.minecraft.entity.ai.attributes.IAttribute");
            Class<?> modifierType = services.loader().loadClass("net.minecraft.entity.ai.attributes.AttributeModifier");
            // Each key/value pair of the map returned by the potion becomes one Modifier: the
            // attribute name comes from the key, and the UUID, amount and operation come from the
            // modifier value.
            for (Map.Entry<?, ?> modifier : ((Map<?, ?>) potion.getMethod("func_111186_k").invoke(original)).entrySet()) {
                modifiers.add(new Modifier((String) attributeType.getMethod("func_111108_a").invoke(modifier.getKey()),
                        (UUID) modifierType.getMethod("func_111167_a").invoke(modifier.getValue()),
                        (Double) modifierType.getMethod("func_111164_d").invoke(modifier.getValue()),
                        (Integer) modifierType.getMethod("func_111169_c").invoke(modifier.getValue())));
            }
            // The four reflected getters fill name, harmful, color and instant in that order, and
            // the modifiers are copied into an immutable list.
            Entry entry = new Entry(key, id, (String) potion.getMethod("func_76393_a").invoke(original),
                    (Boolean) potion.getMethod("func_76398_f").invoke(original),
                    (Integer) potion.getMethod("func_76401_j").invoke(original),
                    (Boolean) potion.getMethod("func_76403_b").invoke(original), texture, icon, List.copyOf(modifiers));
            // The maps are touched only after every reflective read has succeeded, so an exception
            // above leaves no partial mapping.
            entries.put(key, entry);
            names.put(id, key);
            ids.put(key, id);
            return null;
        });
    }

    /**
     * Walks the legacy potion array and skips empty slots and ids already mapped. For each
     * remaining potion it finds the owning mod by matching the class's code source location
     * against each mod container's source file.
     */
    public void discover() throws Exception {
        services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Object fml = loader.loadClass("cpw.mods.fml.common.Loader").getMethod("instance").invoke(null);
            Map<?, ?> mods = (Map<?, ?>) fml.getClass().getMethod("getIndexedModList").invoke(fml);
            Class<?> container = loader.loadClass("cpw.mods.fml.common.ModContainer");
            for (Object original : (Object[]) potion.getField("field_76425_a").get(null)) {
                // names covers the vanilla ids and earlier registrations, so a second discover
                // call registers nothing new.
                if (original == null || names.containsKey((Integer) potion.getField("field_76415_H").getInt(original))) continue;
                java.security.CodeSource source = original.getClass().getProtectionDomain().getCodeSource();
                if (source == null) continue;
                String owner = null;
                for (Map.Entry<?, ?> mod : mods.entrySet()) {
                    java.io.File file = (java.io.File) container.getMethod("getSource").invoke(mod.getValue());
                    // Both URIs are normalized so equivalent paths compare equal; the first
                    // matching mod wins, and its id is lowercased.
                    if (file != null && file.toURI().normalize().equals(source.getLocation().toURI().normalize())) {
                        owner = mod.getKey().toString().toLowerCase(java.util.Locale.ROOT);
                        break;
                    }
                }
                // A potion with no matching container is reported through diagnostics and stays
                // unmapped.
                if (owner == null) {
                    LegacyDiagnostics.missingMapping("potion " + original.getClass().getName(), "No original mod source identity");
                    continue;
                }
                String name = (String) potion.getMethod("func_76393_a").invoke(original);
                // Example: a name of potion.Frost Bite becomes frost_bite. The leading potion. is
                // dropped, the rest is lowercased, and every character other than a-z, 0-9,
                // underscore, dot, slash or hyphen becomes an underscore.
                String path = name.replaceFirst("^potion\\.", "").toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
                // Every discovered potion gets the vanilla inventory texture path.
                register(owner + ":" + path, original, "minecraft:textures/gui/container/inventory.png");
            }
            return null;
        });
    }

    /**
     * Returns a copy, so later registrations do not appear in a list already handed out.
     */
    public List<Entry> entries() { return List.copyOf(entries.values()); }

    public void registerScreenFilter(String effect, String resource) {
        if (!entries.containsKey(effect)) throw new IllegalArgumentException("Unknown potion " + effect);
        shaders.put(effect, resource);
    }

    /**
     * Read-only view rather than a copy, so filters registered later show through.
     */
    public Map<String, String> screenFilters() { return Collections.unmodifiableMap(shaders); }
    public String name(int id) { return names.get(id); }
    public Integer id(String name) { return ids.get(name); }

    /**
     * True for vanilla ids 1 to 23 as well as registered ones, since both live in names; false
     * when the loader has no live runtime.
     */
    public static boolean mapped(ClassLoader loader, int id) {
        LegacyPotions runtime = runtime(loader);
        return runtime != null && runtime.name(id) != null;
    }

    /**
     * Copies the stack, keeping key, metadata, count and tag and replacing the fourth component
     * with an empty string.
     */
    public static LegacyClientData.Stack cureStack(LegacyClientData.Stack stack) {
        return new LegacyClientData.Stack(stack.key(), stack.metadata(), stack.count(), "", stack.tag());
    }

    /**
     * Returns null rather than an empty list when there is no runtime; restoreCuratives skips a
     * null list, so a null round-trips as no change.
     */
    public static List<LegacyClientData.Stack> curatives(ClassLoader loader, Object original) throws Exception {
        LegacyPotions runtime = runtime(loader);
        if (runtime == null) return null;
        java.util.ArrayList<LegacyClientData.Stack> stacks = new java.util.ArrayList<>();
        for (Object stack : (List<?>) runtime.effect.getMethod("getCurativeItems").invoke(original))
            stacks.add(cureStack(runtime.services.items().snapshot(stack)));
        return List.copyOf(stacks);
    }

    /**
     * Each stored stack is turned back into a legacy object through materialize, and the whole
     * list replaces the effect's curative list.
     */
    public static void restoreCuratives(ClassLoader loader, Object original, List<LegacyClientData.Stack> stacks)
            throws Exception {
        LegacyPotions runtime = runtime(loader);
        if (runtime == null || stacks == null) return;
        java.util.ArrayList<Object> values = new java.util.ArrayList<>();
        for (LegacyClientData.Stack stack : stacks) values.add(runtime.services.items().materialize(stack));
        runtime.effect.getMethod("setCurativeItems", List.class).invoke(original, values);
    }

    /**
     * Reads the static potion array again on every call and indexes it by the entry id.
     */
    private Object original(Entry entry) throws Exception {
        return ((Object[]) potion.getField("field_76425_a").get(null))[entry.id()];
    }

    /**
     * Passes duration and amplifier to the potion's two-int method inside inLegacy and unboxes the
     * Boolean result.
     */
    public boolean ready(Entry entry, int duration, int amplifier) throws Exception {
        return services.items().inLegacy(() -> (Boolean) potion.getMethod(
                "func_76397_a", int.class, int.class).invoke(original(entry), duration, amplifier));
    }

    /**
     * Finds the current modifier whose UUID equals identity and returns the potion's computed
     * amount for that amplifier. An unknown UUID throws instead of returning zero.
     */
    public double modifierValue(Entry entry, UUID identity, int amplifier) throws Exception {
        return services.items().inLegacy(() -> {
            Class<?> modifierType = services.loader().loadClass("net.minecraft.entity.ai.attributes.AttributeModifier");
            for (Object value : ((Map<?, ?>) potion.getMethod("func_111186_k").invoke(original(entry))).values()) {
                if (identity.equals(modifierType.getMethod("func_111167_a").invoke(value)))
                    return (Double) potion.getMethod("func_111183_a", int.class, modifierType)
                            .invoke(original(entry), amplifier, value);
            }
            throw new IllegalArgumentException("Missing original potion modifier: " + identity);
        });
    }

    /**
     * The method is looked up with the living-entity class as its parameter type, so a target of
     * any other type makes invoke throw IllegalArgumentException.
     */
    public void tick(Entry entry, Object target, int amplifier) throws Exception {
        potion.getMethod("func_76394_a", living, int.class).invoke(original(entry), target, amplifier);
    }

    /**
     * A source that is not a legacy living entity, including null, is passed as null; target is
     * passed unchanged.
     */
    public void instant(Entry entry, Object source, Object target, int amplifier, double multiplier) throws Exception {
        potion.getMethod("func_76402_a", living, living, int.class, double.class)
                .invoke(original(entry), living.isInstance(source) ? source : null, target, amplifier, multiplier);
    }

    /**
     * Null when the host world has no entity with that UUID. Otherwise it builds a legacy mirror
     * from the host snapshot and any existing legacy entity for the id.
     */
    public Object entity(Object level, java.util.UUID id) throws Exception {
        HostWorldAccess host = LegacyWorlds.access(level);
        HostWorldAccess.Entity snapshot = host.entity(id);
        return snapshot == null ? null : LegacyEntityAccess.mirror(services.items(), level, snapshot, host.existingEntity(id));
    }

    /**
     * Same work as refreshChanged, with the result dropped.
     */
    public static void refresh(Object original, Object host, java.util.UUID id) throws Exception {
        refreshChanged(original, host, id);
    }

    /**
     * Rebuilds the entity's active-effect map from the host's effect list and reports whether it
     * differs from the previous map.
     */
    public static boolean refreshChanged(Object original, Object host, java.util.UUID id) throws Exception {
        LegacyPotions runtime = runtime(original.getClass().getClassLoader());
        // Returns false without touching anything when there is no runtime or original is not a
        // legacy living entity.
        if (runtime == null || !runtime.living.isInstance(original)) return false;
        Map<Integer, Object> copies = new HashMap<>();
        for (LegacyPlayerBody.Effect state : LegacyWorlds.access(host).effects(id)) {
            // Each host effect becomes a new legacy effect built from id, duration, amplifier and
            // ambient flag, with its curatives restored; a repeated id overwrites the earlier
            // copy.
            Object copy = runtime.effect.getConstructor(int.class, int.class, int.class, boolean.class)
                    .newInstance(state.id(), state.duration(), state.amplifier(), state.ambient());
            restoreCuratives(original.getClass().getClassLoader(), copy, state.curatives());
            copies.put(state.id(), copy);
        }
        Map<?, ?> old = (Map<?, ?>) runtime.active.get(original);
        // Example: an old null map and an empty host list give unchanged. Old ids {1} against new
        // {1,5} are changed at once. Old {1,5} against new {1,5} fall through to the per-id
        // comparison below.
        boolean changed = old == null ? !copies.isEmpty() : !old.keySet().equals(copies.keySet());
        if (!changed && old != null) {
            for (Map.Entry<Integer, Object> entry : copies.entrySet()) {
                Object previous = old.get(entry.getKey());
                // Only the values of this one getter are compared per id; differences in any other
                // field leave changed false.
                if (!runtime.effect.getMethod("func_76458_c").invoke(previous)
                        .equals(runtime.effect.getMethod("func_76458_c").invoke(entry.getValue()))) {
                    changed = true;
                    break;
                }
            }
        }
        // The map is replaced even when nothing changed, so afterwards the entity holds the fresh
        // copies.
        runtime.active.set(original, copies);
        return changed;
    }

    /**
     * Merges a newly applied effect into the entity's active map and returns the effect now stored
     * for its id; without a runtime, value is returned unchanged.
     */
    public static Object added(Object entity, Object value) throws Exception {
        LegacyPotions runtime = runtime(entity.getClass().getClassLoader());
        if (runtime == null) return value;
        Map<Integer, Object> active = (Map<Integer, Object>) runtime.active.get(entity);
        // A missing map is created and stored on the entity first, so the put below has a target.
        if (active == null) { active = new HashMap<>(); runtime.active.set(entity, active); }
        int id = (Integer) runtime.effect.getMethod("func_76456_a").invoke(value);
        Object existing = active.get(id);
        if (existing == null) active.put(id, value);
        else runtime.effect.getMethod("func_76452_a", runtime.effect).invoke(existing, value);
        return active.get(id);
    }

    public static void removed(Object entity, int id) throws Exception {
        LegacyPotions runtime = runtime(entity.getClass().getClassLoader());
        if (runtime == null) return;
        Map<?, ?> active = (Map<?, ?>) runtime.active.get(entity);
        if (active != null) {
            // A negative id clears every active effect; otherwise only that id is removed. An
            // entity with no map is left alone.
            if (id < 0) active.clear();
            else active.remove(id);
        }
    }
}
