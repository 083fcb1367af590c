/*
 * Lets code written against an old world API run on a host world by handing it a world object
 * whose methods call back into this class. bind() allocates a runtime-generated subclass of the
 * old client or server world class without running a constructor, fills its fields reflectively,
 * and records a Binding under both the host identity and the world object itself. The generated
 * overrides call static bridge methods here with the world as first argument; these find the
 * Binding, check the calling thread, and forward to HostWorldAccess. Entity queries return mirror
 * objects, and between beginEntityQueries and commitEntityMotion the changed motion of touched
 * mirrors is sent to the host as one batch.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Dispatches hierarchical legacy world instances to the host authority. */
public final class LegacyWorlds implements AutoCloseable {
    /** Client-visual block updates cannot mutate authoritative server state. */
    private static final ThreadLocal<Integer> CLIENT_ENTITY_UPDATE =
            ThreadLocal.withInitial(() -> 0);

    /** Starts an original client entity visual update. */
    static void beginClientEntityUpdate() {
        // Per-thread depth counter, so nested begin calls stack. Each begin must be paired with
        // one endClientEntityUpdate on the same thread. While the depth is above zero, client-side
        // bindings refuse block and metadata writes.
        CLIENT_ENTITY_UPDATE.set(CLIENT_ENTITY_UPDATE.get() + 1);
    }

    /** Ends an original client entity visual update. */
    static void endClientEntityUpdate() {
        // When the depth returns to zero the ThreadLocal entry is removed rather than stored as 0;
        // a later get() then yields the withInitial value 0 again. For example, begin, begin, end,
        // end gives 1, 2, 1, then removal.
        int depth = CLIENT_ENTITY_UPDATE.get() - 1;
        if (depth == 0) {
            CLIENT_ENTITY_UPDATE.remove();
        } else {
            CLIENT_ENTITY_UPDATE.set(depth);
        }
    }

    /** Whether a mutation descends from original client entity prediction. */
    private static boolean clientEntityPrediction(Binding binding) {
        // True only for a client-side binding while the current thread is inside at least one
        // begin/end pair. Server bindings never count as prediction, so their block and metadata
        // writes always reach the host.
        return binding.host.clientSide() && CLIENT_ENTITY_UPDATE.get() > 0;
    }

    /** Original server worlds owned by the caller's host-context classloader. */
    public static List<Object> serverWorlds(ClassLoader loader) {
        // The stream runs while holding DISPATCH's monitor because iterating a
        // Collections.synchronizedMap view requires it. Bindings are kept only if they were
        // created with this exact loader (identity comparison), were created on the calling
        // thread, are server side, and are dimension worlds. toList returns an unmodifiable
        // snapshot taken under the lock.
        synchronized (DISPATCH) {
            return DISPATCH.values().stream()
                    .filter(binding -> binding.loader == loader
                            && binding.owner == Thread.currentThread()
                            && !binding.host.clientSide()
                            && binding.host.dimensionWorld())
                    .map(binding -> binding.world).toList();
        }
    }

    /**
     * Shared by every LegacyWorlds instance: maps each bound old world object to its Binding. The
     * static bridge methods called from generated facade code only receive the world object, so
     * they find their host through this map. Identity keys keep two worlds apart even if their
     * equals or hashCode are overridden.
     */
    private static final Map<Object, Binding> DISPATCH = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Per-instance map from host identity object to Binding, guarded by this instance's monitor
     * through its synchronized methods. Keys are compared by identity, so two equal host objects
     * still get separate worlds.
     */
    private final Map<Object, Binding> worlds = new IdentityHashMap<>();
    private final ClassLoader loader;
    private final LegacyClientData items;
    private final LegacyBiomes biomes;
    /**
     * Generated facade classes. bind defines each one the first time a world for that side is
     * bound, and every later binding of the same side on this instance reuses it.
     */
    private Class<?> clientFacade;
    private Class<?> serverFacade;

    /**
     * Per-world state. It holds the old world object, its host access, the thread that created it
     * (the only thread allowed to use it), the loader and data helpers, and the entity capture
     * maps. queried and snapshots are filled together and keep insertion order, so
     * commitEntityMotion applies motions in the order entities were first seen during a capture.
     */
    private static final class Binding {
        final Object world;
        final HostWorldAccess host;
        final Thread owner;
        final ClassLoader loader;
        final LegacyClientData items;
        final LegacyBiomes biomes;
        final Map<UUID, Object> queried = new LinkedHashMap<>();
        final Map<UUID, HostWorldAccess.Entity> snapshots = new LinkedHashMap<>();
        /** Identity-stable drops keep externally held stacks coherent. */
        final Map<UUID, Object> droppedItems = new MapMaker().weakValues().makeMap();
        /**
         * True between beginEntityQueries and clearEntityQueries. While it is set, every mirrored
         * entity is recorded in queried and snapshots, and players() rebuilds its list on every
         * call.
         */
        boolean motionCapture;
        /**
         * Game time at which players was last built. Long.MIN_VALUE forces a build on the first
         * call, because no host game time is expected to equal it.
         */
        long playersAt = Long.MIN_VALUE;
        List<Object> players = List.of();
        Binding(Object world, HostWorldAccess host, LegacyClientData items, LegacyBiomes biomes) {
            this.world = world; this.host = host; loader = items.loader();
            this.items = items; this.biomes = biomes; owner = Thread.currentThread();
        }
        /**
         * Every bridge path that reaches a Binding calls this check. A world created on one thread
         * therefore fails with IllegalStateException when another thread uses it, rather than
         * touching the host from the wrong thread.
         */
        void check() {
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Legacy world access must run on its host owner thread");
            }
        }
    }

    /** Creates the binding registry. */
    public LegacyWorlds(LegacyClientData items, LegacyBiomes biomes) {
        // Keeps the same loader as items; the facade classes are not defined yet and are created
        // lazily by bind.
        loader = items.loader(); this.items = items; this.biomes = biomes;
    }

    /** Returns one existing unforgeable old-Minecraft world. */
    public synchronized Object bound(Object hostIdentity) {
        // Unlike findBound, which returns null, this throws when no binding exists. Both refresh
        // difficulty and sky darkness on every lookup, so the old world always shows the host's
        // current values before it is returned.
        Binding binding = worlds.get(hostIdentity);
        if (binding == null) throw new IllegalStateException("Host world has no legacy binding");
        binding.check();
        refreshDifficulty(binding);
        return binding.world;
    }

    /** Finds an existing binding without creating one as a side effect. */
    public synchronized Object findBound(Object hostIdentity) {
        Binding binding = worlds.get(hostIdentity);
        if (binding == null) return null;
        binding.check();
        refreshDifficulty(binding);
        return binding.world;
    }

    /** Resolves a current mutable world to its lifecycle-owning host identity. */
    public synchronized Object host(Object legacyWorld) {
        // Linear scan comparing world objects by identity. It returns the host key, or null when
        // this instance did not bind the world. The owner-thread check runs only on a match.
        for (Map.Entry<Object, Binding> entry : worlds.entrySet()) {
            if (entry.getValue().world == legacyWorld) {
                entry.getValue().check();
                return entry.getKey();
            }
        }
        return null;
    }

    /** Binds one internally facaded world instance for this host lifecycle. */
    public synchronized Object bind(Object hostIdentity, HostWorldAccess host) throws Exception {
        // A repeated bind for the same host identity returns the existing world; the new
        // HostWorldAccess argument is then ignored, and is not even null-checked.
        Binding existing = worlds.get(hostIdentity);
        if (existing != null) { existing.check(); return existing.world; }
        Objects.requireNonNull(host, "Host world access");
        Class<?> facade;
        if (host.clientSide()) {
            if (clientFacade == null) this.clientFacade = defineFacade(true);
            facade = clientFacade;
        } else {
            if (serverFacade == null) serverFacade = defineFacade(false);
            facade = serverFacade;
        }
        // allocate creates the facade without running any constructor, so each field the old world
        // code reads must be set by hand below; any field left unset stays null, zero or false.
        Object world = allocate(facade), provider;
        Class<?> providerType = loader.loadClass("net.minecraft.world.WorldProvider");
        int dimension = host.legacyDimensionId();
        // Dimensions 0, -1 and 1 always use the built-in provider classes. Any other id counts as
        // a registered dimension only when the dimension manager reports it as registered, and
        // then the manager creates its provider. An unregistered id such as 7 falls through to the
        // surface provider.
        boolean original = dimension != 0 && dimension != -1 && dimension != 1 && (Boolean)
                loader.loadClass("net.minecraftforge.common.DimensionManager")
                .getMethod("isDimensionRegistered", int.class).invoke(null, dimension);
        if (original) {
            provider = loader.loadClass("net.minecraftforge.common.DimensionManager")
                    .getMethod("createProviderFor", int.class).invoke(null, dimension);
        } else {
            // Chooses the provider class: -1 gives the Hell provider, 1 the End provider, and 0 or
            // any unregistered id the Surface provider. Each is built with its public no-argument
            // constructor.
            provider = loader.loadClass(dimension == -1 ? "net.minecraft.world.WorldProviderHell"
                    : dimension == 1 ? "net.minecraft.world.WorldProviderEnd"
                    : "net.minecraft.world.WorldProviderSurface").getConstructor().newInstance();
        }
        set(loader.loadClass("net.minecraft.world.World"), world, "field_73011_w", provider);
        set(loader.loadClass("net.minecraft.world.World"), world, "field_72995_K", host.clientSide());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_73012_v", new Random());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_83016_L", Calendar.getInstance());
        // The village collection is constructed with the facade itself, so it is given a world
        // whose provider and core fields have already been set.
        Class<?> worldType = loader.loadClass("net.minecraft.world.World");
        Object villages = loader.loadClass("net.minecraft.village.VillageCollection")
                .getConstructor(worldType).newInstance(world);
        set(worldType, world, "field_72982_D", villages);
        set(loader.loadClass("net.minecraft.world.World"), world, "field_73021_x", new ArrayList<>());
        set(loader.loadClass("net.minecraft.world.World"), world, "capturedBlockSnapshots", new ArrayList<>());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_72998_d", new ArrayList<>());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_72996_f", new ArrayList<>());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_147482_g", new ArrayList<>());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_72984_F",
                loader.loadClass("net.minecraft.profiler.Profiler").getConstructor().newInstance());
        set(loader.loadClass("net.minecraft.world.World"), world, "field_73010_i",
                new AbstractList<>() {
                    // A live view rather than a copied list: each get and size call goes through
                    // players(world). That method rebuilds the mirror list when host game time
                    // changes or while capture is active.
                    @Override public Object get(int index) { return players(world).get(index); }
                    @Override public int size() { return players(world).size(); }
                });

        // The world info is built from a compound that holds only the host seed under
        // "RandomSeed". Every other info value comes from whatever that constructor produces when
        // keys are absent.
        Object infoData = loader.loadClass("net.minecraft.nbt.NBTTagCompound")
                .getConstructor().newInstance();
        infoData.getClass().getMethod("func_74772_a", String.class, long.class)
                .invoke(infoData, "RandomSeed", host.seed());
        Object info = loader.loadClass("net.minecraft.world.storage.WorldInfo")
                .getConstructor(loader.loadClass("net.minecraft.nbt.NBTTagCompound"))
                .newInstance(infoData);
        set(loader.loadClass("net.minecraft.world.World"), world, "field_72986_A", info);
        set(loader.loadClass("net.minecraft.world.World"), world, "field_96442_D",
                loader.loadClass("net.minecraft.scoreboard.Scoreboard").getConstructor().newInstance());
        // Only server worlds get an entity tracker. It is also allocated without a constructor,
        // then given its world, a HashSet and a new IntHashMap by hand, and stored on the
        // WorldServer field.
        if (!host.clientSide()) {
            Class<?> trackerType = loader.loadClass("net.minecraft.entity.EntityTracker");
            Object tracker = allocate(trackerType);
            set(trackerType, tracker, "field_72795_a", world);
            set(trackerType, tracker, "field_72793_b", new HashSet<>());
            set(trackerType, tracker, "field_72794_c",
                    loader.loadClass("net.minecraft.util.IntHashMap").getConstructor().newInstance());
            set(loader.loadClass("net.minecraft.world.WorldServer"), world, "field_73062_L",
                    tracker);
        }

        // Save handler and map storages are wired only when the host supplies a save directory.
        // Otherwise those world fields stay null, and save() skips any storage field that is null.
        if (host.legacySaveDirectory() != null) {
            storage(world, host.legacySaveDirectory(), dimension);
        }
        set(providerType, provider, "field_76574_g", dimension);
        set(providerType, provider, "field_76579_a", world);
        // The binding is placed in both maps before the provider and chunk provider are set up, so
        // bridge calls made during that setup can already find the world through DISPATCH. If any
        // later step fails, the catch calls unbind so neither map keeps a half-built world.
        Binding binding = new Binding(world, host, items, biomes);
        worlds.put(hostIdentity, binding);
        DISPATCH.put(world, binding);
        try {
            // A registered dimension's provider initialises itself with the world. Built-in
            // providers instead get terrain type and generator options copied from the world info,
            // then a biome manager from LegacyBiomeManager, then their light table. The private
            // methods involved are opened with setAccessible before they are invoked.
            if (original) {
                providerType.getMethod("func_76558_a", loader.loadClass("net.minecraft.world.World"))
                        .invoke(provider, world);
            } else {
                set(providerType, provider, "field_76577_b",
                        info.getClass().getMethod("func_76067_t").invoke(info));
                set(providerType, provider, "field_82913_c",
                        info.getClass().getMethod("func_82571_y").invoke(info));
                // Only the Nether and End providers (-1 and 1) run this chunk-manager setup
                // method.
                if (dimension == -1 || dimension == 1) {
                    Method chunkManager = providerType.getDeclaredMethod("func_76572_b");
                    chunkManager.setAccessible(true);
                    chunkManager.invoke(provider);
                }
                set(providerType, provider, "field_76578_c",
                        LegacyBiomeManager.create(loader, world));
                Method lightTable = providerType.getDeclaredMethod("func_76556_a");
                lightTable.setAccessible(true);
                lightTable.invoke(provider);
            }
            // Only server dimension worlds are published into the dimension manager's static
            // worlds map, keyed by dimension id; a later world bound with the same id replaces the
            // entry.
            if (!host.clientSide() && host.dimensionWorld()) {
                dimensionWorlds().put(dimension, world);
            }
            refreshDifficulty(binding);

            set(loader.loadClass("net.minecraft.world.World"), world, "field_73020_y",
                    LegacyChunkProvider.create(loader, world));
            return world;
        } catch (Exception | LinkageError failure) {
            unbind(hostIdentity);
            throw failure;
        }
    }

    /** Copies host difficulty and sky darkness into the legacy world. */
    private static void refreshDifficulty(Binding binding) {
        // The host difficulty is clamped to 0..3 before indexing the enum constants, so -2 selects
        // index 0 and 9 selects index 3. Sky darkness is copied as is. Any reflective failure
        // becomes an IllegalStateException.
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.world.EnumDifficulty");
            Object difficulty = type.getEnumConstants()[
                    Math.max(0, Math.min(3, binding.host.difficulty()))];
            binding.loader.loadClass("net.minecraft.world.World")
                    .getField("field_73013_u")
                    .set(binding.world, difficulty);
            binding.loader.loadClass("net.minecraft.world.World")
                    .getField("field_73008_k")
                    .setInt(binding.world, binding.host.skyDarken());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot refresh old world difficulty", failure);
        }
    }

    /** Removes one world binding. */
    public synchronized void unbind(Object hostIdentity) {
        // An unknown identity is ignored. For a known one, chunk tickets are released first and
        // then both maps are cleared. The dimension-map removal uses remove(key, value), so a
        // different world now registered under the same id is left in place.
        Binding binding = worlds.get(hostIdentity);
        if (binding != null) {
            binding.check();
            LegacyChunkTickets.unload(binding.world);
            worlds.remove(hostIdentity); DISPATCH.remove(binding.world);
            if (!binding.host.clientSide()) dimensionWorlds().remove(
                    binding.host.legacyDimensionId(), binding.world);
            // storage() shares one map storage among all worlds under the same directory. The
            // shared storage is therefore dropped only once no remaining binding uses an equal
            // directory, compared with File.equals.
            var directory = binding.host.legacySaveDirectory();
            if (directory != null && worlds.values().stream()
                    .noneMatch(other -> directory.equals(other.host.legacySaveDirectory()))) {
                storages.remove(directory);
            }
        }
    }

    /** Observes only actual legacy world lifecycle boundaries. */
    public interface Lifecycle {
        /** Runs after a dimension is initialized for original code. */
        default void loaded(Object world, int dimension) throws Exception {}
        /** Runs before data is persisted for original code. */
        default void saving(Object world, int dimension) throws Exception {}
        /** Runs before/after one legacy world tick. */
        default void tick(Object world, boolean start) throws Exception {}
        /** Runs before one legacy world is unloaded. */
        default void unloaded(Object world) throws Exception {}

        /** Runs load and save callbacks for the overworld only. */
        static Lifecycle overworldData(WorldData load, WorldData save) {
            // Only the load and save callbacks are overridden, each limited to dimension 0. tick
            // and unloaded keep the interface's empty defaults.
            return new Lifecycle() {
                /** Loads overworld-only data. */
                @Override public void loaded(Object world, int dimension)
                        throws Exception {
                    if (dimension == 0) load.run(world);
                }
                /** Persists overworld-only data. */
                @Override public void saving(Object world, int dimension)
                        throws Exception {
                    if (dimension == 0) save.run(world);
                }
            };
        }

        /** Data lifecycle callback. */
        @FunctionalInterface interface WorldData { void run(Object world)
                throws Exception; }
    }

    /**
     * CopyOnWriteArrayList lets lifecycle() add hooks without locking while tick, save or another
     * callback is iterating. Hooks run in registration order, and a hook added mid-iteration is
     * seen from the next phase onward.
     */
    private final List<Lifecycle> lifecycles = new CopyOnWriteArrayList<>();
    /** Registers one world-owned lifecycle consumer. */
    public void lifecycle(Lifecycle hooks) {
        lifecycles.add(Objects.requireNonNull(hooks));
    }

    /** Forwards one main-thread world phase from the host adapter. */
    public void tick(Object hostIdentity, boolean start) throws Exception {
        // bound() applies the owner-thread check and refreshes difficulty before any hook runs.
        // The hooks run inside items.inLegacy, and an exception from one hook skips the remaining
        // hooks and propagates to the caller.
        Object world = bound(hostIdentity);
        items.inLegacy(() -> {
            for (Lifecycle hooks : lifecycles) hooks.tick(world, start);
            return null;
        });
    }

    /** Forwards the unloading of one world to the lifecycle hooks. */
    public void unloaded(Object hostIdentity) throws Exception {
        Object world = bound(hostIdentity);
        items.inLegacy(() -> {
            for (Lifecycle hooks : lifecycles) hooks.unloaded(world);
            return null;
        });
    }

    /** Forwards original load-time data attachment. */
    public void loaded(Object hostIdentity) throws Exception {
        Object world = bound(hostIdentity);
        // The dimension id is read before the dimension-world check. Worlds that are not dimension
        // worlds return early, so no load hook ever sees them.
        int dimension = binding(world).host.legacyDimensionId();
        if (!binding(world).host.dimensionWorld()) return;
        items.inLegacy(() -> {
            for (Lifecycle hooks : lifecycles) hooks.loaded(world, dimension);
            return null;
        });
    }

    /** Flushes old map storages and notifies the saving hooks. */
    public void save(Object hostIdentity) throws Exception {
        // As in loaded, worlds that are not dimension worlds return without flushing or running
        // hooks.
        Object world = bound(hostIdentity);
        int dimension = binding(world).host.legacyDimensionId();
        if (!binding(world).host.dimensionWorld()) return;
        items.inLegacy(() -> {
            Class<?> type = loader.loadClass("net.minecraft.world.World");
            Class<?> storage = loader.loadClass("net.minecraft.world.storage.MapStorage");
            // Flushes the shared storage and then the per-world storage through func_75744_a, each
            // only if storage() set it. The saving hooks run only after both flushes succeed.
            for (String field : List.of("field_72988_C", "perWorldStorage")) {
                Object data = type.getField(field).get(world);
                if (data != null) storage.getMethod("func_75744_a").invoke(data);
            }
            for (Lifecycle hooks : lifecycles) hooks.saving(world, dimension);
            return null;
        });
    }

    /**
     * One shared MapStorage per save directory. storage() fills it during bind and unbind removes
     * from it, both under this instance's monitor.
     */
    private final Map<File, Object> storages = new HashMap<>();
    /**
     * The shared storage is created on first use of a directory and reused afterwards. Each world
     * still gets its own save-handler proxy and its own per-world storage, rooted at the directory
     * for dimension 0 and at directory/DIM<id> otherwise; dimension -1, for example, uses DIM-1.
     */
    private void storage(Object world, File directory, int dimension) throws Exception {
        Class<?> storage = loader.loadClass("net.minecraft.world.storage.MapStorage");
        Class<?> handler = loader.loadClass("net.minecraft.world.storage.ISaveHandler");
        Object shared = storages.get(directory);
        if (shared == null)
            storages.put(directory, shared = storage.getConstructor(handler)
                    .newInstance(saveHandler(directory, directory)));
        Class<?> worldType = loader.loadClass("net.minecraft.world.World");
        set(worldType, world, "field_73019_z", saveHandler(directory, directory));
        set(worldType, world, "field_72988_C", shared);
        set(worldType, world, "perWorldStorage", storage.getConstructor(handler)
                .newInstance(saveHandler(directory, dimension == 0 ? directory
                        : new File(directory, "DIM" + dimension))));
    }

    private Object saveHandler(File root, File data) throws Exception {
        Class<?> type = loader.loadClass("net.minecraft.world.storage.ISaveHandler");
        // A dynamic proxy answers the save-handler interface by method name only. func_75765_b
        // returns the root, func_75760_g the root's name, and func_75758_b a .dat file under data.
        // equals and hashCode use identity, and toString describes the root. Every other method
        // returns null.
        return Proxy.newProxyInstance(loader, new Class<?>[]{type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "func_75765_b" -> root;
                    case "func_75760_g" -> root.getName();
                    // The data folder is created under the data root on every call, and the mkdirs
                    // result is ignored. For a data root of save/DIM1 and argument "villages", the
                    // result is save/DIM1/data/villages.dat.
                    case "func_75758_b" -> { File folder = new File(data, "data");
                        folder.mkdirs(); yield new File(folder, args[0] + ".dat"); }
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "MFCL legacy save " + root;
                    default -> null;
                });
    }

    /**
     * Goes through binding(), so an unbound world or a call from another thread throws instead of
     * returning null.
     */
    static HostWorldAccess access(Object world) { return binding(world).host; }

    /**
     * Non-throwing lookup: a null world, an unbound world or a world owned by another thread all
     * give null. Callers use it to fall back to fixed defaults, such as the 0..256 height range.
     */
    static HostWorldAccess hostOrNull(Object world) {
        Binding binding = world == null ? null : DISPATCH.get(world);
        return binding != null && binding.owner == Thread.currentThread() ?
                binding.host : null;
    }

    /** Resolves an original server world by host dimension identity. */
    static Object serverWorld(int dimension) {
        // Returns the first matching binding found while holding DISPATCH's monitor.
        // IdentityHashMap has no defined order, so if two server dimension worlds with the same id
        // exist on one thread, which one is returned is not specified.
        synchronized (DISPATCH) {
            for (Binding binding : DISPATCH.values()) {
                if (!binding.host.clientSide() && binding.host.dimensionWorld()
                        && binding.owner == Thread.currentThread()
                        && binding.host.legacyDimensionId() == dimension) {
                    return binding.world;
                }
            }
        }
        return null;
    }

    /** Resolves a live original chunk as an independent old runtime facade. */
    public static Object chunk(Object world, int x, int z) {
        // Builds a new chunk facade over the host's legacy tiles for the column on each call. A
        // reflective failure is wrapped as an unchecked IllegalStateException, since the generated
        // caller cannot handle a checked exception.
        Binding binding = binding(world);
        try {
            return LegacyChunkFacades.create(binding.loader, world, x, z,
                    binding.host.legacyTiles(x, z));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Reads the dimension manager's private static worlds field reflectively on every call. The
     * unchecked cast assumes it is a Map keyed by Integer dimension id.
     */
    private Map<Integer, Object> dimensionWorlds() {
        try {
            Field field = loader.loadClass("net.minecraftforge.common.DimensionManager")
                    .getDeclaredField("worlds");
            field.setAccessible(true); return (Map<Integer, Object>) field.get(null);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot expose host dimensions to original mods", failure);
        }
    }

    /**
     * Chunk tickets are released only for worlds owned by the closing thread. Worlds owned by
     * other threads are still removed from DISPATCH and the dimension map, and all bindings of
     * this instance are then dropped.
     */
    @Override public synchronized void close() {
        for (Binding binding : worlds.values()) {
            if (binding.owner == Thread.currentThread()) {
                LegacyChunkTickets.unload(binding.world);
            }
            DISPATCH.remove(binding.world);
            if (!binding.host.clientSide()) dimensionWorlds().remove(
                    binding.host.legacyDimensionId(), binding.world);
        }
        worlds.clear();
    }

    /**
     * Central lookup for the static bridges. A world missing from DISPATCH, because it was unbound
     * or closed, fails as expired, and a world owned by another thread fails the owner check.
     */
    private static Binding binding(Object world) {
        Binding binding = DISPATCH.get(world);
        if (binding == null) throw new IllegalStateException("Legacy world binding has expired");
        binding.check(); return binding;
    }

    /**
     * The provider receives the host's day time rather than any clock of the old world, together
     * with the partial-tick fraction. So the angle follows the host's time of day.
     */
    public static float celestialAngle(Object world, float partial) throws ReflectiveOperationException {
        Binding bound = binding(world);
        Object provider = bound.loader.loadClass("net.minecraft.world.World")
                .getField("field_73011_w").get(world);
        return (Float) provider.getClass().getMethod("func_76563_a", long.class, float.class)
                .invoke(provider, bound.host.dayTime(), partial);
    }

    /**
     * The generated facade calls this with a constant true for func_82737_E, giving host game
     * time, and false for func_72820_D, giving host day time.
     */
    public static long time(Object world, boolean total) {
        Binding binding = binding(world); return total ? binding.host.gameTime() : binding.host.dayTime();
    }

    public static int viewDistance(Object world) { return binding(world).host.viewDistance(); }

    public static void sound(Object world, double x, double y, double z, String id, float volume, float pitch) {
        binding(world).host.playSound(new HostWorldAccess.Sound(x, y, z, id, volume, pitch, false, null));
    }

    /**
     * Sounds are sent only on the server side, centred on the block at +0.5 on each axis. Volume
     * becomes (v+1)/2 and pitch 0.8 times p; a sound type with volume 1.0 and pitch 1.0 is sent as
     * 1.0 and 0.8, and volume 0.5 becomes 0.75. The id comes from LegacySounds.placementId unless
     * the type is the very instance in field_149777_j.
     */
    public static void placementSound(Object world, Object block, int x, int y, int z)
            throws ReflectiveOperationException {
        Binding bound = binding(world);
        if (bound.host.clientSide()) return;
        Class<?> blockType = bound.loader.loadClass("net.minecraft.block.Block");
        Object sound = blockType.getField("field_149762_H").get(block);
        Class<?> type = bound.loader.loadClass("net.minecraft.block.Block$SoundType");
        String id = LegacySounds.placementId((String) type.getMethod("func_150496_b").invoke(sound));
        if (sound == blockType.getField("field_149777_j").get(null)) id = "minecraft:block.metal.place";
        float volume = (Float) type.getMethod("func_150497_c").invoke(sound);
        float pitch = (Float) type.getMethod("func_150494_d").invoke(sound);
        bound.host.playSound(new HostWorldAccess.Sound(x + .5D, y + .5D, z + .5D, id,
                (volume + 1F) / 2F, pitch * .8F, false, null));
    }

    /**
     * An excluded player is turned into its UUID so the host can skip it. Only two events are
     * translated: 1003 plays a door open or close sound chosen by the world's random, with pitch
     * in [0.9, 1.0), and 2004 goes to the host's levelEvent with its data. Any other id is only
     * reported to LegacyDiagnostics.
     */
    public static void auxiliaryEffect(Object world, Object excluded, int event,
            int x, int y, int z, int data) throws ReflectiveOperationException {
        Binding bound = binding(world);
        UUID id = excluded == null ? null : (UUID) bound.loader.loadClass("net.minecraft.entity.Entity")
                .getMethod("func_110124_au").invoke(excluded);
        if (event == 1003) {
            Random random = (Random) bound.loader.loadClass("net.minecraft.world.World")
                    .getField("field_73012_v").get(world);
            bound.host.playSound(new HostWorldAccess.Sound(x + .5D, y + .5D, z + .5D,
                    random.nextBoolean() ? "random.door_open" : "random.door_close",
                    1F, random.nextFloat() * .1F + .9F, false, id));
        } else if (event == 2004) bound.host.levelEvent(id, 2004, x, y, z, data);
        else LegacyDiagnostics.missingMapping("world event " + event,
                "legacy auxiliary event has no host translation");
    }

    public static void particle(Object world, String name, double x, double y, double z,
            double velocityX, double velocityY, double velocityZ) {
        HostWorldAccess host = binding(world).host;
        // Particles are shown only on a client binding; on a server binding the call does nothing.
        if (host.clientSide()) host.particle(name, x, y, z, velocityX, velocityY, velocityZ);
    }

    public static void localSound(Object world, double x, double y, double z,
            String id, float volume, float pitch, boolean delay) {
        HostWorldAccess host = binding(world).host;
        // Like particle, only a client binding plays the sound; the delay flag is passed on inside
        // the Sound record.
        if (host.clientSide()) host.playSound(new HostWorldAccess.Sound(x, y, z, id, volume, pitch, delay, null));
    }

    /**
     * The generated stub for func_85173_a passes exclude=true, so the entity's game-profile id is
     * sent to the host as the listener to skip. The sound's y coordinate is field_70163_u minus
     * field_70129_M, read from the entity's fields.
     */
    public static void entitySound(Object world, Object entity, String id,
            float volume, float pitch, boolean exclude) throws ReflectiveOperationException {
        Binding bound = binding(world);
        Class<?> type = bound.loader.loadClass("net.minecraft.entity.Entity");
        UUID except = null;
        if (exclude) {
            Object profile = entity.getClass().getMethod("func_146103_bH").invoke(entity);
            except = (UUID) profile.getClass().getMethod("getId").invoke(profile);
        }
        bound.host.playSound(new HostWorldAccess.Sound(
                type.getField("field_70165_t").getDouble(entity),
                type.getField("field_70163_u").getDouble(entity)
                        - type.getField("field_70129_M").getFloat(entity),
                type.getField("field_70161_v").getDouble(entity),
                id, volume, pitch, false, except));
    }

    public static void setTime(Object world, long time) { binding(world).host.setDayTime(time); }

    /** Renders an already-resolved explosion for a host adapter mutation. */
    public static boolean explosionEffect(Object world, double x, double y, double z) {
        // hostOrNull is used so that an unbound world or another thread's world returns false
        // instead of throwing.
        HostWorldAccess host = hostOrNull(world);
        if (host == null) return false;
        host.explosionEffect(x, y, z);
        return true;
    }

    /** Translates an original entity spawn into the server host. */
    public static boolean spawn(Object world, Object entity) {
        // Client bindings return false without spawning. LegacyEntityCapture.spawn is tried first,
        // and any non-null answer is final. Item entities go to LegacyDeviceContainers.drop, and
        // only if that declines to the host. The exact arrow class, compared with getClass so
        // subclasses are excluded, becomes a host projectile. All other entities go to
        // spawnLegacyEntity.
        Binding bound = binding(world);
        if (bound.host.clientSide()) return false;
        try {
            Boolean captured = LegacyEntityCapture.spawn(world, entity);
            if (captured != null) return captured;
            ClassLoader loader = bound.loader;
            Class<?> arrowType = loader.loadClass("net.minecraft.entity.projectile.EntityArrow");
            if (loader.loadClass("net.minecraft.entity.item.EntityItem").isInstance(entity)) {
                return LegacyDeviceContainers.drop(entity) || bound.host.spawnLegacyEntity(entity);
            }
            if (entity.getClass() != arrowType) {
                return bound.host.spawnLegacyEntity(entity);
            }
            Class<?> entityType = loader.loadClass("net.minecraft.entity.Entity");
            double x = entityType.getField("field_70165_t").getDouble(entity);
            double y = entityType.getField("field_70163_u").getDouble(entity);
            double z = entityType.getField("field_70161_v").getDouble(entity);
            double mx = entityType.getField("field_70159_w").getDouble(entity);
            double my = entityType.getField("field_70181_x").getDouble(entity);
            double mz = entityType.getField("field_70179_y").getDouble(entity);
            double damage = (Double) arrowType.getMethod("func_70242_d").invoke(entity);
            boolean burning = (Boolean) entityType.getMethod("func_70027_ad").invoke(entity);
            Object shooter = arrowType.getField("field_70250_c").get(entity);
            // An arrow without a shooter is sent with a null owner UUID. Damage and the burning
            // flag come from the arrow's own getters.
            UUID owner = shooter == null ? null : (UUID)
                    entityType.getMethod("func_110124_au").invoke(shooter);
            bound.host.spawnProjectile(new HostWorldAccess.Projectile(
                    x, y, z, mx, my, mz, damage, burning, owner));
            return true;
        } catch (Exception error) {
            throw new IllegalStateException("Cannot translate legacy entity spawn", error);
        }
    }

    public static Object block(Object world, int x, int y, int z) {
        // LegacyHostRegistry is tried first. Otherwise the key must be in the block registry's key
        // set, or UnmappedLegacyBlockException is thrown; only a listed key is looked up by name.
        Binding binding = binding(world); HostWorldAccess.Block block = binding.host.block(x, y, z);
        Object represented = LegacyHostRegistry.block(binding.loader, block.legacyKey());
        if (represented != null) return represented;
        try {
            Object registry = binding.loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
            Set<?> keys = (Set<?>) registry.getClass().getMethod("func_148742_b").invoke(registry);
            if (!keys.contains(block.legacyKey())) throw new UnmappedLegacyBlockException(
                    "No old Block representation: " + block.legacyKey());
            return registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, block.legacyKey());
        } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    public static int metadata(Object world, int x, int y, int z) { return binding(world).host.block(x, y, z).metadata(); }

    /** Mutates only the host variant, preserving the block class used by old code. */
    public static boolean metadata(Object world, int x, int y, int z, int metadata, int flags) {
        Binding bound = binding(world);
        if (clientEntityPrediction(bound)) return false;
        HostWorldAccess host = bound.host;
        HostWorldAccess.Block old = host.block(x, y, z);
        if (old.legacyKey().equals("minecraft:air")) return false;
        return host.setBlock(x, y, z, new HostWorldAccess.Block(old.legacyKey(), metadata), flags);
    }

    /**
     * If the host asks for the inherited ray trace, the generated mfcl$originalRayTrace runs the
     * superclass implementation with all flags. Otherwise only the start and end coordinates reach
     * the host and the three flags go unused. A hit becomes a MovingObjectPosition holding block
     * coordinates, side and the hit vector; a miss gives null.
     */
    public static Object rayTrace(Object world, Object start, Object end,
            boolean stopOnLiquid, boolean ignoreBlockWithoutBoundingBox,
            boolean returnLastUncollidableBlock) {
        Binding binding = binding(world);
        try {
            Class<?> vecType = binding.loader.loadClass("net.minecraft.util.Vec3");
            if (binding.host.originalBlockRayTrace()) {
                return world.getClass().getMethod("mfcl$originalRayTrace", vecType, vecType,
                                boolean.class, boolean.class, boolean.class)
                        .invoke(world, start, end, stopOnLiquid,
                                ignoreBlockWithoutBoundingBox,
                                returnLastUncollidableBlock);
            }
            double sx = vecType.getField("field_72450_a").getDouble(start);
            double sy = vecType.getField("field_72448_b").getDouble(start);
            double sz = vecType.getField("field_72449_c").getDouble(start);
            double ex = vecType.getField("field_72450_a").getDouble(end);
            double ey = vecType.getField("field_72448_b").getDouble(end);
            double ez = vecType.getField("field_72449_c").getDouble(end);
            HostWorldAccess.Hit hit = binding.host.rayTrace(sx, sy, sz, ex, ey, ez);
            if (hit == null) return null;
            Object point = vecType.getMethod("func_72443_a", double.class, double.class, double.class)
                    .invoke(null, hit.hitX(), hit.hitY(), hit.hitZ());
            return binding.loader.loadClass("net.minecraft.util.MovingObjectPosition")
                    .getConstructor(int.class, int.class, int.class, int.class, vecType)
                    .newInstance(hit.x(), hit.y(), hit.z(), hit.side(), point);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static Object tile(Object world, int x, int y, int z) { return binding(world).host.tileEntity(x, y, z); }

    /** Mirrors an original spawner's entity type into its host. */
    public static void spawnerType(Object logic, String entity) {
        try {
            Class<?> type = logic.getClass().getClassLoader()
                    .loadClass("net.minecraft.tileentity.MobSpawnerBaseLogic");
            HostWorldAccess host = hostOrNull(type.getMethod("func_98271_a").invoke(logic));
            if (host == null) return;
            host.spawnerType((Integer) type.getMethod("func_98275_b").invoke(logic),
                    (Integer) type.getMethod("func_98274_c").invoke(logic),
                    (Integer) type.getMethod("func_98266_d").invoke(logic), logic, entity);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot mirror original spawner type", failure);
        }
    }

    /**
     * Passes the tile to the host for that position; the host stores it, and tile(world, x, y, z)
     * later reads the host's tile.
     */
    public static void tile(Object world, int x, int y, int z, Object tile) { binding(world).host.setTileEntity(x, y, z, tile); }

    /** Removes a tile entity through the host. */
    public static void removeTile(Object world, int x, int y, int z) {
        binding(world).host.removeTileEntity(x, y, z);
    }

    /**
     * These one-line bridges resolve the binding, which checks the owner thread, and pass their
     * arguments to the host method of the same purpose.
     */
    public static void dirty(Object world, int x, int y, int z, Object tile) { binding(world).host.markTileDirty(x, y, z, tile); }
    public static void updated(Object world, int x, int y, int z) { binding(world).host.blockUpdated(x, y, z); }
    public static boolean powered(Object world, int x, int y, int z) { return binding(world).host.powered(x, y, z); }
    public static int power(Object world, int x, int y, int z, int side) { return binding(world).host.power(x, y, z, side); }
    public static boolean loaded(Object world, int x, int y, int z) { return binding(world).host.loaded(x, y, z); }

    public static Object pathToEntity(Object world, Object source, Object target,
            float range, boolean open, boolean closed,
            boolean avoidWater, boolean swim) {
        // Zero coordinates are passed as placeholders; path() uses them only when target is null.
        return path(world, source, target, 0, 0, 0, range, open,
                closed, avoidWater, swim);
    }

    public static Object pathToPosition(Object world, Object source, int x, int y, int z,
            float range, boolean open, boolean closed, boolean avoidWater,
            boolean swim) {
        return path(world, source, null, x, y, z, range, open,
                closed, avoidWater, swim);
    }

    /**
     * A new PathFinder is built over the facade world on every call, with the four flags in
     * constructor order. A non-null target selects the entity-target search, and a null target
     * selects the position search.
     */
    private static Object path(Object world, Object source, Object target, int x, int y, int z,
            float range, boolean canOpenDoor, boolean canEnterDoor, boolean avoidWater,
            boolean canSwim) {
        try {
            ClassLoader loader = binding(world).loader;
            Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
            Class<?> finder = loader.loadClass("net.minecraft.pathfinding.PathFinder");
            Object instance = finder.getConstructor(
                            loader.loadClass("net.minecraft.world.IBlockAccess"), boolean.class,
                            boolean.class, boolean.class, boolean.class)
                    .newInstance(world, canOpenDoor, canEnterDoor, avoidWater, canSwim);
            return target != null ? finder.getMethod("func_75856_a", entity, entity, float.class)
                    .invoke(instance, source, target, range)
                    : finder.getMethod("func_75859_a", entity, int.class, int.class, int.class,
                            float.class)
                    .invoke(instance, source, x, y, z, range);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot find legacy entity path", error);
        }
    }

    /**
     * For an unbound world or another thread's world only the y range 0..255 is checked, so y=256
     * is false. For a bound world the host's loaded state decides, with no y check here.
     */
    public static boolean validPosition(Object world, int x, int y, int z) {
        HostWorldAccess host = hostOrNull(world);
        return host == null ? y >= 0 && y < 256 : host.loaded(x, y, z);
    }

    /** Queries host entities of one type inside a box. */
    public static List<Object> entities(Object world, Class<?> type, Object box) {
        return selectedEntities(world, type, box, null);
    }

    /** Refreshes one original mirror from its current host snapshot. */
    public static void refreshEntity(Object world, Object entity) throws Exception {
        if (entity == null || !LegacyEntityHooks.isMirror(entity)) return;
        Binding bound = binding(world);
        Class<?> type = bound.loader.loadClass("net.minecraft.entity.Entity");
        UUID id = (UUID) type.getMethod("func_110124_au").invoke(entity);
        HostWorldAccess.Entity snapshot = bound.host.entity(id);
        type.getField("field_70128_L").setBoolean(entity, snapshot == null);
        if (snapshot != null) {
            LegacyEntityAccess.mirror(bound.items, world, snapshot, entity);
            if (bound.motionCapture) {
                bound.queried.put(id, entity);
                bound.snapshots.put(id, snapshot);
            }
        }
    }

    /** Refreshes a retained drop that is not yet captured and empties its stack once it is gone. */
    static void retainedDroppedItem(Object world, Object entity) throws Exception {
        // Runs only on the server, during capture, and on the owner thread. Mirrors that are
        // already dead are skipped, as are mirrors that are already the captured entry for their
        // id (identity comparison). After refreshing, a mirror the host has dropped gets its stack
        // count set to 0, so holders see an empty stack.
        Binding bound = world == null ? null : DISPATCH.get(world);
        if (bound != null && bound.owner == Thread.currentThread()
                && bound.motionCapture && !bound.host.clientSide()) {
            Class<?> type = bound.loader.loadClass("net.minecraft.entity.Entity");
            Field dead = type.getField("field_70128_L");
            if (!dead.getBoolean(entity) && bound.queried.get(
                    type.getMethod("func_110124_au").invoke(entity)) != entity) {
                refreshEntity(world, entity);
                if (dead.getBoolean(entity)) {
                    Object stack = entity.getClass().getMethod("func_92059_d").invoke(entity);
                    if (stack != null) stack.getClass().getField("field_77994_a")
                            .setInt(stack, 0);
                }
            }
        }
    }

    /**
     * Host-held legacy entities are returned as they are; during capture putIfAbsent keeps the
     * first snapshot seen. Next, a mirror already captured in this pass is reused without copying
     * the newer snapshot, so changes the old code made stay until commit. Otherwise a mirror is
     * built or updated from the snapshot.
     */
    private static Object mirrored(Binding binding, Object world, HostWorldAccess.Entity snapshot)
            throws Exception {
        Object hosted = binding.host.hostedLegacyEntity(snapshot.id());
        if (hosted != null) {
            if (binding.motionCapture) {
                binding.queried.putIfAbsent(snapshot.id(), hosted);
                binding.snapshots.putIfAbsent(snapshot.id(), snapshot);
            }
            return hosted;
        }
        Object entity = binding.motionCapture ? binding.queried.get(snapshot.id()) : null;
        if (entity == null) {
            // Server-side item drops reuse one cached facade per id.
            boolean drop = snapshot.item() != null && !binding.host.clientSide();
            // Server item drops reuse the cached facade for their id, and other entities reuse the
            // host's existing object. Either may be null, in which case LegacyEntityAccess.mirror
            // is given null to work from.
            entity = LegacyEntityAccess.mirror(binding.items, world, snapshot,
                    drop ? binding.droppedItems.get(snapshot.id())
                            : binding.host.existingEntity(snapshot.id()));
            // droppedItems has weak values, so the cached facade stays only while something else
            // still references it.
            if (drop) binding.droppedItems.put(snapshot.id(), entity);
            if (binding.motionCapture) {
                binding.queried.put(snapshot.id(), entity);
                binding.snapshots.put(snapshot.id(), snapshot);
            }
        }
        return entity;
    }

    /** Finds the stable client-data owner embedded in one original world facade. */
    static LegacyClientData items(Object world) {
        return binding(world).items;
    }

    /** Resolves one host entity to a stable original class facade. */
    public static Object entity(Object world, UUID id) throws Exception {
        Binding binding = binding(world);
        HostWorldAccess.Entity snapshot = binding.host.entity(id);
        // A host id with no snapshot gives null. Otherwise the result goes through mirrored(), so
        // it takes part in any active capture.
        return snapshot == null ? null : mirrored(binding, world, snapshot);
    }

    /**
     * Cached per game tick. Two calls at game time 100 outside capture build the list once, and a
     * call at 101 rebuilds it. During capture every call rebuilds, so each player mirror is
     * recorded. The stored list is an immutable copy, and failures become IllegalStateException.
     */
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

    /** Builds an original explosion and forwards it to a server host. */
    public static Object explode(Object world, Object source, double x, double y, double z,
            float power, boolean fire, boolean smoking) {
        // The explosion object is built and given its fire and smoking flags, but this method
        // calls none of its other methods. Only a server host is asked to run the explosion, and
        // client bindings just get the object back.
        Binding binding = binding(world);
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.world.Explosion");
            Object explosion = type.getConstructor(
                    binding.loader.loadClass("net.minecraft.world.World"),
                    binding.loader.loadClass("net.minecraft.entity.Entity"),
                    double.class, double.class, double.class, float.class)
                    .newInstance(world, source, x, y, z, power);
            type.getField("field_77286_a").setBoolean(explosion, fire);
            type.getField("field_82755_b").setBoolean(explosion, smoking);
            if (!binding.host.clientSide())
                binding.host.explode(x, y, z, power, fire, smoking);
            return explosion;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot forward original explosion", failure);
        }
    }

    public static List<Object> selectedEntities(Object world, Class<?> type, Object box, Object selector) {
        return selectedEntities(world, type, box, selector, null);
    }

    /**
     * Filters host entities in the box in order: the excluded id is skipped. A type check runs
     * before any mirroring, using isInstance for host-held entities and the snapshot's legacy
     * class name otherwise, so entities of other types are never mirrored. Then the mirror's type
     * and the optional selector are checked.
     */
    private static List<Object> selectedEntities(Object world, Class<?> type,
            Object box, Object selector, UUID excluded) {
        Binding binding = binding(world);
        try {
            Class<?> aabb = binding.loader.loadClass("net.minecraft.util.AxisAlignedBB");
            List<HostWorldAccess.Entity> snapshots = binding.host.entities(
                    aabb.getField("field_72340_a").getDouble(box),
                    aabb.getField("field_72338_b").getDouble(box),
                    aabb.getField("field_72339_c").getDouble(box),
                    aabb.getField("field_72336_d").getDouble(box),
                    aabb.getField("field_72337_e").getDouble(box),
                    aabb.getField("field_72334_f").getDouble(box));
            ArrayList<Object> result = new ArrayList<>();
            for (HostWorldAccess.Entity snapshot : snapshots) {
                if (snapshot.id().equals(excluded)) continue;
                Object hosted = binding.host.hostedLegacyEntity(snapshot.id());
                if (hosted != null ? !type.isInstance(hosted)
                        : !type.isAssignableFrom(binding.loader.loadClass(snapshot.legacyClass())))
                    continue;
                Object entity = mirrored(binding, world, snapshot);
                if (!type.isInstance(entity)) continue;
                if (selector != null && !(Boolean) binding.loader.loadClass("net.minecraft.command.IEntitySelector")
                        .getMethod("func_82704_a", binding.loader.loadClass("net.minecraft.entity.Entity"))
                        .invoke(selector, entity)) continue;
                result.add(entity);
            }
            // Pending container drops in this world are matched as well.
            Class<?> entityType = binding.loader.loadClass("net.minecraft.entity.Entity");
            // A second pass adds pending container drops. Each must match the type, belong to this
            // exact world, not be dead, not be excluded, intersect the box, and pass the selector
            // when one is given.
            for (Object pending : LegacyDeviceContainers.pendingDrops()) {
                if (!type.isInstance(pending)
                        || entityType.getField("field_70170_p").get(pending) != world
                        || entityType.getField("field_70128_L").getBoolean(pending)
                        || (excluded != null && excluded.equals(entityType.getMethod(
                                "func_110124_au").invoke(pending)))) continue;
                Object bounds = entityType.getField("field_70121_D").get(pending);
                if (!(Boolean) aabb.getMethod("func_72326_a", aabb).invoke(box, bounds))
                    continue;
                if (selector == null || (Boolean) binding.loader.loadClass(
                        "net.minecraft.command.IEntitySelector")
                        .getMethod("func_82704_a", entityType).invoke(selector, pending)) {
                    result.add(pending);
                }
            }
            return result;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot query host entities", failure);
        }
    }

    /** Queries all entities in a box except the given one. */
    public static List<Object> excludingEntity(Object world, Object excluded, Object box) {
        Binding binding = binding(world);
        try {
            Class<?> entity = binding.loader.loadClass("net.minecraft.entity.Entity");
            // A null excluded entity means no id is excluded. The base Entity class is used as the
            // type, so every entity kind in the box qualifies.
            UUID id = excluded == null ? null
                    : (UUID) entity.getMethod("func_110124_au").invoke(excluded);
            return selectedEntities(world, entity, box, null, id);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Captures original query side effects until one original update finishes. */
    public static void beginEntityQueries(Object world) {
        // Any captures left from an earlier pass are discarded before capture is switched on, so
        // calling begin twice keeps only the second pass.
        clearEntityQueries(world);
        binding(world).motionCapture = true;
    }

    /** Clears captured entity state without applying it to the host. */
    public static void clearEntityQueries(Object world) {
        Binding binding = binding(world);
        // Clears both capture maps and ends capture. commitEntityMotion also calls this in its
        // finally block, so a pass never leaks into the next.
        binding.queried.clear(); binding.snapshots.clear();
        binding.motionCapture = false;
    }

    /** Applies captured entity mutation as one ordered host command batch. */
    public static void commitEntityMotion(Object world) throws Exception {
        // For each captured id, in first-seen order, the mirror's current motion is read. Item
        // mirrors commit their stack first. Motion reaches the host only when x, y or z motion,
        // fall distance or love differs exactly (==) from the captured snapshot. The finally block
        // clears capture even on failure, so remaining entries are then discarded.
        Binding binding = binding(world);
        try {
            for (Map.Entry<UUID, Object> entry : binding.queried.entrySet()) {
                HostWorldAccess.Motion next = LegacyEntityAccess.motion(
                        binding.loader, entry.getValue(), entry.getKey());
                HostWorldAccess.Entity previous = binding.snapshots.get(entry.getKey());
                if (previous.item() != null && LegacyEntityHooks.isMirror(entry.getValue())) {
                    commitDroppedItem(binding, entry.getValue(), entry.getKey(), previous.item());
                }
                if (next.x() == previous.motionX() && next.y() == previous.motionY()
                        && next.z() == previous.motionZ()
                        && next.fallDistance() == previous.fallDistance()
                        && next.love() == previous.love()) continue;
                binding.host.applyMotion(next);
            }
        } finally { clearEntityQueries(world); }
    }

    private static void commitDroppedItem(Binding binding, Object mirror,
            UUID id, LegacyClientData.Stack before) throws Exception {
        // A dead mirror, a null stack or a count of 0 or less tells the host the drop is gone
        // (null stack). Otherwise the current stack counts as unchanged if it equals the captured
        // one, or equals it after a materialize-and-snapshot round trip, so differences from that
        // conversion alone are not sent.
        Object stack = mirror.getClass().getMethod("func_92059_d").invoke(mirror);
        if (binding.loader.loadClass("net.minecraft.entity.Entity")
                .getField("field_70128_L").getBoolean(mirror)
                || stack == null || stack.getClass().getField("field_77994_a")
                .getInt(stack) <= 0) {
            binding.host.droppedItem(id, null);
            return;
        }
        LegacyClientData.Stack now = binding.items.snapshot(stack);
        if (sameStack(before, now) || sameStack(binding.items.snapshot(
                binding.items.materialize(before)), now)) return;
        binding.host.droppedItem(id, now);
    }

    private static boolean sameStack(LegacyClientData.Stack left,
            LegacyClientData.Stack right) {
        // Field-by-field comparison of key, metadata, count and tag; key and tag use equals, and
        // metadata and count use ==.
        return left.key().equals(right.key()) && left.metadata() == right.metadata()
                && left.count() == right.count() && left.tag().equals(right.tag());
    }

    public static int light(Object world, int x, int y, int z) { return binding(world).host.light(x, y, z); }
    public static int height(Object world, int x, int z) { return binding(world).host.height(x, z); }

    public static int minBuildHeight(Object world) {
        HostWorldAccess host = hostOrNull(world);
        // Falls back to 0 when the world is unbound or owned by another thread, instead of
        // throwing.
        return host == null ? 0 : host.minBuildHeight();
    }

    public static int maxBuildHeight(Object world) {
        HostWorldAccess host = hostOrNull(world);
        // Falls back to 256 under the same conditions, so together with minBuildHeight an
        // unresolved world has the range 0..256.
        return host == null ? 256 : host.maxBuildHeight();
    }

    /** Checks every chunk column intersected by the region. */
    public static boolean regionLoaded(Object world, int x1, int y1, int z1,
            int x2, int y2, int z2) {
        HostWorldAccess host = binding(world).host;
        // A region entirely below the minimum, or starting at or above the maximum, is not loaded.
        // Otherwise one block per chunk column is checked, at the column's corner and at y clamped
        // up to the minimum. For x1=-5 and x2=20, -5>>4 is -1 and 20>>4 is 1, so chunk columns -1,
        // 0 and 1 are checked for each z.
        if (y2 < host.minBuildHeight() || y1 >= host.maxBuildHeight()) return false;
        int y = Math.max(y1, host.minBuildHeight());
        for (int x = x1 >> 4; x <= x2 >> 4; ++x) for (int z = z1 >> 4; z <= z2 >> 4; ++z)
            if (!host.loaded(x << 4, y, z << 4)) return false;
        return true;
    }

    public static boolean canSeeSky(Object world, int x, int y, int z) { return binding(world).host.canSeeSky(x, y, z); }

    public static Object closestPlayer(Object world, double x, double y, double z, double range) {
        Binding binding = binding(world);
        try {
            // A negative range searches a box 256 blocks out on each side with no distance limit.
            // Otherwise the box is range wide and best starts at range squared. With range 8, a
            // player at squared distance 64 is rejected and one at 63.9 is accepted; on a tie the
            // first player found is kept.
            double reach = range < 0 ? 256D : range;
            Object box = binding.loader.loadClass("net.minecraft.util.AxisAlignedBB")
                    .getMethod("func_72330_a", double.class, double.class, double.class,
                            double.class, double.class, double.class)
                    .invoke(null, x - reach, y - reach, z - reach,
                            x + reach, y + reach, z + reach);
            Class<?> entity = binding.loader.loadClass("net.minecraft.entity.Entity");
            Method distance = entity.getMethod("func_70092_e", double.class, double.class, double.class);
            Object closest = null;
            double best = range < 0 ? Double.MAX_VALUE : range * range;
            for (Object player : entities(world,
                    binding.loader.loadClass("net.minecraft.entity.player.EntityPlayer"), box)) {
                double squared = (Double) distance.invoke(player, x, y, z);
                if (squared < best) {
                    best = squared;
                    closest = player;
                }
            }
            return closest;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot query the closest host player", error);
        }
    }

    public static Object closestPlayerTo(Object world, Object entity, double range) {
        try {
            Class<?> type = binding(world).loader.loadClass("net.minecraft.entity.Entity");
            // Uses the entity's position fields as the search centre and otherwise behaves exactly
            // like closestPlayer.
            return closestPlayer(world, type.getField("field_70165_t").getDouble(entity),
                    type.getField("field_70163_u").getDouble(entity),
                    type.getField("field_70161_v").getDouble(entity), range);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void neighbors(Object world, int x, int y, int z, Object source) {
        Binding binding = binding(world);
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.block.Block");
            Method changed = type.getMethod("func_149695_a",
                    binding.loader.loadClass("net.minecraft.world.World"), int.class,
                    int.class, int.class, type);
            // Visits the six face neighbours in the order -x, +x, -y, +y, -z, +z. Only blocks
            // whose key does not start with minecraft: or mfcl_host: get the old neighbour
            // callback, resolved through block(). The host's neighborsChanged runs once after all
            // six.
            for (int[] side : new int[][]{{-1,0,0},{1,0,0},{0,-1,0},{0,1,0},{0,0,-1},{0,0,1}}) {
                int nx = x + side[0], ny = y + side[1], nz = z + side[2];
                HostWorldAccess.Block cell = binding.host.block(nx, ny, nz);
                // Only non-vanilla, non-host blocks get the original neighbour callback.
                if (cell.legacyKey().startsWith("minecraft:")
                        || cell.legacyKey().startsWith("mfcl_host:")) continue;
                changed.invoke(block(world, nx, ny, nz), world, nx, ny, nz, source);
            }
            binding.host.neighborsChanged(x, y, z);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot notify original neighbours", error);
        }
    }

    public static void entityState(Object world, Object entity, byte state) {
        Binding bound = binding(world);
        // Status bytes are forwarded by entity UUID only on the server side; on a client binding
        // the call does nothing.
        if (bound.host.clientSide()) return;
        try {
            Class<?> base = bound.loader.loadClass("net.minecraft.entity.Entity");
            bound.host.legacyEntityState((UUID) base.getMethod("func_110124_au")
                    .invoke(entity), state);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot forward legacy entity status", failure);
        }
    }

    public static void comparators(Object world, int x, int y, int z, Object block) {
        // Only the position reaches the host; the block argument is not passed on.
        binding(world).host.updateComparators(x, y, z);
    }

    /**
     * Looks up the block's registry name through the static block registry's name lookup, so the
     * host receives a key string rather than an object of the old runtime.
     */
    private static String blockKey(Binding binding, Object block) {
        try {
            Object registry = binding.loader.loadClass("net.minecraft.block.Block")
                    .getField("field_149771_c").get(null);
            return (String) registry.getClass().getMethod("func_148750_c", Object.class)
                    .invoke(registry, block);
        } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    public static void blockEvent(Object world, int x, int y, int z, Object block, int event, int data) {
        Binding binding = binding(world);
        binding.host.blockEvent(x, y, z, blockKey(binding, block), event, data);
    }

    public static void schedule(Object world, int x, int y, int z, Object block, int delay) {
        Binding binding = binding(world);
        binding.host.schedule(x, y, z, blockKey(binding, block), delay);
    }

    public static boolean air(Object world, int x, int y, int z) {
        return binding(world).host.block(x, y, z).legacyKey().equals("minecraft:air");
    }

    public static Object biome(Object world, int x, int z) {
        Binding binding = binding(world);
        // Host biome keys are converted to old biome objects through LegacyBiomes.resolve.
        return binding.biomes.resolve(binding.host.biome(x, z));
    }

    public static void setBiome(Object world, int x, int z, Object biome) {
        // A null biome is ignored before the binding is even looked up. Client bindings throw
        // instead of writing, so only a server host receives biome changes.
        if (biome == null) return;
        Binding binding = binding(world);
        if (binding.host.clientSide())
            throw new UnsupportedOperationException("Legacy client cannot mutate authoritative biomes");
        binding.host.setBiome(x, z, binding.biomes.key(biome));
    }

    public static boolean canPlace(Object world, Object target, int x, int y, int z, boolean ignoreCollision, int side, Object entity, Object stack) {
        Binding binding = binding(world);
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.block.Block");
            Object registry = type.getField("field_149771_c").get(null);
            String key = (String) registry.getClass().getMethod("func_148750_c", Object.class).invoke(registry, target);
            Object existing = block(world, x, y, z);
            // Three checks, short-circuited in order. First, the block now at the position must be
            // replaceable. Second, the host must accept the target key with metadata 0. Third, the
            // target block's own placement check for the given side must pass. Any failure,
            // including a null Boolean, is wrapped as IllegalStateException.
            return (Boolean) type.getMethod("isReplaceable",
                    binding.loader.loadClass("net.minecraft.world.IBlockAccess"), int.class, int.class, int.class)
                    .invoke(existing, world, x, y, z)
                    && binding.host.canPlaceBlock(new HostWorldAccess.Block(key, 0), x, y, z)
                    && (Boolean) type.getMethod("func_149707_d", binding.loader.loadClass("net.minecraft.world.World"),
                    int.class, int.class, int.class, int.class).invoke(target, world, x, y, z, side);
        } catch (Exception error) { throw new IllegalStateException("Cannot evaluate old placement conditions", error); }
    }

    /** Returns the fallback for positions the host has not loaded. */
    public static boolean normalCube(Object world, int x, int y, int z, boolean fallback) {
        Binding binding = binding(world);
        // Only when the host has loaded the position is the block there asked whether it is a
        // normal cube.
        if (!binding.host.loaded(x, y, z)) return fallback;
        try {
            return (Boolean) binding.loader.loadClass("net.minecraft.block.Block")
                    .getMethod("isNormalCube", binding.loader.loadClass("net.minecraft.world.IBlockAccess"),
                            int.class, int.class, int.class)
                    .invoke(block(world, x, y, z), world, x, y, z);
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    public static boolean chunkLoaded(Object world, int chunkX, int chunkZ) {
        // Samples the chunk's corner block at y 64; chunk (2, -3), for example, is checked at (32,
        // 64, -48).
        return binding(world).host.loaded(chunkX << 4, 64, chunkZ << 4);
    }

    public static boolean removeBlock(Object world, int x, int y, int z) {
        Binding bound = binding(world);
        // Writes air with flags 3 unless a client prediction update is active, in which case false
        // is returned and the host is not called.
        return !clientEntityPrediction(bound) && bound.host
                .setBlock(x, y, z, new HostWorldAccess.Block("minecraft:air", 0), 3);
    }

    public static boolean solid(Object world, int x, int y, int z, Object direction, boolean fallback) {
        Binding binding = binding(world);
        try {
            // Asks the block at the position for the given direction's side; the host's loaded
            // state is not consulted here.
            return (Boolean) binding.loader.loadClass("net.minecraft.block.Block")
                    .getMethod("isSideSolid", binding.loader.loadClass("net.minecraft.world.IBlockAccess"),
                            int.class, int.class, int.class,
                            binding.loader.loadClass("net.minecraftforge.common.util.ForgeDirection"))
                    .invoke(block(world, x, y, z), world, x, y, z, direction);
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /** Applies an original block mutation through the host. */
    public static boolean setBlock(Object world, int x, int y, int z, Object oldBlock, int metadata, int flags) {
        Binding binding = binding(world);
        if (clientEntityPrediction(binding)) return false;
        try {
            Class<?> type = binding.loader.loadClass("net.minecraft.block.Block");
            // isInstance rejects a block whose class comes from another loader, even if it has the
            // same class name. A block with no registry key fails next, so only registered old
            // blocks reach the host.
            if (!type.isInstance(oldBlock)) throw new IllegalArgumentException("Block belongs to another runtime");
            Object registry = type.getField("field_149771_c").get(null);
            String key = (String) registry.getClass().getMethod("func_148750_c", Object.class).invoke(registry, oldBlock);
            if (key == null) throw new UnsupportedOperationException("Unregistered legacy block");
            return binding.host.setBlock(x, y, z, new HostWorldAccess.Block(key, metadata), flags);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Unsafe.allocateInstance creates the object without running any constructor or field
     * initialiser, so bind and the tracker setup must assign every field they rely on.
     */
    private Object allocate(Class<?> type) throws Exception {
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field field = unsafe.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return unsafe.getMethod("allocateInstance", Class.class).invoke(field.get(null), type);
    }

    /**
     * The helper class is loaded through the old-runtime loader on each call. Because
     * getDeclaredField is used, owner must be the class that declares the field, which is why
     * WorldServer is passed for the tracker field.
     */
    private void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        loader.loadClass("github.com.gengyoubo.mfcl.legacy1710.ModernEnumSupport")
                .getMethod("setFailsafeFieldValue", Field.class, Object.class, Object.class)
                .invoke(null, owner.getDeclaredField(name), target, value);
    }

    /**
     * Generates a public final subclass of the client or server world class as Java 8 bytecode and
     * defines it through the loader's defineLegacyClass method, so it links against the old
     * classes. COMPUTE_MAXS makes ASM compute stack and local sizes, so the explicit visitMaxs
     * values below are ignored.
     */
    private Class<?> defineFacade(boolean client) throws Exception {
        String name = "github/com/gengyoubo/mfcl/legacy1710/" + (client ? "HostWorldFacade" : "HostServerWorldFacade"), bridge = Type.getInternalName(LegacyWorlds.class);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, name, null, client ? "net/minecraft/client/multiplayer/WorldClient" : "net/minecraft/world/WorldServer", null);
        for (String method : List.of("func_82737_E", "func_72820_D")) {
            var mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method, "()J", null, null); mv.visitCode();
            // Opcode 4 is ICONST_1 and 3 is ICONST_0, so func_82737_E calls time(this, true) and
            // func_72820_D calls time(this, false).
            mv.visitVarInsn(Opcodes.ALOAD, 0); mv.visitInsn(method.equals("func_82737_E") ? 4 : 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, bridge, "time", "(Ljava/lang/Object;Z)J", false);
            mv.visitInsn(Opcodes.LRETURN); mv.visitMaxs(2, 1); mv.visitEnd();
        }
        forward(writer, bridge, "func_72877_b", "(J)V", "setTime", "(Ljava/lang/Object;J)V", null);
        forward(writer, bridge, "func_72826_c", "(F)F", "celestialAngle", "(Ljava/lang/Object;F)F", null);
        forward(writer, bridge, "func_147439_a", "(III)Lnet/minecraft/block/Block;", "block", "(Ljava/lang/Object;III)Ljava/lang/Object;", "net/minecraft/block/Block");
        forward(writer, bridge, "func_72805_g", "(III)I", "metadata", "(Ljava/lang/Object;III)I", null);
        forward(writer, bridge, "func_147465_d", "(IIILnet/minecraft/block/Block;II)Z", "setBlock", "(Ljava/lang/Object;IIILjava/lang/Object;II)Z", null);
        forward(writer, bridge, "func_72921_c", "(IIIII)Z", "metadata", "(Ljava/lang/Object;IIIII)Z", null);
        forward(writer, bridge, "func_147438_o", "(III)Lnet/minecraft/tileentity/TileEntity;", "tile", "(Ljava/lang/Object;III)Ljava/lang/Object;", "net/minecraft/tileentity/TileEntity");
        // These two overrides forward to LegacyPackets rather than to this class, using the same
        // this-first calling pattern.
        forward(writer, Type.getInternalName(LegacyPackets.class), "func_73045_a", "(I)Lnet/minecraft/entity/Entity;", "serverEntity", "(Ljava/lang/Object;I)Ljava/lang/Object;", "net/minecraft/entity/Entity");
        forward(writer, Type.getInternalName(LegacyPackets.class), "func_72924_a", "(Ljava/lang/String;)Lnet/minecraft/entity/player/EntityPlayer;", "serverPlayer", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", "net/minecraft/entity/player/EntityPlayer");
        forward(writer, bridge, "func_147455_a", "(IIILnet/minecraft/tileentity/TileEntity;)V", "tile", "(Ljava/lang/Object;IIILjava/lang/Object;)V", null);
        forward(writer, bridge, "func_147475_p", "(III)V", "removeTile", "(Ljava/lang/Object;III)V", null);
        forward(writer, bridge, "func_147476_b", "(IIILnet/minecraft/tileentity/TileEntity;)V", "dirty", "(Ljava/lang/Object;IIILjava/lang/Object;)V", null);
        for (String method : List.of("func_147471_g", "func_147479_m")) forward(writer, bridge, method, "(III)V", "updated", "(Ljava/lang/Object;III)V", null);
        forward(writer, bridge, "func_147437_c", "(III)Z", "air", "(Ljava/lang/Object;III)Z", null);
        forward(writer, bridge, "func_147468_f", "(III)Z", "removeBlock", "(Ljava/lang/Object;III)Z", null);
        forward(writer, bridge, "func_147472_a", "(Lnet/minecraft/block/Block;IIIZILnet/minecraft/entity/Entity;Lnet/minecraft/item/ItemStack;)Z", "canPlace", "(Ljava/lang/Object;Ljava/lang/Object;IIIZILjava/lang/Object;Ljava/lang/Object;)Z", null);
        forward(writer, bridge, "func_147447_a", "(Lnet/minecraft/util/Vec3;Lnet/minecraft/util/Vec3;ZZZ)Lnet/minecraft/util/MovingObjectPosition;", "rayTrace", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;ZZZ)Ljava/lang/Object;", "net/minecraft/util/MovingObjectPosition");
        String rayDescriptor = "(Lnet/minecraft/util/Vec3;Lnet/minecraft/util/Vec3;ZZZ)"
                + "Lnet/minecraft/util/MovingObjectPosition;";
        // Extra method that loads this, the two vectors (slots 1-2) and the three boolean flags
        // (slots 3-5) and calls the superclass func_147447_a with INVOKESPECIAL. This lets
        // rayTrace reach the inherited implementation even though func_147447_a itself is
        // overridden to forward here.
        var raw = writer.visitMethod(Opcodes.ACC_PUBLIC, "mfcl$originalRayTrace",
                rayDescriptor, null, null);
        raw.visitCode();
        for (int slot = 0; slot < 3; slot++) raw.visitVarInsn(Opcodes.ALOAD, slot);
        for (int slot = 3; slot < 6; slot++) raw.visitVarInsn(Opcodes.ILOAD, slot);
        raw.visitMethodInsn(Opcodes.INVOKESPECIAL, client
                ? "net/minecraft/client/multiplayer/WorldClient"
                : "net/minecraft/world/WorldServer", "func_147447_a",
                rayDescriptor, false);
        raw.visitInsn(Opcodes.ARETURN);
        raw.visitMaxs(6, 6);
        raw.visitEnd();
        forward(writer, bridge, "isSideSolid", "(IIILnet/minecraftforge/common/util/ForgeDirection;Z)Z", "solid", "(Ljava/lang/Object;IIILjava/lang/Object;Z)Z", null);
        forward(writer, bridge, "func_147445_c", "(IIIZ)Z", "normalCube", "(Ljava/lang/Object;IIIZ)Z", null);
        forward(writer, bridge, "func_72916_c", "(II)Z", "chunkLoaded", "(Ljava/lang/Object;II)Z", null);
        forward(writer, bridge, "func_72807_a", "(II)Lnet/minecraft/world/biome/BiomeGenBase;", "biome", "(Ljava/lang/Object;II)Ljava/lang/Object;", "net/minecraft/world/biome/BiomeGenBase");
        // constant() overrides return a fixed int regardless of their arguments, for example
        // 0xF000F0 for this method.
        constant(writer, "func_72802_i", "(IIII)I", 0xF000F0); forward(writer, bridge, "func_72800_K", "()I", "maxBuildHeight", "(Ljava/lang/Object;)I", null);
        forward(writer, bridge, "func_72940_L", "()I", "maxBuildHeight", "(Ljava/lang/Object;)I", null);
        constant(writer, "func_72806_N", "()Z", 0); forward(writer, bridge, "func_72879_k", "(IIII)I", "power", "(Ljava/lang/Object;IIII)I", null);
        constant(writer, "func_72849_a", "(IIIZ)I", 15); forward(writer, bridge, "func_72864_z", "(III)Z", "powered", "(Ljava/lang/Object;III)Z", null);
        forward(writer, bridge, "func_72899_e", "(III)Z", "loaded", "(Ljava/lang/Object;III)Z", null);
        forward(writer, bridge, "func_147452_c", "(IIILnet/minecraft/block/Block;II)V", "blockEvent", "(Ljava/lang/Object;IIILjava/lang/Object;II)V", null);
        forward(writer, bridge, "func_147464_a", "(IIILnet/minecraft/block/Block;I)V", "schedule", "(Ljava/lang/Object;IIILjava/lang/Object;I)V", null);
        forward(writer, bridge, "func_147453_f", "(IIILnet/minecraft/block/Block;)V", "comparators", "(Ljava/lang/Object;IIILjava/lang/Object;)V", null);
        forward(writer, bridge, "func_72904_c", "(IIIIII)Z", "regionLoaded", "(Ljava/lang/Object;IIIIII)Z", null);
        forward(writer, bridge, "func_72908_a", "(DDDLjava/lang/String;FF)V", "sound", "(Ljava/lang/Object;DDDLjava/lang/String;FF)V", null);
        forward(writer, bridge, "func_72889_a", "(Lnet/minecraft/entity/player/EntityPlayer;IIIII)V", "auxiliaryEffect", "(Ljava/lang/Object;Ljava/lang/Object;IIIII)V", null);
        forward(writer, bridge, "func_72869_a", "(Ljava/lang/String;DDDDDD)V", "particle", "(Ljava/lang/Object;Ljava/lang/String;DDDDDD)V", null);
        forward(writer, bridge, "func_72980_b", "(DDDLjava/lang/String;FFZ)V", "localSound", "(Ljava/lang/Object;DDDLjava/lang/String;FFZ)V", null);
        // func_85173_a pushes ICONST_1 so entitySound excludes the player argument, and
        // func_72956_a pushes ICONST_0 so no one is excluded.
        for (String method : List.of("func_72956_a", "func_85173_a")) {
            var mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method, "(" + (method.equals("func_72956_a")
                    ? "Lnet/minecraft/entity/Entity;" : "Lnet/minecraft/entity/player/EntityPlayer;")
                    + "Ljava/lang/String;FF)V", null, null); mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0); mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2); mv.visitVarInsn(Opcodes.FLOAD, 3);
            mv.visitVarInsn(Opcodes.FLOAD, 4); mv.visitInsn(method.equals("func_85173_a") ? 4 : 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, bridge, "entitySound", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;FFZ)V", false);
            mv.visitInsn(Opcodes.RETURN); mv.visitMaxs(6, 5); mv.visitEnd();
        }
        forward(writer, bridge, "func_72872_a", "(Ljava/lang/Class;Lnet/minecraft/util/AxisAlignedBB;)Ljava/util/List;", "entities", "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/Object;)Ljava/util/List;", null);
        forward(writer, bridge, "func_82733_a", "(Ljava/lang/Class;Lnet/minecraft/util/AxisAlignedBB;Lnet/minecraft/command/IEntitySelector;)Ljava/util/List;", "selectedEntities", "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/List;", null);
        forward(writer, bridge, "func_72839_b", "(Lnet/minecraft/entity/Entity;Lnet/minecraft/util/AxisAlignedBB;)Ljava/util/List;", "excludingEntity", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/List;", null);
        forward(writer, bridge, "func_72957_l", "(III)I", "light", "(Ljava/lang/Object;III)I", null);
        forward(writer, bridge, "func_72976_f", "(II)I", "height", "(Ljava/lang/Object;II)I", null);
        forward(writer, bridge, "func_72937_j", "(III)Z", "canSeeSky", "(Ljava/lang/Object;III)Z", null);
        forward(writer, bridge, "func_72977_a", "(DDDD)Lnet/minecraft/entity/player/EntityPlayer;", "closestPlayer", "(Ljava/lang/Object;DDDD)Ljava/lang/Object;", "net/minecraft/entity/player/EntityPlayer");
        forward(writer, bridge, "func_72890_a", "(Lnet/minecraft/entity/Entity;D)Lnet/minecraft/entity/player/EntityPlayer;", "closestPlayerTo", "(Ljava/lang/Object;Ljava/lang/Object;D)Ljava/lang/Object;", "net/minecraft/entity/player/EntityPlayer");
        forward(writer, bridge, "func_72865_a", "(Lnet/minecraft/entity/Entity;Lnet/minecraft/entity/Entity;FZZZZ)Lnet/minecraft/pathfinding/PathEntity;", "pathToEntity", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;FZZZZ)Ljava/lang/Object;", "net/minecraft/pathfinding/PathEntity");
        forward(writer, bridge, "func_72844_a", "(Lnet/minecraft/entity/Entity;IIIFZZZZ)Lnet/minecraft/pathfinding/PathEntity;", "pathToPosition", "(Ljava/lang/Object;Ljava/lang/Object;IIIFZZZZ)Ljava/lang/Object;", "net/minecraft/pathfinding/PathEntity");
        for (String method : List.of("func_147459_d", "func_147444_c")) {
            forward(writer, bridge, method, "(IIILnet/minecraft/block/Block;)V", "neighbors", "(Ljava/lang/Object;IIILjava/lang/Object;)V", null);
        }
        constant(writer, "func_147463_c", "(Lnet/minecraft/world/EnumSkyBlock;III)Z", 1);
        forward(writer, bridge, "func_72885_a", "(Lnet/minecraft/entity/Entity;DDDFZZ)Lnet/minecraft/world/Explosion;", "explode", "(Ljava/lang/Object;Ljava/lang/Object;DDDFZZ)Ljava/lang/Object;", "net/minecraft/world/Explosion");
        forward(writer, bridge, "func_72960_a", "(Lnet/minecraft/entity/Entity;B)V", "entityState", "(Ljava/lang/Object;Ljava/lang/Object;B)V", null);
        forward(writer, bridge, "func_72838_d", "(Lnet/minecraft/entity/Entity;)Z", "spawn", "(Ljava/lang/Object;Ljava/lang/Object;)Z", null);
        forward(writer, bridge, "func_72964_e", "(II)Lnet/minecraft/world/chunk/Chunk;", "chunk", "(Ljava/lang/Object;II)Ljava/lang/Object;", "net/minecraft/world/chunk/Chunk");
        // The finished bytes are handed to the loader by the dotted class name. Because the name
        // is fixed per side, each instance defines a facade of that side at most once, and bind
        // caches it.
        writer.visitEnd(); byte[] bytes = writer.toByteArray();
        return (Class<?>) loader.getClass().getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
                .invoke(loader, name.replace('/', '.'), bytes, 0, bytes.length);
    }

    private static void constant(ClassWriter writer, String name, String descriptor, int value) {
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null, null);
        // Pushes the int with LDC and returns it with IRETURN, so only int-sized return types fit;
        // with a Z descriptor, 0 returns false and 1 returns true.
        mv.visitCode(); mv.visitLdcInsn(value); mv.visitInsn(Opcodes.IRETURN); mv.visitMaxs(1, 6); mv.visitEnd();
    }

    private static void forward(ClassWriter writer, String bridge, String method, String oldDescriptor, String callback, String callbackDescriptor, String cast) {
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method, oldDescriptor, null, null);
        // Loads this, then each parameter with the load opcode for its type, advancing the slot by
        // its size. For (DDDLjava/lang/String;FF)V the doubles sit at slots 1, 3 and 5, the string
        // at 7 and the floats at 8 and 9. The bridge therefore receives the world as its first
        // argument.
        mv.visitCode(); mv.visitVarInsn(Opcodes.ALOAD, 0); int slot = 1;
        for (Type type : Type.getArgumentTypes(oldDescriptor)) {
            mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot); slot += type.getSize();
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, bridge, callback, callbackDescriptor, false);
        // Bridge methods return Object, so a CHECKCAST to the old return type is emitted when cast
        // is given. The return opcode is then chosen from the old descriptor's return type.
        if (cast != null) mv.visitTypeInsn(Opcodes.CHECKCAST, cast);
        mv.visitInsn(Type.getReturnType(oldDescriptor).getOpcode(Opcodes.IRETURN));
        mv.visitMaxs(8, slot); mv.visitEnd();
    }
}
