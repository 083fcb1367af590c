package github.com.gengyoubo.mfcl.bridge;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Creates old world facades for already hosted dimensions. Every opaque access
 * is resolved from the currently hosted thread and each facade remains bound to
 * the host world it was created from.
 */
public final class LegacyWorlds implements AutoCloseable {
    /**
     * Maps each facade world, by identity, to its Binding so the static bridge methods reached
     * from generated code can find the host without an instance of this class. The map is wrapped
     * by synchronizedMap, so any iteration over it must hold the map's own lock, as serverWorld
     * does.
     */
    private static final Map<Object, Binding> DISPATCH =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Per-facade state: the facade, its host access, the thread that created it, and the two
     * capture maps used during one round of entity queries. queried and snapshots only ever
     * receive the same id together, so commitEntityMotion finds a snapshot for every captured
     * entity.
     */
    private static final class Binding {
        final Object world;
        final HostWorldAccess host;
        /**
         * Set once to the thread that ran bind; check() rejects access from any other thread, and
         * hostOrNull and serverWorld compare against it directly.
         */
        final Thread owner;
        final ClassLoader loader;
        final LegacyClientData items;
        final LegacyBiomes biomes;
        /**
         * Captured mirror instances by entity id, kept in insertion order so commits apply motion
         * in the order entities were first queried.
         */
        final Map<java.util.UUID, Object> queried = new LinkedHashMap<>();
        final Map<java.util.UUID, HostWorldAccess.Entity> snapshots =
                new LinkedHashMap<>();
        /**
         * True from beginEntityQueries until clearEntityQueries; while set, mirrored entities are
         * recorded for commit and the players cache is rebuilt on every call.
         */
        boolean motionCapture;
        /**
         * Game time at which players was last rebuilt; Long.MIN_VALUE differs from any real time,
         * so the first call always rebuilds.
         */
        long playersAt = Long.MIN_VALUE;
        List<Object> players = List.of();

        Binding(
                Object world,
                HostWorldAccess host,
                LegacyClientData items,
                LegacyBiomes biomes) {
            this.world = world;
            this.host = host;
            this.loader = items.loader();
            this.items = items;
            this.biomes = biomes;
            this.owner = Thread.currentThread();
        }

        /**
         * Guards every access that goes through binding(world), bound, findBound, host and unbind;
         * the check is a plain thread identity test, so even read-only calls fail off the owner
         * thread.
         */
        void check() {
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException(
                        "Legacy world access must run on its host owner thread");
            }
        }
    }

    /**
     * Instance map from host identity to Binding, compared by identity rather than equals; all
     * reads and writes happen inside synchronized methods of this object.
     */
    private final Map<Object, Binding> worlds = new IdentityHashMap<>();
    private final ClassLoader loader;
    private final LegacyClientData items;
    private final LegacyBiomes biomes;
    /**
     * Generated facade classes, defined lazily on the first bind of each side and reused for every
     * later world of that side.
     */
    private Class<?> clientFacade;
    private Class<?> serverFacade;

    public LegacyWorlds(LegacyClientData items, LegacyBiomes biomes) {
        this.loader = items.loader();
        this.items = items;
        this.biomes = biomes;
    }

    /**
     * Returns the facade for a bound host world, throwing when no binding exists or the caller is
     * not the owner thread. The host difficulty is copied into the facade on each call, so old
     * code reading the world's difficulty sees the host's current value.
     */
    public synchronized Object bound(Object hostIdentity) {
        Binding binding = worlds.get(hostIdentity);
        if (binding == null) {
            throw new IllegalStateException("Host world has no legacy binding");
        }
        binding.check();
        refreshDifficulty(binding);
        return binding.world;
    }

    /**
     * Same lookup as bound, but an unknown host identity yields null instead of an exception; the
     * thread check still throws for a known world on the wrong thread.
     */
    public synchronized Object findBound(Object hostIdentity) {
        Binding binding = worlds.get(hostIdentity);
        if (binding == null) return null;
        binding.check();
        refreshDifficulty(binding);
        return binding.world;
    }

    /**
     * Reverse lookup by scanning every binding for an identity match with the facade; cost grows
     * with the number of bound worlds, and an unknown facade yields null.
     */
    public synchronized Object host(Object legacyWorld) {
        for (Map.Entry<Object, Binding> entry : worlds.entrySet()) {
            if (entry.getValue().world == legacyWorld) {
                entry.getValue().check();
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Creates and registers the facade for a host world, or returns the existing one for a repeat
     * identity. Field setup happens before the Binding is published; once published, any failure
     * unbinds again before rethrowing.
     */
    public synchronized Object bind(Object hostIdentity, HostWorldAccess host)
            throws Exception {
        Binding existing = worlds.get(hostIdentity);
        if (existing != null) {
            existing.check();
            return existing.world;
        }
        // The null check comes after the existing-binding branch, so a repeat bind returns the
        // known facade even when host is null.
        Objects.requireNonNull(host, "Host world access");
        Class<?> facade;
        if (host.clientSide()) {
            if (clientFacade == null) clientFacade = defineFacade(true);
            facade = clientFacade;
        } else {
            if (serverFacade == null) serverFacade = defineFacade(false);
            facade = serverFacade;
        }
        // Unsafe allocation skips every constructor of the facade and its superclasses, so each
        // field old code reads must be written explicitly below; anything not set stays at its
        // default null, zero or false.
        Object world = allocate(facade);
        Class<?> providerType =
                loader.loadClass("net.minecraft.world.WorldProvider");
        int dimension = host.legacyDimensionId();
        // Only dimension ids other than 0, -1 and 1 that DimensionManager reports registered count
        // as original; e.g. a registered id 7 gets createProviderFor(7), while id 0 or an
        // unregistered id 12 gets a fresh WorldProviderSurface.
        boolean original =
                dimension != 0 && dimension != -1 && dimension != 1
                        && (Boolean) loader.loadClass(
                                        "net.minecraftforge.common.DimensionManager")
                                .getMethod("isDimensionRegistered", int.class)
                                .invoke(null, dimension);
        Object provider =
                original
                        ? loader.loadClass(
                                        "net.minecraftforge.common.DimensionManager")
                                .getMethod("createProviderFor", int.class)
                                .invoke(null, Integer.valueOf(dimension))
                        : loader.loadClass(
                                        "net.minecraft.world.WorldProviderSurface")
                                .getConstructor()
                                .newInstance();
        set(loader.loadClass("net.minecraft.world.World"), world, "field_73011_w",
                provider);
        set(loader.loadClass("net.minecraft.world.World"), world, "field_72995_K",
                host.clientSide());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_73012_v",
                new Random());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_73021_x",
                new ArrayList<>());
        set(
                loader.loadClass("net.minecraft.world.World"),
                world,
                "capturedBlockSnapshots",
                new ArrayList<>());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_72998_d",
                new ArrayList<>());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_72996_f",
                new ArrayList<>());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_147482_g",
                new ArrayList<>());
        set(
                loader.loadClass("net.minecraft.world.World"),
                world,
                "field_72984_F",
                loader.loadClass("net.minecraft.profiler.Profiler")
                        .getConstructor()
                        .newInstance());
        set(
                loader.loadClass("net.minecraft.world.World"),
                world,
                "field_73010_i",
                new AbstractList<Object>() {
                    // A live view rather than a copy: get and size call players(world) on each
                    // use, so the list follows the host's players and is rebuilt at most once per
                    // game time unless motion capture is on.
                    @Override
                    public Object get(int index) {
                        return players(world).get(index);
                    }

                    @Override
                    public int size() {
                        return players(world).size();
                    }
                });
        // WorldInfo is constructed from a compound that carries only the host seed under
        // RandomSeed; no other value from the host is put into it.
        Object infoData =
                loader.loadClass("net.minecraft.nbt.NBTTagCompound")
                        .getConstructor()
                        .newInstance();
        infoData.getClass()
                .getMethod("func_74772_a", String.class, long.class)
                .invoke(infoData, "RandomSeed", Long.valueOf(host.seed()));
        Object info =
                loader.loadClass("net.minecraft.world.storage.WorldInfo")
                        .getConstructor(
                                loader.loadClass("net.minecraft.nbt.NBTTagCompound"))
                        .newInstance(infoData);
        set(loader.loadClass("net.minecraft.world.World"), world, "field_72986_A",
                info);
        set(
                loader.loadClass("net.minecraft.world.World"),
                world,
                "field_96442_D",
                loader.loadClass("net.minecraft.scoreboard.Scoreboard")
                        .getConstructor()
                        .newInstance());
        // Server facades also get an EntityTracker, allocated without a constructor like the world
        // and given its world reference, an empty HashSet and a new IntHashMap before it is stored
        // in the field declared on WorldServer.
        if (!host.clientSide()) {
            Class<?> trackerType = loader.loadClass("net.minecraft.entity.EntityTracker");
            Object tracker = allocate(trackerType);
            set(trackerType, tracker, "field_72795_a", world);
            set(trackerType, tracker, "field_72793_b", new HashSet<>());
            set(
                    trackerType,
                    tracker,
                    "field_72794_c",
                    loader.loadClass("net.minecraft.util.IntHashMap")
                            .getConstructor()
                            .newInstance());
            set(
                    loader.loadClass("net.minecraft.world.WorldServer"),
                    world,
                    "field_73062_L",
                    tracker);
        }
        // Storage and save handlers are wired only when the host supplies a save directory;
        // otherwise both MapStorage fields stay null and save() skips them.
        if (host.legacySaveDirectory() != null) {
            storage(world, host.legacySaveDirectory(), dimension);
        }
        set(providerType, provider, "field_76574_g", dimension);
        set(providerType, provider, "field_76579_a", world);
        // The Binding captures the current thread as owner, so bind decides which thread may use
        // this facade from now on.
        Binding binding = new Binding(world, host, items, biomes);
        // Both maps are filled before the provider is initialised below, so any facade method that
        // the provider calls back during that step resolves through binding(world) instead of
        // failing with an expired binding.
        worlds.put(hostIdentity, binding);
        DISPATCH.put(world, binding);
        try {
            // An original provider initialises itself against the facade; the surface provider
            // instead gets two values read from the WorldInfo copied into its fields.
            if (original) {
                providerType
                        .getMethod(
                                "func_76558_a",
                                loader.loadClass("net.minecraft.world.World"))
                        .invoke(provider, world);
            } else {
                set(
                        providerType,
                        provider,
                        "field_76577_b",
                        info.getClass().getMethod("func_76067_t").invoke(info));
                set(
                        providerType,
                        provider,
                        "field_82913_c",
                        info.getClass().getMethod("func_82571_y").invoke(info));
            }
            // Only server facades are published in DimensionManager's worlds map, replacing
            // whatever world was stored under that id.
            if (!host.clientSide()) {
                dimensionWorlds().put(Integer.valueOf(dimension), world);
            }
            // Difficulty is set once here so the facade is consistent before bind returns, and
            // again on every later bound or findBound.
            refreshDifficulty(binding);
            return world;
        } catch (Exception | LinkageError failure) {
            unbind(hostIdentity);
            throw failure;
        }
    }

    /**
     * Picks the EnumDifficulty constant at the host's difficulty index, clamped to 0..3: a host
     * value of 5 selects index 3 and -1 selects index 0. Reflective failures are rethrown as
     * IllegalStateException.
     */
    private static void refreshDifficulty(Binding binding) {
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.world.EnumDifficulty");
            Object difficulty = type.getEnumConstants()[
                    Math.max(0, Math.min(3, binding.host.difficulty()))];
            binding.loader.loadClass("net.minecraft.world.World")
                    .getField("field_73013_u")
                    .set(binding.world, difficulty);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot refresh old world difficulty", failure);
        }
    }

    /**
     * Removes a binding if one exists; an unknown identity is ignored. The thread check runs
     * before anything changes, so a wrong-thread call leaves all state intact.
     */
    public synchronized void unbind(Object hostIdentity) {
        Binding binding = worlds.get(hostIdentity);
        if (binding != null) {
            binding.check();
            // Chunk tickets are released while the facade is still present in DISPATCH.
            LegacyChunkTickets.unload(binding.world);
            worlds.remove(hostIdentity);
            DISPATCH.remove(binding.world);
            if (!binding.host.clientSide()) {
                // The two-argument remove only deletes the entry if it still points at this
                // facade, so a world registered later under the same id is kept.
                dimensionWorlds().remove(
                        Integer.valueOf(binding.host.legacyDimensionId()),
                        binding.world);
            }
            // The shared MapStorage for a directory is dropped only when no remaining binding uses
            // the same directory; this binding was already removed from worlds above, so it is not
            // counted. With two worlds on one directory, the first unbind keeps the storage and
            // the second drops it.
            File directory = binding.host.legacySaveDirectory();
            if (directory != null
                    && worlds.values().stream()
                            .noneMatch(
                                    other ->
                                            directory.equals(
                                                    other.host.legacySaveDirectory()))) {
                storages.remove(directory);
            }
        }
    }

    /** Hooks owned by the original Minecraft runtime for a bound host world. */
    public interface Lifecycle {
        /**
         * Callback that receives the facade world for a load or save step and may throw.
         */
        interface WorldData {
            void run(Object world) throws Exception;
        }

        /** Runs the given load and save hooks for dimension 0 only. */
        static Lifecycle overworldData(WorldData load, WorldData save) {
            // tick and unloaded are left at their empty defaults, so these hooks act only on load
            // and save of dimension 0.
            return new Lifecycle() {
                @Override
                public void loaded(Object world, int dimension) throws Exception {
                    if (dimension == 0) {
                        load.run(world);
                    }
                }

                @Override
                public void saving(Object world, int dimension) throws Exception {
                    if (dimension == 0) {
                        save.run(world);
                    }
                }
            };
        }

        /**
         * All four hooks default to doing nothing, so an implementation overrides only the events
         * it needs.
         */
        default void loaded(Object world, int dimension) throws Exception {}

        default void saving(Object world, int dimension) throws Exception {}

        default void tick(Object world, boolean start) throws Exception {}

        default void unloaded(Object world) throws Exception {}
    }

    /**
     * A CopyOnWriteArrayList lets hooks be registered while another thread is iterating; each loop
     * below sees the list as it stood when the loop began.
     */
    private final List<Lifecycle> lifecycles = new CopyOnWriteArrayList<>();
    /**
     * Null hooks are rejected at registration, so the loops below never meet a null entry.
     */
    public void lifecycle(Lifecycle hooks) {
        lifecycles.add(Objects.requireNonNull(hooks));
    }

    /**
     * bound() performs the thread check and difficulty refresh first, then the hooks run through
     * items.inLegacy in registration order; the first exception stops the remaining hooks and
     * propagates.
     */
    public void tick(Object hostIdentity, boolean start) throws Exception {
        Object world = bound(hostIdentity);
        items.inLegacy(
                () -> {
                    for (Lifecycle hooks : lifecycles) {
                        hooks.tick(world, start);
                    }
                    return null;
                });
    }

    /**
     * Notifies hooks that the host world is going away; the binding itself stays in place, so
     * unbind must still be called separately.
     */
    public void unloaded(Object hostIdentity) throws Exception {
        Object world = bound(hostIdentity);
        items.inLegacy(
                () -> {
                    for (Lifecycle hooks : lifecycles) {
                        hooks.unloaded(world);
                    }
                    return null;
                });
    }

    /**
     * The dimension passed to hooks is the host's legacy id, which is what overworldData compares
     * with 0.
     */
    public void loaded(Object hostIdentity) throws Exception {
        Object world = bound(hostIdentity);
        int dimension = binding(world).host.legacyDimensionId();
        items.inLegacy(
                () -> {
                    for (Lifecycle hooks : lifecycles) {
                        hooks.loaded(world, dimension);
                    }
                    return null;
                });
    }

    /**
     * Flushes both MapStorage objects, shared and per-world, before the saving hooks run; either
     * field is null when the host has no save directory and is then skipped.
     */
    public void save(Object hostIdentity) throws Exception {
        Object world = bound(hostIdentity);
        int dimension = binding(world).host.legacyDimensionId();
        items.inLegacy(
                () -> {
                    Class<?> type = loader.loadClass("net.minecraft.world.World");
                    Class<?> storage =
                            loader.loadClass(
                                    "net.minecraft.world.storage.MapStorage");
                    for (String field : List.of("field_72988_C", "perWorldStorage")) {
                        Object data = type.getField(field).get(world);
                        if (data != null) {
                            storage.getMethod("func_75744_a").invoke(data);
                        }
                    }
                    for (Lifecycle hooks : lifecycles) {
                        hooks.saving(world, dimension);
                    }
                    return null;
                });
    }

    /**
     * One shared MapStorage per save directory, reused by every world bound to that directory;
     * unbind removes an entry when its last user goes.
     */
    private final Map<File, Object> storages = new HashMap<>();

    /**
     * Gives the world a save handler rooted at the directory, the shared MapStorage for that
     * directory, and its own per-world MapStorage whose data folder is the root for dimension 0
     * and DIM<n> below it otherwise; e.g. dimension -1 under root save uses save/DIM-1.
     */
    private void storage(Object world, File directory, int dimension) throws Exception {
        Class<?> storage =
                loader.loadClass("net.minecraft.world.storage.MapStorage");
        Class<?> handler =
                loader.loadClass("net.minecraft.world.storage.ISaveHandler");
        // The shared storage is created on first use with a handler whose data folder is the root
        // itself, so it is the same for every dimension.
        Object shared = storages.get(directory);
        if (shared == null) {
            storages.put(
                    directory,
                    shared =
                            storage.getConstructor(handler)
                                    .newInstance(saveHandler(directory, directory)));
        }
        Class<?> worldType = loader.loadClass("net.minecraft.world.World");
        set(worldType, world, "field_73019_z", saveHandler(directory, directory));
        set(worldType, world, "field_72988_C", shared);
        set(
                worldType,
                world,
                "perWorldStorage",
                storage.getConstructor(handler)
                        .newInstance(
                                saveHandler(
                                        directory,
                                        dimension == 0
                                                ? directory
                                                : new File(directory, "DIM" + dimension))));
    }

    /**
     * Builds an ISaveHandler proxy that answers three named methods plus hashCode, equals and
     * toString; every other method returns null. root is reported as the save folder and its name,
     * while data chooses where named data files go.
     */
    private Object saveHandler(File root, File data) throws Exception {
        Class<?> type = loader.loadClass("net.minecraft.world.storage.ISaveHandler");
        return Proxy.newProxyInstance(
                loader,
                new Class[] {type},
                (proxy, method, args) ->
                        switch (method.getName()) {
                            case "func_75765_b" -> root;
                            case "func_75760_g" -> root.getName();
                            // Resolves a data file under data/data, creating that folder on each
                            // lookup; for data save/DIM1 and argument foo the result is
                            // save/DIM1/data/foo.dat.
                            case "func_75758_b" -> {
                                File folder = new File(data, "data");
                                folder.mkdirs();
                                yield new File(folder, String.valueOf(args[0]) + ".dat");
                            }
                            // Identity-based hashCode and equals, so two handlers built for the
                            // same directory are distinct objects that never compare equal.
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == args[0];
                            case "toString" -> "MFCL legacy save " + root;
                            default -> null;
                        });
    }

    /**
     * Package-level access to the host behind a facade, with the same expiry and thread checks as
     * every other bridge call.
     */
    static HostWorldAccess access(Object world) {
        return binding(world).host;
    }

    /**
     * Non-throwing variant of binding(): yields null when the world is null, not a bound facade,
     * or owned by another thread, so callers can fall back to old behaviour instead of failing.
     */
    static HostWorldAccess hostOrNull(Object world) {
        Binding binding = world == null ? null : DISPATCH.get(world);
        return binding != null && binding.owner == Thread.currentThread()
                ? binding.host
                : null;
    }

    /**
     * Finds a server facade for the given legacy dimension id among bindings owned by the current
     * thread; the lock on DISPATCH is required to iterate the synchronized map. IdentityHashMap
     * has no defined order, so if several match, which one is returned is unspecified.
     */
    static Object serverWorld(int dimension) {
        synchronized (DISPATCH) {
            for (Binding binding : DISPATCH.values()) {
                if (!binding.host.clientSide()
                        && binding.owner == Thread.currentThread()
                        && binding.host.legacyDimensionId() == dimension) {
                    return binding.world;
                }
            }
        }
        return null;
    }

    /**
     * Builds an old chunk facade for chunk coordinates x and z from the host's tiles for that
     * chunk; reflective failures are wrapped in IllegalStateException.
     */
    public static Object chunk(Object world, int x, int z) {
        Binding binding = binding(world);
        try {
            return LegacyChunkFacades.create(
                    binding.loader,
                    world,
                    x,
                    z,
                    binding.host.legacyTiles(x, z));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Reads DimensionManager's private static worlds map through setAccessible and returns the
     * live map, so puts and removes here change what old mods see.
     */
    @SuppressWarnings("unchecked")
    private Map<Integer, Object> dimensionWorlds() {
        try {
            Field field =
                    loader.loadClass("net.minecraftforge.common.DimensionManager")
                            .getDeclaredField("worlds");
            field.setAccessible(true);
            return (Map<Integer, Object>) field.get(null);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Cannot expose host dimensions to original mods", failure);
        }
    }

    /**
     * Drops every binding regardless of owner thread, skipping the check() that unbind performs;
     * chunk tickets are released only for bindings owned by the calling thread, while all bindings
     * leave DISPATCH and, on the server side, DimensionManager.
     */
    @Override
    public synchronized void close() {
        for (Binding binding : worlds.values()) {
            if (binding.owner == Thread.currentThread()) {
                LegacyChunkTickets.unload(binding.world);
            }
            DISPATCH.remove(binding.world);
            if (!binding.host.clientSide()) {
                dimensionWorlds().remove(
                        Integer.valueOf(binding.host.legacyDimensionId()),
                        binding.world);
            }
        }
        worlds.clear();
    }

    /**
     * Resolves the Binding for a facade, throwing when the facade was unbound or closed and when
     * the caller is not the owner thread.
     */
    private static Binding binding(Object world) {
        Binding binding = DISPATCH.get(world);
        if (binding == null) {
            throw new IllegalStateException("Legacy world binding has expired");
        }
        binding.check();
        return binding;
    }

    /**
     * Computes the celestial angle through the facade's own provider, feeding it the host's day
     * time instead of any time stored in the facade.
     */
    public static float celestialAngle(Object world, float partial)
            throws ReflectiveOperationException {
        Binding bound = binding(world);
        Object provider =
                bound.loader
                        .loadClass("net.minecraft.world.World")
                        .getField("field_73011_w")
                        .get(world);
        return ((Float)
                        provider.getClass()
                                .getMethod("func_76563_a", long.class, float.class)
                                .invoke(
                                        provider,
                                        Long.valueOf(bound.host.dayTime()),
                                        Float.valueOf(partial)))
                .floatValue();
    }

    /**
     * total selects host game time, otherwise host day time; the generated time getters choose
     * which by the constant they push.
     */
    public static long time(Object world, boolean total) {
        Binding binding = binding(world);
        return total ? binding.host.gameTime() : binding.host.dayTime();
    }

    public static int viewDistance(Object world) {
        return binding(world).host.viewDistance();
    }

    /**
     * Plays a positional sound at the exact coordinates with no delay and no excluded player.
     */
    public static void sound(
            Object world,
            double x,
            double y,
            double z,
            String id,
            float volume,
            float pitch) {
        binding(world)
                .host
                .playSound(
                        new HostWorldAccess.Sound(
                                x, y, z, id, volume, pitch, false, null));
    }

    /**
     * Plays the placement sound of an old block on the host; client facades return without effect.
     */
    public static void placementSound(Object world, Object block, int x, int y, int z)
            throws ReflectiveOperationException {
        Binding bound = binding(world);
        if (bound.host.clientSide()) {
            return;
        }
        Class<?> blockType =
                bound.loader.loadClass("net.minecraft.block.Block");
        Object sound = blockType.getField("field_149762_H").get(block);
        Class<?> type =
                bound.loader.loadClass("net.minecraft.block.Block$SoundType");
        // The old sound object's id is translated to a host id by LegacySounds.placementId.
        String id =
                LegacySounds.placementId(
                        (String) type.getMethod("func_150496_b").invoke(sound));
        // When the block's sound object is the very instance stored in the static field_149777_j,
        // the translated id is replaced by minecraft:block.metal.place.
        if (sound == blockType.getField("field_149777_j").get(null)) {
            id = "minecraft:block.metal.place";
        }
        float volume = ((Float) type.getMethod("func_150497_c").invoke(sound)).floatValue();
        float pitch = ((Float) type.getMethod("func_150494_d").invoke(sound)).floatValue();
        // Sound is centred in the block (+0.5 on each axis) and scaled: a volume of 1.0 becomes
        // (1.0 + 1.0) / 2 = 1.0, 0.5 becomes 0.75, and a pitch of 1.0 becomes 0.8.
        bound.host.playSound(
                new HostWorldAccess.Sound(
                        x + 0.5,
                        y + 0.5,
                        z + 0.5,
                        id,
                        (volume + 1.0F) / 2.0F,
                        pitch * 0.8F,
                        false,
                        null));
    }

    /**
     * Translates an old auxiliary world event; the excluded entity, if any, is passed on by its
     * UUID. Only events 1003 and 2004 have a host translation.
     */
    public static void auxiliaryEffect(
            Object world, Object excluded, int event, int x, int y, int z, int data)
            throws ReflectiveOperationException {
        Binding bound = binding(world);
        UUID id =
                excluded == null
                        ? null
                        : (UUID)
                                bound.loader
                                        .loadClass("net.minecraft.entity.Entity")
                                        .getMethod("func_110124_au")
                                        .invoke(excluded);
        // Event 1003 plays a door open or close sound, chosen with the facade's own Random, at
        // full volume and a pitch in [0.9, 1.0).
        if (event == 1003) {
            Random random =
                    (Random)
                            bound.loader
                                    .loadClass("net.minecraft.world.World")
                                    .getField("field_73012_v")
                                    .get(world);
            bound.host.playSound(
                    new HostWorldAccess.Sound(
                            x + 0.5,
                            y + 0.5,
                            z + 0.5,
                            random.nextBoolean()
                                    ? "random.door_open"
                                    : "random.door_close",
                            1.0F,
                            random.nextFloat() * 0.1F + 0.9F,
                            false,
                            id));
        } else if (event == 2004) {
            // Event 2004 is passed to the host as a level event with the same number and data.
            bound.host.levelEvent(id, 2004, x, y, z, data);
        } else {
            // Any other event is reported as a missing mapping and otherwise dropped.
            LegacyDiagnostics.missingMapping(
                    "world event " + event,
                    "legacy auxiliary event has no host translation");
        }
    }

    public static void particle(
            Object world,
            String name,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ) {
        // Particles are shown only by client facades; on a server facade the call does nothing.
        HostWorldAccess host = binding(world).host;
        if (host.clientSide()) {
            host.particle(name, x, y, z, velocityX, velocityY, velocityZ);
        }
    }

    public static void localSound(
            Object world,
            double x,
            double y,
            double z,
            String id,
            float volume,
            float pitch,
            boolean delay) {
        // Local sounds likewise play only on a client facade, carrying the delay flag through to
        // the host sound.
        HostWorldAccess host = binding(world).host;
        if (host.clientSide()) {
            host.playSound(
                    new HostWorldAccess.Sound(
                            x, y, z, id, volume, pitch, delay, null));
        }
    }

    /**
     * Plays a sound at an entity's position; with exclude set, the entity's profile id is passed
     * so the host can skip that player.
     */
    public static void entitySound(
            Object world, Object entity, String id, float volume, float pitch, boolean exclude)
            throws ReflectiveOperationException {
        Binding bound = binding(world);
        Class<?> type = bound.loader.loadClass("net.minecraft.entity.Entity");
        java.util.UUID except = null;
        if (exclude) {
            // The profile is read through func_146103_bH and its getId, so exclude is only usable
            // with entities that have that method.
            Object profile = entity.getClass().getMethod("func_146103_bH").invoke(entity);
            except = (java.util.UUID) profile.getClass().getMethod("getId").invoke(profile);
        }
        // The y coordinate is field_70163_u minus the float in field_70129_M; x and z are used as
        // stored.
        bound.host.playSound(
                new HostWorldAccess.Sound(
                        type.getField("field_70165_t").getDouble(entity),
                        type.getField("field_70163_u").getDouble(entity)
                                - type.getField("field_70129_M").getFloat(entity),
                        type.getField("field_70161_v").getDouble(entity),
                        id,
                        volume,
                        pitch,
                        false,
                        except));
    }

    /**
     * Writes day time straight to the host; the facade keeps no time of its own.
     */
    public static void setTime(Object world, long time) {
        binding(world).host.setDayTime(time);
    }

    /**
     * Returns false when the facade is not bound to the current thread, so the caller can fall
     * back instead of failing.
     */
    public static boolean explosionEffect(
            Object world, double x, double y, double z) {
        HostWorldAccess host = hostOrNull(world);
        if (host == null) return false;
        host.explosionEffect(x, y, z);
        return true;
    }

    /**
     * Translates an old entity spawn into a host spawn; client facades report false and spawn
     * nothing. Any failure, including from the host, is wrapped in IllegalStateException.
     */
    public static boolean spawn(Object world, Object entity) {
        Binding bound = binding(world);
        if (bound.host.clientSide()) {
            return false;
        }
        try {
            // LegacyEntityCapture gets the first chance; a non-null answer is returned as the
            // result and the remaining cases are skipped.
            Boolean captured = LegacyEntityCapture.spawn(world, entity);
            if (captured != null) return captured.booleanValue();
            ClassLoader loader = bound.loader;
            Class<?> arrowType =
                    loader.loadClass("net.minecraft.entity.projectile.EntityArrow");
            // Item entities, including subclasses, are handed to LegacyDeviceContainers.drop.
            if (loader.loadClass("net.minecraft.entity.item.EntityItem")
                    .isInstance(entity)) {
                return LegacyDeviceContainers.drop(entity);
            }
            // The class comparison is exact, so arrow subclasses and every other entity go to
            // spawnLegacyEntity; only plain EntityArrow instances become host projectiles below.
            if (entity.getClass() != arrowType) {
                return bound.host.spawnLegacyEntity(entity);
            }
            Class<?> entityType =
                    loader.loadClass("net.minecraft.entity.Entity");
            double x = entityType.getField("field_70165_t").getDouble(entity);
            double y = entityType.getField("field_70163_u").getDouble(entity);
            double z = entityType.getField("field_70161_v").getDouble(entity);
            double mx = entityType.getField("field_70159_w").getDouble(entity);
            double my = entityType.getField("field_70181_x").getDouble(entity);
            double mz = entityType.getField("field_70179_y").getDouble(entity);
            double damage = (Double) arrowType.getMethod("func_70242_d")
                    .invoke(entity);
            boolean burning = (Boolean) entityType.getMethod("func_70027_ad")
                    .invoke(entity);
            Object shooter = arrowType.getField("field_70250_c")
                    .get(entity);
            // The projectile's owner is the shooter's UUID, or null for an arrow with no shooter.
            java.util.UUID owner = shooter == null
                    ? null
                    : (java.util.UUID) entityType
                            .getMethod("func_110124_au").invoke(shooter);
            bound.host.spawnProjectile(new HostWorldAccess.Projectile(
                    x, y, z, mx, my, mz, damage, burning, owner));
            return true;
        } catch (Exception error) {
            throw new IllegalStateException("Cannot translate legacy entity spawn", error);
        }
    }

    /**
     * Resolves the old Block for a host position: LegacyHostRegistry is consulted first, and only
     * when it has nothing is the key looked up in the old block registry.
     */
    public static Object block(Object world, int x, int y, int z) {
        Binding binding = binding(world);
        HostWorldAccess.Block block = binding.host.block(x, y, z);
        Object represented =
                LegacyHostRegistry.block(binding.loader, block.legacyKey());
        if (represented != null) {
            return represented;
        }
        try {
            Object registry =
                    binding.loader
                            .loadClass("net.minecraft.block.Block")
                            .getField("field_149771_c")
                            .get(null);
            java.util.Set<?> keys =
                    (java.util.Set<?>)
                            registry.getClass().getMethod("func_148742_b").invoke(registry);
            // A key missing from the registry's key set raises UnmappedLegacyBlockException rather
            // than letting the registry return a fallback.
            if (!keys.contains(block.legacyKey())) {
                throw new UnmappedLegacyBlockException(
                        "No old Block representation: " + block.legacyKey());
            }
            return registry.getClass()
                    .getMethod("func_82594_a", String.class)
                    .invoke(registry, block.legacyKey());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static int metadata(Object world, int x, int y, int z) {
        return binding(world).host.block(x, y, z).metadata();
    }

    /**
     * Changes only the metadata of the block at a position, keeping its key; air is refused with
     * false without calling the host.
     */
    public static boolean metadata(
            Object world, int x, int y, int z, int metadata, int flags) {
        HostWorldAccess host = binding(world).host;
        HostWorldAccess.Block old = host.block(x, y, z);
        if (old.legacyKey().equals("minecraft:air")) return false;
        return host.setBlock(
                x, y, z, new HostWorldAccess.Block(old.legacyKey(), metadata), flags);
    }

    /**
     * Ray traces either with the facade superclass's own algorithm or with the host, depending on
     * host.originalBlockRayTrace().
     */
    public static Object rayTrace(
            Object world,
            Object start,
            Object end,
            boolean stopOnLiquid,
            boolean ignoreBlockWithoutBoundingBox,
            boolean returnLastUncollidableBlock) {
        Binding binding = binding(world);
        try {
            Class<?> vecType = binding.loader.loadClass("net.minecraft.util.Vec3");
            // The generated facade overrides func_147447_a to call this method, so the original
            // algorithm is reached through mfcl$originalRayTrace, which calls the superclass
            // directly; calling func_147447_a here would loop back into this method.
            if (binding.host.originalBlockRayTrace()) {
                return world.getClass()
                        .getMethod(
                                "mfcl$originalRayTrace",
                                vecType,
                                vecType,
                                boolean.class,
                                boolean.class,
                                boolean.class)
                        .invoke(
                                world,
                                start,
                                end,
                                Boolean.valueOf(stopOnLiquid),
                                Boolean.valueOf(ignoreBlockWithoutBoundingBox),
                                Boolean.valueOf(returnLastUncollidableBlock));
            }
            // Only the two endpoints reach the host trace; the three boolean options are used only
            // by the original algorithm.
            double sx = vecType.getField("field_72450_a").getDouble(start);
            double sy = vecType.getField("field_72448_b").getDouble(start);
            double sz = vecType.getField("field_72449_c").getDouble(start);
            double ex = vecType.getField("field_72450_a").getDouble(end);
            double ey = vecType.getField("field_72448_b").getDouble(end);
            double ez = vecType.getField("field_72449_c").getDouble(end);
            HostWorldAccess.Hit hit = binding.host.rayTrace(sx, sy, sz, ex, ey, ez);
            // A host miss is returned as null, matching an old ray trace that hits nothing.
            if (hit == null) return null;
            Object point =
                    vecType.getMethod("func_72443_a", double.class, double.class, double.class)
                            .invoke(null, hit.hitX(), hit.hitY(), hit.hitZ());
            // A hit becomes an old MovingObjectPosition from block coordinates, side and the hit
            // point built by the static factory above.
            return binding.loader
                    .loadClass("net.minecraft.util.MovingObjectPosition")
                    .getConstructor(int.class, int.class, int.class, int.class, vecType)
                    .newInstance(hit.x(), hit.y(), hit.z(), hit.side(), point);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static Object tile(Object world, int x, int y, int z) {
        return binding(world).host.tileEntity(x, y, z);
    }

    /** Mirrors a spawner's entity type to its host world. */
    public static void spawnerType(Object logic, String entity) {
        try {
            // The old classes are loaded from the spawner logic's own class loader, since this
            // method gets no world to resolve a Binding from.
            Class<?> type =
                    logic.getClass()
                            .getClassLoader()
                            .loadClass("net.minecraft.tileentity.MobSpawnerBaseLogic");
            // The world comes from the logic itself; when it is not a facade bound to this thread,
            // the call does nothing.
            HostWorldAccess host =
                    hostOrNull(type.getMethod("func_98271_a").invoke(logic));
            if (host == null) return;
            host.spawnerType(
                    ((Integer) type.getMethod("func_98275_b").invoke(logic)).intValue(),
                    ((Integer) type.getMethod("func_98274_c").invoke(logic)).intValue(),
                    ((Integer) type.getMethod("func_98266_d").invoke(logic)).intValue(),
                    logic,
                    entity);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot mirror original spawner type", failure);
        }
    }

    public static void tile(Object world, int x, int y, int z, Object tile) {
        binding(world).host.setTileEntity(x, y, z, tile);
    }

    public static void removeTile(Object world, int x, int y, int z) {
        binding(world).host.removeTileEntity(x, y, z);
    }

    public static void dirty(Object world, int x, int y, int z, Object tile) {
        binding(world).host.markTileDirty(x, y, z, tile);
    }

    public static void updated(Object world, int x, int y, int z) {
        binding(world).host.blockUpdated(x, y, z);
    }

    public static boolean powered(Object world, int x, int y, int z) {
        return binding(world).host.powered(x, y, z);
    }

    public static int power(Object world, int x, int y, int z, int side) {
        return binding(world).host.power(x, y, z, side);
    }

    /**
     * Checks whether the host has the block position loaded; chunkLoaded and normalCube use the
     * same host query.
     */
    public static boolean loaded(Object world, int x, int y, int z) {
        return binding(world).host.loaded(x, y, z);
    }

    /**
     * Unbound or foreign-thread worlds fall back to a plain height check: y = 255 is valid, y =
     * 256 and y = -1 are not. Bound worlds ask the host whether the position is loaded.
     */
    public static boolean validPosition(Object world, int x, int y, int z) {
        HostWorldAccess host = hostOrNull(world);
        return host == null
                ? y >= 0 && y < 256
                : host.loaded(x, y, z);
    }

    /**
     * Collects entities of the given type inside the box, with no selector and no exclusion.
     */
    public static List<Object> entities(
            Object world, Class<?> type, Object box) {
        return selectedEntities(world, type, box, null);
    }

    /**
     * Updates an existing mirror entity from the host's current snapshot; anything that is not a
     * mirror is left untouched.
     */
    public static void refreshEntity(Object world, Object entity) throws Exception {
        if (entity == null || !LegacyEntityHooks.isMirror(entity)) {
            return;
        }
        Binding bound = binding(world);
        Class<?> type = bound.loader.loadClass("net.minecraft.entity.Entity");
        java.util.UUID id =
                (java.util.UUID) type.getMethod("func_110124_au").invoke(entity);
        HostWorldAccess.Entity snapshot = bound.host.entity(id);
        // The field_70128_L flag is set when the host no longer knows the id and cleared when it
        // does, so the flag tracks the host on each refresh.
        type.getField("field_70128_L").setBoolean(entity, snapshot == null);
        if (snapshot != null) {
            LegacyEntityAccess.mirror(bound.items, world, snapshot, entity);
            // During motion capture the refreshed entity and its snapshot are recorded,
            // overwriting earlier captures for the same id, so the commit compares against this
            // latest snapshot.
            if (bound.motionCapture) {
                bound.queried.put(id, entity);
                bound.snapshots.put(id, snapshot);
            }
        }
    }

    /**
     * Returns the old entity for a host snapshot. An instance the host already holds wins;
     * otherwise, during capture, the entity already captured for that id is reused so repeated
     * queries in one capture return the same object; only then is a mirror built.
     */
    private static Object mirrored(
            Binding binding, Object world, HostWorldAccess.Entity snapshot)
            throws Exception {
        Object hosted = binding.host.hostedLegacyEntity(snapshot.id());
        if (hosted != null) {
            // The hosted instance is returned as is; motion capture only records
            // it when nothing was captured for this id yet.
            if (binding.motionCapture) {
                binding.queried.putIfAbsent(snapshot.id(), hosted);
                binding.snapshots.putIfAbsent(snapshot.id(), snapshot);
            }
            return hosted;
        }
        // Outside capture nothing is reused, so each query builds the mirror again from the
        // snapshot and the host's existing entity.
        Object entity =
                binding.motionCapture ? binding.queried.get(snapshot.id()) : null;
        if (entity == null) {
            entity =
                    LegacyEntityAccess.mirror(
                            binding.items,
                            world,
                            snapshot,
                            binding.host.existingEntity(snapshot.id()));
            if (binding.motionCapture) {
                binding.queried.put(snapshot.id(), entity);
                binding.snapshots.put(snapshot.id(), snapshot);
            }
        }
        return entity;
    }

    static LegacyClientData items(Object world) {
        return binding(world).items;
    }

    /**
     * Yields null when the host has no entity with that id; otherwise the same object mirrored
     * would return.
     */
    public static Object entity(Object world, java.util.UUID id) throws Exception {
        Binding binding = binding(world);
        HostWorldAccess.Entity snapshot = binding.host.entity(id);
        return snapshot == null ? null : mirrored(binding, world, snapshot);
    }

    /**
     * Returns the mirrored host players, cached by game time: two calls at game time 100 share one
     * list, while a call at 101, or any call during motion capture, rebuilds it. The cached list
     * is an unmodifiable copy.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> players(Object world) {
        Binding binding = binding(world);
        long now = binding.host.gameTime();
        if (binding.playersAt != now || binding.motionCapture) {
            try {
                ArrayList<Object> result = new ArrayList<>();
                for (HostWorldAccess.Entity snapshot : binding.host.players()) {
                    result.add(mirrored(binding, world, snapshot));
                }
                binding.players = List.copyOf(result);
                binding.playersAt = now;
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot mirror host players", failure);
            }
        }
        return binding.players;
    }

    /**
     * Builds an old Explosion object for old code to use and, on a server facade only, asks the
     * host to perform the explosion; the old object's own explosion methods are not called here.
     */
    public static Object explode(
            Object world,
            Object source,
            double x,
            double y,
            double z,
            float power,
            boolean fire,
            boolean smoking) {
        Binding binding = binding(world);
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.world.Explosion");
            Object explosion =
                    type.getConstructor(
                                    binding.loader.loadClass("net.minecraft.world.World"),
                                    binding.loader.loadClass("net.minecraft.entity.Entity"),
                                    double.class,
                                    double.class,
                                    double.class,
                                    float.class)
                            .newInstance(world, source, x, y, z, power);
            // The fire and smoking flags are written after construction because the constructor
            // used takes neither.
            type.getField("field_77286_a").setBoolean(explosion, fire);
            type.getField("field_82755_b").setBoolean(explosion, smoking);
            if (!binding.host.clientSide()) {
                binding.host.explode(x, y, z, power, fire, smoking);
            }
            return explosion;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot forward original explosion", failure);
        }
    }

    /**
     * Public entry used by the generated facade; the exclusion id is left null.
     */
    public static List<Object> selectedEntities(
            Object world, Class<?> type, Object box, Object selector) {
        return selectedEntities(world, type, box, selector, null);
    }

    /**
     * Collects mirrored host entities inside the box that match the type and selector, then adds
     * pending item drops from LegacyDeviceContainers that satisfy the same tests.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> selectedEntities(
            Object world,
            Class<?> type,
            Object box,
            Object selector,
            java.util.UUID excluded) {
        Binding binding = binding(world);
        try {
            Class<?> aabb = binding.loader.loadClass("net.minecraft.util.AxisAlignedBB");
            // The host query uses the box's six bounds in the field order read here.
            List<HostWorldAccess.Entity> snapshots =
                    binding.host.entities(
                            aabb.getField("field_72340_a").getDouble(box),
                            aabb.getField("field_72338_b").getDouble(box),
                            aabb.getField("field_72339_c").getDouble(box),
                            aabb.getField("field_72336_d").getDouble(box),
                            aabb.getField("field_72337_e").getDouble(box),
                            aabb.getField("field_72334_f").getDouble(box));
            ArrayList<Object> result = new ArrayList<>();
            for (HostWorldAccess.Entity snapshot : snapshots) {
                // With a null exclusion id, equals is false for every snapshot, so nothing is
                // skipped.
                if (snapshot.id().equals(excluded)) continue;
                Object hosted =
                        binding.host.hostedLegacyEntity(snapshot.id());
                // The type is tested before mirroring, on the hosted instance when one exists or
                // else on the old class named by the snapshot, so entities of other types are
                // never mirrored or captured.
                if (hosted != null
                        ? !type.isInstance(hosted)
                        : !type.isAssignableFrom(
                                binding.loader.loadClass(snapshot.legacyClass()))) {
                    continue;
                }
                Object entity = mirrored(binding, world, snapshot);
                // The type is tested again on the mirror, and the selector, when present, decides
                // through func_82704_a.
                if (type.isInstance(entity)
                        && (
                                selector == null ||
                                (Boolean)
                                        binding.loader
                                                .loadClass("net.minecraft.command.IEntitySelector")
                                                .getMethod(
                                                        "func_82704_a",
                                                        binding.loader.loadClass(
                                                                "net.minecraft.entity.Entity"))
                                                .invoke(selector, entity))) {
                    result.add(entity);
                }
            }
            Class<?> entityType =
                    binding.loader.loadClass("net.minecraft.entity.Entity");
            // Pending drops are not yet known to the host, so they are matched here: same facade
            // world, flag field_70128_L not set, not the excluded id, bounds intersecting the box,
            // and accepted by the selector.
            for (Object pending : LegacyDeviceContainers.pendingDrops()) {
                if (!type.isInstance(pending)
                        || entityType.getField("field_70170_p").get(pending) != world
                        || entityType.getField("field_70128_L").getBoolean(pending)
                        || excluded != null
                                && excluded.equals(
                                        entityType.getMethod("func_110124_au")
                                                .invoke(pending))) {
                    continue;
                }
                Object bounds = entityType.getField("field_70121_D").get(pending);
                if (!((Boolean) aabb.getMethod("func_72326_a", aabb)
                                .invoke(box, bounds))
                        || selector != null
                                && !(Boolean)
                                        binding.loader
                                                .loadClass(
                                                        "net.minecraft.command.IEntitySelector")
                                                .getMethod(
                                                        "func_82704_a",
                                                        entityType)
                                                .invoke(selector, pending)) {
                    continue;
                }
                result.add(pending);
            }
            return result;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot query host entities", failure);
        }
    }

    /**
     * Collects entities of every type in the box except the given entity, compared by UUID; a null
     * entity excludes nothing.
     */
    public static List<Object> excludingEntity(
            Object world, Object excluded, Object box) {
        Binding binding = binding(world);
        try {
            Class<?> entity = binding.loader.loadClass("net.minecraft.entity.Entity");
            java.util.UUID id =
                    excluded == null
                            ? null
                            : (java.util.UUID)
                                    entity.getMethod("func_110124_au").invoke(excluded);
            return selectedEntities(world, entity, box, null, id);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Starts a capture round: earlier captures are discarded first, then mirrors are recorded
     * until commitEntityMotion or clearEntityQueries.
     */
    public static void beginEntityQueries(Object world) {
        clearEntityQueries(world);
        binding(world).motionCapture = true;
    }

    /**
     * Discards captured entities and snapshots and ends capture; commitEntityMotion calls it in
     * its finally block.
     */
    public static void clearEntityQueries(Object world) {
        Binding binding = binding(world);
        binding.queried.clear();
        binding.snapshots.clear();
        binding.motionCapture = false;
    }

    /**
     * Writes back motion for every entity captured in this round, then ends the round even if a
     * write fails.
     */
    public static void commitEntityMotion(Object world) throws Exception {
        Binding binding = binding(world);
        try {
            for (Map.Entry<java.util.UUID, Object> entry
                    : binding.queried.entrySet()) {
                HostWorldAccess.Motion next = LegacyEntityAccess.motion(
                        binding.loader, entry.getValue(), entry.getKey());
                HostWorldAccess.Entity previous =
                        binding.snapshots.get(entry.getKey());
                // An entity whose motion, fall distance and love value all equal the captured
                // snapshot exactly is skipped, so only entities that old code changed reach the
                // host.
                if (next.x() == previous.motionX()
                        && next.y() == previous.motionY()
                        && next.z() == previous.motionZ()
                        && next.fallDistance() == previous.fallDistance()
                        && next.love() == previous.love()) {
                    continue;
                }
                binding.host.applyMotion(next);
            }
        } finally {
            clearEntityQueries(world);
        }
    }

    public static int light(Object world, int x, int y, int z) {
        return binding(world).host.light(x, y, z);
    }

    public static int height(Object world, int x, int z) {
        return binding(world).host.height(x, z);
    }

    public static boolean canSeeSky(Object world, int x, int y, int z) {
        return binding(world).host.canSeeSky(x, y, z);
    }

    /**
     * Finds the nearest player within range of a point, searching a cube that extends reach blocks
     * each way; a negative range means a 256-block cube with no distance limit.
     */
    public static Object closestPlayer(
            Object world, double x, double y, double z, double range) {
        Binding binding = binding(world);
        try {
            double reach = range < 0.0 ? 256.0 : range;
            Object box =
                    binding.loader
                            .loadClass("net.minecraft.util.AxisAlignedBB")
                            .getMethod(
                                    "func_72330_a",
                                    double.class,
                                    double.class,
                                    double.class,
                                    double.class,
                                    double.class,
                                    double.class)
                            .invoke(
                                    null,
                                    Double.valueOf(x - reach),
                                    Double.valueOf(y - reach),
                                    Double.valueOf(z - reach),
                                    Double.valueOf(x + reach),
                                    Double.valueOf(y + reach),
                                    Double.valueOf(z + reach));
            Class<?> entity = binding.loader.loadClass("net.minecraft.entity.Entity");
            Method distance =
                    entity.getMethod(
                            "func_70092_e", double.class, double.class, double.class);
            Object closest = null;
            // Distances are compared squared, so range 16 gives a limit of 256 and a player
            // exactly 16 blocks away is not chosen.
            double best = range < 0.0 ? Double.MAX_VALUE : range * range;
            for (Object player :
                    entities(
                            world,
                            binding.loader.loadClass(
                                    "net.minecraft.entity.player.EntityPlayer"),
                            box)) {
                double squared =
                        ((Double)
                                        distance.invoke(
                                                player,
                                                Double.valueOf(x),
                                                Double.valueOf(y),
                                                Double.valueOf(z)))
                                .doubleValue();
                // The comparison is strict, so among players at equal distance the first returned
                // by the entity query wins.
                if (squared < best) {
                    best = squared;
                    closest = player;
                }
            }
            return closest;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(
                    "Cannot query the closest host player", error);
        }
    }

    /**
     * Uses the entity's stored position as the search centre; the entity itself is not excluded.
     */
    public static Object closestPlayerTo(
            Object world, Object entity, double range) {
        try {
            Class<?> type = binding(world).loader.loadClass("net.minecraft.entity.Entity");
            return closestPlayer(
                    world,
                    type.getField("field_70165_t").getDouble(entity),
                    type.getField("field_70163_u").getDouble(entity),
                    type.getField("field_70161_v").getDouble(entity),
                    range);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Notifies the six face neighbours of a position, then tells the host that neighbours changed.
     */
    public static void neighbors(
            Object world, int x, int y, int z, Object source) {
        Binding binding = binding(world);
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.block.Block");
            Method changed =
                    type.getMethod(
                            "func_149695_a",
                            binding.loader.loadClass("net.minecraft.world.World"),
                            int.class,
                            int.class,
                            int.class,
                            type);
            // Faces are visited in the fixed order -x, +x, -y, +y, -z, +z.
            for (int[] side :
                    new int[][] {
                        {-1, 0, 0},
                        {1, 0, 0},
                        {0, -1, 0},
                        {0, 1, 0},
                        {0, 0, -1},
                        {0, 0, 1}
                    }) {
                int nx = x + side[0];
                int ny = y + side[1];
                int nz = z + side[2];
                HostWorldAccess.Block cell = binding.host.block(nx, ny, nz);
                // Vanilla and host-provided neighbours are left to the host;
                // only original mod blocks get the legacy callback.
                if (cell.legacyKey().startsWith("minecraft:")
                        || cell.legacyKey().startsWith("mfcl_host:")) {
                    continue;
                }
                // The neighbour's old Block is resolved through block(), so an unmapped neighbour
                // stops the loop with an exception before the host is notified.
                changed.invoke(
                        block(world, nx, ny, nz), world, nx, ny, nz, source);
            }
            binding.host.neighborsChanged(x, y, z);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot notify original neighbours", error);
        }
    }

    public static void entityState(Object world, Object entity, byte state) {
        // Entity status events are not forwarded to the host.
    }

    /**
     * The block argument is not passed on; the host only receives the position.
     */
    public static void comparators(
            Object world, int x, int y, int z, Object block) {
        binding(world).host.updateComparators(x, y, z);
    }

    /**
     * Reverse lookup of a block's registry key; an unregistered block yields whatever
     * func_148750_c returns for it.
     */
    private static String blockKey(Binding binding, Object block) {
        try {
            Object registry =
                    binding.loader
                            .loadClass("net.minecraft.block.Block")
                            .getField("field_149771_c")
                            .get(null);
            return (String)
                    registry.getClass()
                            .getMethod(
                                    "func_148750_c", Object.class)
                            .invoke(registry, block);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Block events are sent to the host by the block's registry key rather than the Block object.
     */
    public static void blockEvent(
            Object world,
            int x,
            int y,
            int z,
            Object block,
            int event,
            int data) {
        Binding binding = binding(world);
        binding.host.blockEvent(x, y, z, blockKey(binding, block), event, data);
    }

    /**
     * Scheduled updates are handed to the host with the block key and delay; the facade keeps no
     * schedule.
     */
    public static void schedule(
            Object world, int x, int y, int z, Object block, int delay) {
        Binding binding = binding(world);
        binding.host.schedule(x, y, z, blockKey(binding, block), delay);
    }

    public static boolean air(Object world, int x, int y, int z) {
        return binding(world).host.block(x, y, z).legacyKey().equals("minecraft:air");
    }

    /**
     * The host biome at x and z is turned into an old biome object by LegacyBiomes.
     */
    public static Object biome(Object world, int x, int z) {
        Binding binding = binding(world);
        return binding.biomes.resolve(binding.host.biome(x, z));
    }

    /**
     * A null biome is ignored; client facades refuse changes because the host holds the biome
     * data.
     */
    public static void setBiome(Object world, int x, int z, Object biome) {
        if (biome == null) return;
        Binding binding = binding(world);
        if (binding.host.clientSide()) {
            throw new UnsupportedOperationException(
                    "Legacy client cannot mutate authoritative biomes");
        }
        binding.host.setBiome(x, z, binding.biomes.key(biome));
    }

    /**
     * Placement requires three tests in order: the block already there is replaceable, the host
     * accepts the target key with metadata 0, and the target block accepts the given side.
     * Evaluation stops at the first failure, so the host is asked only when the position is
     * replaceable.
     */
    public static boolean canPlace(
            Object world,
            Object target,
            int x,
            int y,
            int z,
            boolean ignoreCollision,
            int side,
            Object entity,
            Object stack) {
        Binding binding = binding(world);
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.block.Block");
            Object registry = type.getField("field_149771_c").get(null);
            String key =
                    (String)
                            registry.getClass()
                                    .getMethod("func_148750_c", Object.class)
                                    .invoke(registry, target);
            Object existing = block(world, x, y, z);
            return (Boolean)
                    type.getMethod(
                                    "isReplaceable",
                                    binding.loader.loadClass("net.minecraft.world.IBlockAccess"),
                                    int.class,
                                    int.class,
                                    int.class)
                            .invoke(existing, world, x, y, z)
                    && binding.host.canPlaceBlock(
                            new HostWorldAccess.Block(key, 0), x, y, z)
                    && (Boolean)
                            type.getMethod(
                                            "func_149707_d",
                                            binding.loader.loadClass("net.minecraft.world.World"),
                                            int.class,
                                            int.class,
                                            int.class,
                                            int.class)
                                    .invoke(target, world, x, y, z, side);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot evaluate old placement conditions", error);
        }
    }

    /**
     * An unloaded position returns fallback without asking the host for the block; otherwise the
     * old block at that position decides.
     */
    public static boolean normalCube(
            Object world, int x, int y, int z, boolean fallback) {
        Binding binding = binding(world);
        if (!binding.host.loaded(x, y, z)) return fallback;
        try {
            return (Boolean)
                    binding.loader
                            .loadClass("net.minecraft.block.Block")
                            .getMethod(
                                    "isNormalCube",
                                    binding.loader.loadClass(
                                            "net.minecraft.world.IBlockAccess"),
                                    int.class,
                                    int.class,
                                    int.class)
                            .invoke(block(world, x, y, z), world, x, y, z);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Tests a chunk through one block position: chunk 3, -2 checks x = 48, y = 64, z = -32.
     */
    public static boolean chunkLoaded(Object world, int chunkX, int chunkZ) {
        return binding(world).host.loaded(chunkX << 4, 64, chunkZ << 4);
    }

    /**
     * Removes a block by writing air with metadata 0 and flags 3.
     */
    public static boolean removeBlock(Object world, int x, int y, int z) {
        return binding(world)
                .host
                .setBlock(x, y, z, new HostWorldAccess.Block("minecraft:air", 0), 3);
    }

    /**
     * The old block at the position decides through isSideSolid.
     */
    public static boolean solid(
            Object world, int x, int y, int z, Object direction, boolean fallback) {
        Binding binding = binding(world);
        try {
            return (Boolean)
                    binding.loader
                            .loadClass("net.minecraft.block.Block")
                            .getMethod(
                                    "isSideSolid",
                                    binding.loader.loadClass("net.minecraft.world.IBlockAccess"),
                                    int.class,
                                    int.class,
                                    int.class,
                                    binding.loader.loadClass(
                                            "net.minecraftforge.common.util.ForgeDirection"))
                            .invoke(block(world, x, y, z), world, x, y, z, direction);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Writes an old block to the host by its registry key with the given metadata and flags; the
     * host's result is returned.
     */
    public static boolean setBlock(
            Object world,
            int x,
            int y,
            int z,
            Object oldBlock,
            int metadata,
            int flags) {
        Binding binding = binding(world);
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.block.Block");
            // A Block from a different class loader fails this instance test even when its class
            // has the same name, and is rejected.
            if (!type.isInstance(oldBlock)) {
                throw new IllegalArgumentException("Block belongs to another runtime");
            }
            Object registry = type.getField("field_149771_c").get(null);
            String key =
                    (String)
                            registry.getClass()
                                    .getMethod(
                                            "func_148750_c", Object.class)
                                    .invoke(registry, oldBlock);
            // An unregistered block has no key the host could use, so it raises
            // UnsupportedOperationException.
            if (key == null) {
                throw new UnsupportedOperationException("Unregistered legacy block");
            }
            return binding.host.setBlock(
                    x, y, z, new HostWorldAccess.Block(key, metadata), flags);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Creates an instance through sun.misc.Unsafe.allocateInstance, which runs no constructor at
     * all; the facade and the tracker rely on this and are filled field by field.
     */
    private Object allocate(Class<?> type) throws Exception {
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field field = unsafe.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return unsafe.getMethod("allocateInstance", Class.class).invoke(field.get(null), type);
    }

    /**
     * Field writes go through ModernEnumSupport loaded by the old loader. getDeclaredField only
     * finds fields declared by owner itself, so owner must be the exact declaring class, which is
     * why WorldServer fields pass WorldServer and not World.
     */
    private void set(Class<?> owner, Object target, String name, Object value)
            throws Exception {
        loader.loadClass("github.com.gengyoubo.mfcl.legacy1710.ModernEnumSupport")
                .getMethod("setFailsafeFieldValue", Field.class, Object.class, Object.class)
                .invoke(null, owner.getDeclaredField(name), target, value);
    }

    /**
     * Generates the facade class for one side as Java 8 bytecode, a final public subclass of
     * WorldClient or WorldServer, and defines it through the loader's defineLegacyClass.
     */
    private Class<?> defineFacade(boolean client) throws Exception {
        String name =
                "github/com/gengyoubo/mfcl/legacy1710/"
                        + (client ? "HostWorldFacade" : "HostServerWorldFacade");
        String bridge = Type.getInternalName(LegacyWorlds.class);
        // COMPUTE_MAXS makes ASM compute stack and local sizes itself, so the numbers given to
        // visitMaxs below are ignored.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(
                Opcodes.V1_8,
                Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
                name,
                null,
                client
                        ? "net/minecraft/client/multiplayer/WorldClient"
                        : "net/minecraft/world/WorldServer",
                null);
        // Both time getters call time(this, flag) and return its long.
        for (String method : List.of("func_82737_E", "func_72820_D")) {
            MethodVisitor mv =
                    writer.visitMethod(Opcodes.ACC_PUBLIC, method, "()J", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Opcode 4 is ICONST_1 and 3 is ICONST_0, so func_82737_E reads host game time and
            // func_72820_D reads host day time.
            mv.visitInsn(method.equals("func_82737_E") ? 4 : 3);
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    bridge,
                    "time",
                    "(Ljava/lang/Object;Z)J",
                    false);
            mv.visitInsn(Opcodes.LRETURN);
            mv.visitMaxs(2, 1);
            mv.visitEnd();
        }
        // Each forward call adds an override that passes this and all arguments to a static method
        // of the same return kind, casting object results to the declared type where a cast type
        // is given.
        forward(writer, bridge, "func_72877_b", "(J)V", "setTime", "(Ljava/lang/Object;J)V", null);
        forward(writer, bridge, "func_72826_c", "(F)F", "celestialAngle", "(Ljava/lang/Object;F)F", null);
        forward(writer, bridge, "func_147439_a", "(III)Lnet/minecraft/block/Block;", "block", "(Ljava/lang/Object;III)Ljava/lang/Object;", "net/minecraft/block/Block");
        forward(writer, bridge, "func_72805_g", "(III)I", "metadata", "(Ljava/lang/Object;III)I", null);
        forward(writer, bridge, "func_147465_d", "(IIILnet/minecraft/block/Block;II)Z", "setBlock", "(Ljava/lang/Object;IIILjava/lang/Object;II)Z", null);
        forward(writer, bridge, "func_72921_c", "(IIIII)Z", "metadata", "(Ljava/lang/Object;IIIII)Z", null);
        forward(writer, bridge, "func_147438_o", "(III)Lnet/minecraft/tileentity/TileEntity;", "tile", "(Ljava/lang/Object;III)Ljava/lang/Object;", "net/minecraft/tileentity/TileEntity");
        // These two overrides call LegacyPackets instead of this class.
        forward(writer, Type.getInternalName(LegacyPackets.class), "func_73045_a", "(I)Lnet/minecraft/entity/Entity;", "serverEntity", "(Ljava/lang/Object;I)Ljava/lang/Object;", "net/minecraft/entity/Entity");
        forward(writer, Type.getInternalName(LegacyPackets.class), "func_72924_a", "(Ljava/lang/String;)Lnet/minecraft/entity/player/EntityPlayer;", "serverPlayer", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", "net/minecraft/entity/player/EntityPlayer");
        forward(writer, bridge, "func_147455_a", "(IIILnet/minecraft/tileentity/TileEntity;)V", "tile", "(Ljava/lang/Object;IIILjava/lang/Object;)V", null);
        forward(writer, bridge, "func_147475_p", "(III)V", "removeTile", "(Ljava/lang/Object;III)V", null);
        forward(writer, bridge, "func_147476_b", "(IIILnet/minecraft/tileentity/TileEntity;)V", "dirty", "(Ljava/lang/Object;IIILjava/lang/Object;)V", null);
        // Both of these methods map to the same updated callback.
        for (String method : List.of("func_147471_g", "func_147479_m")) {
            forward(writer, bridge, method, "(III)V", "updated", "(Ljava/lang/Object;III)V", null);
        }
        forward(writer, bridge, "func_147437_c", "(III)Z", "air", "(Ljava/lang/Object;III)Z", null);
        forward(writer, bridge, "func_147468_f", "(III)Z", "removeBlock", "(Ljava/lang/Object;III)Z", null);
        forward(writer, bridge, "func_147472_a", "(Lnet/minecraft/block/Block;IIIZILnet/minecraft/entity/Entity;Lnet/minecraft/item/ItemStack;)Z", "canPlace", "(Ljava/lang/Object;Ljava/lang/Object;IIIZILjava/lang/Object;Ljava/lang/Object;)Z", null);
        forward(writer, bridge, "func_147447_a", "(Lnet/minecraft/util/Vec3;Lnet/minecraft/util/Vec3;ZZZ)Lnet/minecraft/util/MovingObjectPosition;", "rayTrace", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;ZZZ)Ljava/lang/Object;", "net/minecraft/util/MovingObjectPosition");
        String rayDescriptor =
                "(Lnet/minecraft/util/Vec3;Lnet/minecraft/util/Vec3;ZZZ)"
                        + "Lnet/minecraft/util/MovingObjectPosition;";
        // The extra method mfcl$originalRayTrace calls the superclass implementation of
        // func_147447_a directly, bypassing the override above; rayTrace uses it when the host
        // asks for the original algorithm.
        MethodVisitor ray =
                writer.visitMethod(
                        Opcodes.ACC_PUBLIC,
                        "mfcl$originalRayTrace",
                        rayDescriptor,
                        null,
                        null);
        ray.visitCode();
        // Slots 0 to 2 hold this and the two vectors; slots 3 to 5 hold the three booleans, which
        // the JVM loads as ints.
        for (int slot = 0; slot < 3; slot++) {
            ray.visitVarInsn(Opcodes.ALOAD, slot);
        }
        for (int slot = 3; slot < 6; slot++) {
            ray.visitVarInsn(Opcodes.ILOAD, slot);
        }
        ray.visitMethodInsn(
                Opcodes.INVOKESPECIAL,
                client
                        ? "net/minecraft/client/multiplayer/WorldClient"
                        : "net/minecraft/world/WorldServer",
                "func_147447_a",
                rayDescriptor,
                false);
        ray.visitInsn(Opcodes.ARETURN);
        ray.visitMaxs(6, 6);
        ray.visitEnd();
        forward(writer, bridge, "isSideSolid", "(IIILnet/minecraftforge/common/util/ForgeDirection;Z)Z", "solid", "(Ljava/lang/Object;IIILjava/lang/Object;Z)Z", null);
        forward(writer, bridge, "func_147445_c", "(IIIZ)Z", "normalCube", "(Ljava/lang/Object;IIIZ)Z", null);
        forward(writer, bridge, "func_72916_c", "(II)Z", "chunkLoaded", "(Ljava/lang/Object;II)Z", null);
        forward(writer, bridge, "func_72807_a", "(II)Lnet/minecraft/world/biome/BiomeGenBase;", "biome", "(Ljava/lang/Object;II)Ljava/lang/Object;", "net/minecraft/world/biome/BiomeGenBase");
        // These methods return fixed values instead of asking the host.
        constant(writer, "func_72802_i", "(IIII)I", 15728880);
        constant(writer, "func_72800_K", "()I", 256);
        constant(writer, "func_72806_N", "()Z", 0);
        forward(writer, bridge, "func_72879_k", "(IIII)I", "power", "(Ljava/lang/Object;IIII)I", null);
        constant(writer, "func_72849_a", "(IIIZ)I", 15);
        forward(
                writer,
                bridge,
                "func_72864_z",
                "(III)Z",
                "powered",
                "(Ljava/lang/Object;III)Z",
                null);
        forward(writer, bridge, "func_72899_e", "(III)Z", "loaded", "(Ljava/lang/Object;III)Z", null);
        forward(
                writer,
                bridge,
                "func_147452_c",
                "(IIILnet/minecraft/block/Block;II)V",
                "blockEvent",
                "(Ljava/lang/Object;IIILjava/lang/Object;II)V",
                null);
        forward(
                writer,
                bridge,
                "func_147464_a",
                "(IIILnet/minecraft/block/Block;I)V",
                "schedule",
                "(Ljava/lang/Object;IIILjava/lang/Object;I)V",
                null);
        forward(
                writer,
                bridge,
                "func_147453_f",
                "(IIILnet/minecraft/block/Block;)V",
                "comparators",
                "(Ljava/lang/Object;IIILjava/lang/Object;)V",
                null);
        constant(writer, "func_72904_c", "(IIIIII)Z", 1);
        forward(
                writer,
                bridge,
                "func_72908_a",
                "(DDDLjava/lang/String;FF)V",
                "sound",
                "(Ljava/lang/Object;DDDLjava/lang/String;FF)V",
                null);
        forward(
                writer,
                bridge,
                "func_72889_a",
                "(Lnet/minecraft/entity/player/EntityPlayer;IIIII)V",
                "auxiliaryEffect",
                "(Ljava/lang/Object;Ljava/lang/Object;IIIII)V",
                null);
        forward(
                writer,
                bridge,
                "func_72869_a",
                "(Ljava/lang/String;DDDDDD)V",
                "particle",
                "(Ljava/lang/Object;Ljava/lang/String;DDDDDD)V",
                null);
        forward(
                writer,
                bridge,
                "func_72980_b",
                "(DDDLjava/lang/String;FFZ)V",
                "localSound",
                "(Ljava/lang/Object;DDDLjava/lang/String;FFZ)V",
                null);
        // Two sound overrides share one body; only the last argument to entitySound differs.
        for (String method : List.of("func_72956_a", "func_85173_a")) {
            MethodVisitor sound =
                    writer.visitMethod(
                            Opcodes.ACC_PUBLIC,
                            method,
                            "(" + (method.equals("func_72956_a")
                                    ? "Lnet/minecraft/entity/Entity;"
                                    : "Lnet/minecraft/entity/player/EntityPlayer;")
                                    + "Ljava/lang/String;FF)V",
                            null,
                            null);
            sound.visitCode();
            sound.visitVarInsn(Opcodes.ALOAD, 0);
            sound.visitVarInsn(Opcodes.ALOAD, 1);
            sound.visitVarInsn(Opcodes.ALOAD, 2);
            sound.visitVarInsn(Opcodes.FLOAD, 3);
            sound.visitVarInsn(Opcodes.FLOAD, 4);
            // func_85173_a passes true for exclude and func_72956_a passes false.
            sound.visitInsn(method.equals("func_85173_a") ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
            sound.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    bridge,
                    "entitySound",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;FFZ)V",
                    false);
            sound.visitInsn(Opcodes.RETURN);
            sound.visitMaxs(6, 5);
            sound.visitEnd();
        }
        forward(
                writer,
                bridge,
                "func_72872_a",
                "(Ljava/lang/Class;Lnet/minecraft/util/AxisAlignedBB;)Ljava/util/List;",
                "entities",
                "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/Object;)Ljava/util/List;",
                null);
        forward(
                writer,
                bridge,
                "func_82733_a",
                "(Ljava/lang/Class;Lnet/minecraft/util/AxisAlignedBB;Lnet/minecraft/command/IEntitySelector;)Ljava/util/List;",
                "selectedEntities",
                "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/List;",
                null);
        forward(
                writer,
                bridge,
                "func_72839_b",
                "(Lnet/minecraft/entity/Entity;Lnet/minecraft/util/AxisAlignedBB;)Ljava/util/List;",
                "excludingEntity",
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/List;",
                null);
        forward(
                writer,
                bridge,
                "func_72957_l",
                "(III)I",
                "light",
                "(Ljava/lang/Object;III)I",
                null);
        forward(writer, bridge, "func_72976_f", "(II)I", "height", "(Ljava/lang/Object;II)I", null);
        forward(writer, bridge, "func_72937_j", "(III)Z", "canSeeSky", "(Ljava/lang/Object;III)Z", null);
        forward(
                writer,
                bridge,
                "func_72977_a",
                "(DDDD)Lnet/minecraft/entity/player/EntityPlayer;",
                "closestPlayer",
                "(Ljava/lang/Object;DDDD)Ljava/lang/Object;",
                "net/minecraft/entity/player/EntityPlayer");
        forward(
                writer,
                bridge,
                "func_72890_a",
                "(Lnet/minecraft/entity/Entity;D)Lnet/minecraft/entity/player/EntityPlayer;",
                "closestPlayerTo",
                "(Ljava/lang/Object;Ljava/lang/Object;D)Ljava/lang/Object;",
                "net/minecraft/entity/player/EntityPlayer");
        // Both of these methods map to the same neighbors callback.
        for (String method : List.of("func_147459_d", "func_147444_c")) {
            forward(
                    writer,
                    bridge,
                    method,
                    "(IIILnet/minecraft/block/Block;)V",
                    "neighbors",
                    "(Ljava/lang/Object;IIILjava/lang/Object;)V",
                    null);
        }
        constant(writer, "func_147463_c", "(Lnet/minecraft/world/EnumSkyBlock;III)Z", 1);
        forward(
                writer,
                bridge,
                "func_72885_a",
                "(Lnet/minecraft/entity/Entity;DDDFZZ)Lnet/minecraft/world/Explosion;",
                "explode",
                "(Ljava/lang/Object;Ljava/lang/Object;DDDFZZ)Ljava/lang/Object;",
                "net/minecraft/world/Explosion");
        forward(
                writer,
                bridge,
                "func_72960_a",
                "(Lnet/minecraft/entity/Entity;B)V",
                "entityState",
                "(Ljava/lang/Object;Ljava/lang/Object;B)V",
                null);
        forward(
                writer,
                bridge,
                "func_72838_d",
                "(Lnet/minecraft/entity/Entity;)Z",
                "spawn",
                "(Ljava/lang/Object;Ljava/lang/Object;)Z",
                null);
        forward(
                writer,
                bridge,
                "func_72964_e",
                "(II)Lnet/minecraft/world/chunk/Chunk;",
                "chunk",
                "(Ljava/lang/Object;II)Ljava/lang/Object;",
                "net/minecraft/world/chunk/Chunk");
        // The loader is called reflectively because it is typed only as ClassLoader here; the
        // internal name is turned into a binary name for definition.
        writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        return (Class<?>)
                loader.getClass()
                        .getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
                        .invoke(loader, name.replace('/', '.'), bytes, 0, bytes.length);
    }

    /**
     * Adds a method that returns a fixed int; since the JVM returns booleans as ints with IRETURN,
     * 0 and 1 also work as false and true for Z descriptors.
     */
    private static void constant(ClassWriter writer, String name, String descriptor, int value) {
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null, null);
        mv.visitCode();
        mv.visitLdcInsn(Integer.valueOf(value));
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(1, 6);
        mv.visitEnd();
    }

    /**
     * Adds a method that forwards to a static callback: this is loaded first, then each argument
     * with the load opcode of its type, and the result is returned with the matching return
     * opcode.
     */
    private static void forward(
            ClassWriter writer,
            String bridge,
            String method,
            String descriptor,
            String callback,
            String targetDescriptor,
            String cast) {
        MethodVisitor mv =
                writer.visitMethod(Opcodes.ACC_PUBLIC, method, descriptor, null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        int slot = 1;
        // Wide arguments take two slots: for (DDDLjava/lang/String;FF)V the doubles load from
        // slots 1, 3 and 5, the string from 7 and the floats from 8 and 9, leaving slot at 10.
        for (Type type : Type.getArgumentTypes(descriptor)) {
            mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot);
            slot += type.getSize();
        }
        mv.visitMethodInsn(
                Opcodes.INVOKESTATIC, bridge, callback, targetDescriptor, false);
        // The callbacks return Object, so a cast is needed before returning from a method that
        // declares a concrete type.
        if (cast != null) {
            mv.visitTypeInsn(Opcodes.CHECKCAST, cast);
        }
        // The return opcode follows the descriptor: RETURN for void, IRETURN for int and boolean,
        // ARETURN for objects.
        mv.visitInsn(Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN));
        mv.visitMaxs(8, slot);
        mv.visitEnd();
    }
}
