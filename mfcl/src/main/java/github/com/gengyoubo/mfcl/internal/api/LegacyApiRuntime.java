package github.com.gengyoubo.mfcl.internal.api;

import github.com.gengyoubo.mfcl.api.LegacyAccessException;
import github.com.gengyoubo.mfcl.api.LegacyClientScreens;
import github.com.gengyoubo.mfcl.api.LegacyEntityHosts;
import github.com.gengyoubo.mfcl.api.LegacyEquipment;
import github.com.gengyoubo.mfcl.api.LegacyEvents;
import github.com.gengyoubo.mfcl.api.LegacyHostRepresentations;
import github.com.gengyoubo.mfcl.api.LegacyLanguages;
import github.com.gengyoubo.mfcl.api.LegacyMappings;
import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.LegacyRuntime;
import github.com.gengyoubo.mfcl.api.LegacyScenes;
import github.com.gengyoubo.mfcl.api.LegacyStack;
import github.com.gengyoubo.mfcl.api.LegacyValues;
import github.com.gengyoubo.mfcl.api.mla.LegacyType;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

/** Runtime-owned old-domain boundary. A reference is never the raw object. */
public final class LegacyApiRuntime implements LegacyRuntime, AutoCloseable {
    /**
     * Every unit of runtime work goes through this; call and close run their bodies inside it, so
     * the open check and the mapping cleanup happen in whatever context it sets up.
     */
    @FunctionalInterface
    public interface Scope { <T> T call(Callable<T> work) throws Exception; }
    /**
     * Adapter for registry and stack data: keys and find back registryKeys and find, stack turns a
     * LegacyStack into a native stack, and snapshot goes the other way. The runtime wraps what
     * find and stack return as references.
     */
    public interface Values {
        Set<String> keys(LegacyRuntime.Registry registry) throws Exception;
        Object find(LegacyRuntime.Registry registry, String key) throws Exception;
        Object stack(LegacyStack stack) throws Exception;
        LegacyStack snapshot(Object nativeStack) throws Exception;
    }
    /**
     * Binding condition for a borrowed object. The thread test runs first, so a use from another
     * thread is reported as such even when the binding has also ended.
     */
    record Guard(Thread thread, java.util.function.BooleanSupplier alive) {
        void check() {
            if (thread != Thread.currentThread())
                throw new IllegalStateException("Borrowed legacy object used on a different thread");
            if (!alive.getAsBoolean())
                throw new IllegalStateException("Borrowed legacy object is no longer bound");
        }
    }
    /**
     * Opaque handle around a legacy object. The value is only reachable through raw of the owning
     * runtime, and only after every guard passes. Guards are copied, so later changes to the
     * caller's list cannot alter them.
     */
    private final class Reference implements LegacyObject {
        final Object value;
        final java.util.List<Guard> guards;
        Reference(Object value, java.util.List<Guard> guards) {
            this.value = value;
            this.guards = java.util.List.copyOf(guards);
        }
        /**
         * raw compares this against itself to reject references made by another runtime instance.
         */
        LegacyApiRuntime owner() { return LegacyApiRuntime.this; }
        @Override public String typeName() { return value.getClass().getName(); }
        @Override public String toString() { return "LegacyObject[" + typeName() + "]"; }
    }

    /**
     * run receives the host player, or null when used for the client player, together with the
     * caller's operation.
     */
    public interface PlayerAccess { <T> T run(Object hostPlayer, Function<LegacyObject, T> operation); }
    public interface HostBlocks { Object state(String legacyKey, int metadata); }
    private final ClassLoader loader;
    private final Scope scope;
    private final Values values;
    private final Set<String> mods;
    /**
     * Bounded to 64 entries by note, which drops the oldest first; guarded by this runtime's
     * monitor.
     */
    private final ArrayDeque<LegacyRuntime.Diagnostic> diagnostics = new ArrayDeque<>();
    private final Conversions mappings = new Conversions();
    /**
     * Volatile so that isOpen and checkOpen on any thread see the value written by close.
     */
    private volatile boolean open = true;
    private PlayerAccess playerAccess;
    private HostBlocks hostBlocks;
    private LegacyHostRepresentations hostRepresentations;
    public void installHostRepresentations(LegacyHostRepresentations representations) { hostRepresentations = java.util.Objects.requireNonNull(representations); }
    @Override public LegacyHostRepresentations hostRepresentations() { checkOpen(); return java.util.Objects.requireNonNull(hostRepresentations, "Host representations are unavailable"); }
    public void installHostBlocks(HostBlocks blocks) { hostBlocks = java.util.Objects.requireNonNull(blocks); }

    /**
     * The operation label is key and metadata joined by "@", so key "stone" with metadata 3 is
     * recorded as "stone@3". A null state gives an empty Optional. A non-null state of another
     * type fails, and call wraps that failure.
     */
    @Override public <H> java.util.Optional<H> hostBlock(String legacyKey, int metadata, Class<H> hostType) {
        java.util.Objects.requireNonNull(legacyKey);
        java.util.Objects.requireNonNull(hostType);
        return call("HOST_BLOCK", legacyKey + "@" + metadata, () -> {
            if (hostBlocks == null) throw new UnsupportedOperationException("Host block states are unavailable");
            Object state = hostBlocks.state(legacyKey, metadata);
            if (state != null && !hostType.isInstance(state))
                throw new IllegalArgumentException("Wrong host type for block state: " + hostType.getName());
            return java.util.Optional.ofNullable(hostType.cast(state));
        });
    }

    private LegacyLanguages languages;

    public void installLanguages(LegacyLanguages languages) { this.languages = java.util.Objects.requireNonNull(languages); }

    @Override public LegacyLanguages languages() {
        checkOpen();
        return java.util.Objects.requireNonNull(languages, "Legacy languages are unavailable");
    }
    /**
     * Sorted set seeded with eight names. The synchronized wrapper lets addFeatures run while
     * features copies the set under the same lock.
     */
    private final java.util.Set<String> features = java.util.Collections.synchronizedSet(new java.util.TreeSet<>(java.util.Set.of(
            "languages", "mla.arrays", "mla.collections", "mla.collections.mutable", "mla.instance",
            "mla.object-arguments", "mla.signature-search", "direct")));

    public void addFeatures(String... names) { features.addAll(java.util.List.of(names)); }

    /**
     * The explicit lock is needed because Set.copyOf iterates the set, and a synchronizedSet does
     * not guard iteration by itself.
     */
    @Override public java.util.Set<String> features() { synchronized (features) { return java.util.Set.copyOf(features); } }

    private PlayerAccess clientPlayerAccess;

    public void installClientPlayerAccess(PlayerAccess access) { clientPlayerAccess = java.util.Objects.requireNonNull(access); }

    /**
     * Passes null as the host player. The availability check sits inside call, so a missing
     * service is recorded as a diagnostic.
     */
    @Override public <T> T withClientPlayer(Function<LegacyObject, T> operation) {
        java.util.Objects.requireNonNull(operation);
        return call("CLIENT_PLAYER", "withClientPlayer", () -> {
            if (clientPlayerAccess == null) throw new UnsupportedOperationException("Client player access is unavailable");
            return clientPlayerAccess.run(null, operation);
        });
    }

    private LegacyEquipment equipment;

    public void installEquipment(LegacyEquipment value) { equipment = java.util.Objects.requireNonNull(value); }

    /**
     * These getters check openness outside call, so they throw IllegalStateException or
     * UnsupportedOperationException directly, not LegacyAccessException, and record no diagnostic.
     */
    @Override public LegacyEquipment equipment() {
        checkOpen();
        if (equipment == null) throw new UnsupportedOperationException("Equipment sources are unavailable");
        return equipment;
    }

    private LegacyScenes scenes;

    public void installScenes(LegacyScenes value) { scenes = java.util.Objects.requireNonNull(value); }

    @Override public LegacyScenes scenes() {
        checkOpen();
        if (scenes == null) throw new UnsupportedOperationException("Preview scenes are unavailable");
        return scenes;
    }

    private LegacyEvents events;

    public void installEvents(LegacyEvents value) { events = java.util.Objects.requireNonNull(value); }

    @Override public LegacyEvents events() {
        checkOpen();
        if (events == null) throw new UnsupportedOperationException("Event forwarding is unavailable");
        return events;
    }
    private final LegacyValues valueAccess = new ValueAccess();

    @Override public LegacyValues values() { checkOpen(); return valueAccess; }

    public void installPlayerAccess(PlayerAccess access) { playerAccess = java.util.Objects.requireNonNull(access); }

    @Override public <T> T withPlayer(Object hostPlayer, Function<LegacyObject, T> operation) {
        java.util.Objects.requireNonNull(hostPlayer);
        java.util.Objects.requireNonNull(operation);
        return call("PLAYER_ACTION", "withPlayer", () -> {
            if (playerAccess == null) throw new UnsupportedOperationException("Player access is unavailable");
            return playerAccess.run(hostPlayer, operation);
        });
    }

    /**
     * mods is copied into an immutable set, so later changes to the caller's set are not seen;
     * Set.copyOf throws on a null set or a null element.
     */
    public LegacyApiRuntime(ClassLoader loader, Scope scope, Values values, Set<String> mods) {
        this.loader = java.util.Objects.requireNonNull(loader);
        this.scope = java.util.Objects.requireNonNull(scope);
        this.values = java.util.Objects.requireNonNull(values);
        this.mods = Set.copyOf(mods);
    }

    ClassLoader loader() { return loader; }

    /**
     * Volatile and starts as NONE until installNames replaces it.
     */
    private volatile LegacyNames names = LegacyNames.NONE;

    /** MCP member names that accessors may use in place of SRG names. */
    public void installNames(LegacyNames value) {
        names = Objects.requireNonNull(value);
        // Only a non-empty table advertises the feature, and installing an empty table later does
        // not withdraw it.
        if (!value.isEmpty()) addFeatures("mla.mcp-names");
    }

    LegacyNames names() { return names; }

    private final DirectEngine directEngine = new DirectEngine(this);

    @Override public <T> T direct(Class<T> contract, String implementation) {
        return call("DIRECT_BIND", contract.getName(), () -> directEngine.bind(contract, implementation));
    }

    private LegacyEntityHosts entityHosts;

    public void installEntityHosts(LegacyEntityHosts value) { entityHosts = Objects.requireNonNull(value); }

    @Override public LegacyEntityHosts entityHosts() {
        checkOpen();
        if (entityHosts == null) throw new UnsupportedOperationException("Entity host registration is unavailable");
        return entityHosts;
    }

    private LegacyClientScreens clientScreens;

    public void installClientScreens(LegacyClientScreens value) { clientScreens = Objects.requireNonNull(value); }

    @Override public LegacyClientScreens clientScreens() {
        checkOpen();
        if (clientScreens == null) throw new UnsupportedOperationException("Native device views are unavailable");
        return clientScreens;
    }

    /**
     * Walks from the runtime's loader up through its parents and stops before the platform loader.
     * A type counts as owned only when its defining loader is one of those visited. Bootstrap
     * classes have a null loader and platform classes stop the walk, so neither ever matches.
     */
    boolean owns(Class<?> type) {
        for (ClassLoader domain = loader; domain != null && domain != ClassLoader.getPlatformClassLoader();
                domain = domain.getParent())
            if (type.getClassLoader() == domain) return true;
        return false;
    }

    private void checkOpen() {
        if (!open) throw new IllegalStateException("Legacy runtime is closed");
    }

    @Override public boolean isOpen() { return open; }
    @Override public String sourceVersion() { return "1.7.10"; }
    @Override public Set<String> loadedMods() { return mods; }
    @Override public <T> T accessor(Class<T> contract) { return accessor(contract, null); }

    @Override public <T> T accessor(Class<T> contract, LegacyObject receiver) {
        // Each bind uses a fresh AccessorEngine; the one-argument form passes a null receiver.
        return call("MLA_BIND", contract.getName(), () -> new AccessorEngine(this).bind(contract, receiver));
    }

    @Override public Set<String> registryKeys(LegacyRuntime.Registry registry) {
        // The keys are copied into an immutable set, which throws if the adapter returns a null
        // key.
        return call("REGISTRY", registry.name(), () -> Set.copyOf(values.keys(registry)));
    }

    @Override public Optional<LegacyObject> find(LegacyRuntime.Registry registry, String key) {
        // The label uses the registry's toString plus ":" and the key. A null from the adapter
        // becomes an empty Optional.
        return call("REGISTRY", registry + ":" + key, () -> Optional.ofNullable(reference(values.find(registry, key))));
    }

    @Override public LegacyObject stack(LegacyStack stack) {
        // A null native stack becomes a NullPointerException with the "Missing legacy stack"
        // message, which call records and wraps.
        return call("STACK_IMPORT", stack.key(), () ->
                Objects.requireNonNull(reference(values.stack(stack)), "Missing legacy stack"));
    }

    @Override public LegacyStack snapshot(LegacyObject stack) {
        // raw enforces ownership and guards before the adapter sees the object.
        return call("STACK_EXPORT", stack.typeName(), () -> values.snapshot(raw(stack)));
    }

    @Override public LegacyMappings mappings() { checkOpen(); return mappings; }

    public void installMerge(String key, java.util.function.BiFunction<Object, LegacyObject, Object> merge) {
        mappings.merge(key, java.util.Objects.requireNonNull(merge));
    }

    @Override public synchronized List<LegacyRuntime.Diagnostic> diagnostics() { return List.copyOf(diagnostics); }

    /**
     * Example: an InvocationTargetException wrapping another one, which wraps
     * IllegalStateException("x"), is recorded as "java.lang.IllegalStateException: x". The
     * 64-entry cap keeps the queue from growing without limit.
     */
    public synchronized void note(String code, String operation, Throwable failure) {
        // Public diagnostics expose the adapted API failure, not reflective plumbing around it.
        while (failure instanceof java.lang.reflect.InvocationTargetException && failure.getCause() != null)
            failure = failure.getCause();
        if (diagnostics.size() == 64) diagnostics.removeFirst();
        diagnostics.addLast(new LegacyRuntime.Diagnostic(code, operation, failure.getClass().getName()
                + ": " + failure.getMessage()));
    }

    /**
     * checkOpen runs inside the scope, so it reads the open flag in the same context that close
     * writes it. A LegacyAccessException passes through unchanged, so a nested call is neither
     * wrapped nor recorded twice. Fatal VM errors and ThreadDeath are rethrown whether thrown
     * directly or found under reflective wrappers. Every other failure, checked ones included, is
     * noted and then wrapped with its code and operation.
     */
    public <T> T call(String code, String operation, Callable<T> work) {
        try { return scope.call(() -> { checkOpen(); return work.call(); }); }
        catch (VirtualMachineError | ThreadDeath fatal) { throw fatal; }
        catch (Throwable e) {
            Throwable failure = e;
            // Preserve only the public adaptation boundary, not reflective wrappers beneath it.
            if (failure instanceof LegacyAccessException access) throw access;
            while (failure instanceof java.lang.reflect.InvocationTargetException && failure.getCause() != null)
                failure = failure.getCause();
            if (failure instanceof VirtualMachineError fatal) throw fatal;
            if (failure instanceof ThreadDeath threadDeath) throw threadDeath;
            note(code, operation, failure);
            throw new LegacyAccessException(code, operation, failure);
        }
    }

    /**
     * Wraps any non-null value, plain values included, with no guards; null maps to null.
     */
    public LegacyObject reference(Object old) {
        return old == null ? null : new Reference(old, java.util.List.of());
    }

    public Object exposed(Object old) { return exposed(old, java.util.List.of()); }

    /**
     * Strings and boxed primitives come back as they are; other objects are wrapped and inherit
     * the given guards.
     */
    private Object exposed(Object old, java.util.List<Guard> guards) {
        return old == null || plain(old) ? old : new Reference(old, guards);
    }
    /**
     * Reverses exposed. References and accessor proxies go through raw, so ownership and guards
     * are enforced; anything else passes through unchanged.
     */
    public Object unexposed(Object value) { LegacyObject reference = referenceOf(value); return reference == null ? value : raw(reference); }

    /**
     * The guard captures the calling thread at borrow time, so only that thread may use the
     * reference, and only while alive returns true.
     */
    public LegacyObject borrowed(Object old, java.util.function.BooleanSupplier alive) {
        return old == null ? null : new Reference(old, java.util.List.of(
                new Guard(Thread.currentThread(), alive)));
    }

    /**
     * checkOpen comes first, so after close even a valid reference is rejected. A foreign or
     * unknown LegacyObject, or null, fails with IllegalArgumentException.
     */
    public Object raw(LegacyObject object) {
        checkOpen();
        if (object instanceof Reference ref && ref.owner() == this) {
            ref.guards.forEach(Guard::check);
            return ref.value;
        }
        throw new IllegalArgumentException("Reference belongs to a different runtime or was not created by MFCL");
    }

    /**
     * raw validates each reference before its guards are inherited, so an expired input fails
     * here. Recursion covers Object[] only; primitive arrays and other objects add nothing.
     * Example: an array holding refA and a nested array holding refB collects the guards of both.
     */
    void collectGuards(Object object, java.util.List<Guard> guards) {
        LegacyObject reference = referenceOf(object);
        if (reference != null) { raw(reference); guards.addAll(((Reference) reference).guards); }
        else if (object instanceof Object[] array)
            for (Object element : array) collectGuards(element, guards);
    }

    /**
     * Accepts either a LegacyObject itself or a dynamic proxy whose handler is an
     * AccessorEngine.Handler, returning that handler's reference; anything else gives null.
     */
    private LegacyObject referenceOf(Object value) {
        if (value instanceof LegacyObject reference) return reference;
        if (value != null && java.lang.reflect.Proxy.isProxyClass(value.getClass())) {
            var handler = java.lang.reflect.Proxy.getInvocationHandler(value);
            if (handler instanceof AccessorEngine.Handler accessor) return accessor.reference();
        }
        return null;
    }

    /**
     * Converts an API value into what a legacy member expects. Null is allowed only for
     * non-primitive targets. References are unwrapped and type-checked. Arrays are rebuilt element
     * by element, with the component taken from the expected array type, else the source's
     * primitive component, else Object. Example: int[]{1, 2} with expected Object builds a new
     * int[2] and sets each boxed element back; String[] with expected Object builds an Object[].
     */
    Object argument(Object value, Class<?> expected) {
        if (value == null) {
            if (expected.isPrimitive()) throw new IllegalArgumentException("Null primitive argument");
            return null;
        }
        LegacyObject reference = referenceOf(value);
        if (reference != null) {
            Object old = raw(reference);
            if (!expected.isInstance(old)) throw new IllegalArgumentException("Wrong legacy argument type: " + expected.getName());
            return old;
        }
        if (value.getClass().isArray()) {
            Class<?> source = value.getClass().getComponentType();
            Class<?> component = expected.isArray() ? expected.getComponentType()
                    : source.isPrimitive() ? source : Object.class;
            int size = java.lang.reflect.Array.getLength(value);
            Object copy = java.lang.reflect.Array.newInstance(component, size);
            // The copy's type is checked before filling, so an array passed where a non-array,
            // non-Object type is expected fails before any element is converted.
            if (!expected.isInstance(copy)) throw new IllegalArgumentException("Wrong legacy argument type: " + expected.getName());
            for (int i = 0; i < size; i++)
                java.lang.reflect.Array.set(copy, i, argument(java.lang.reflect.Array.get(value, i), component));
            return copy;
        }
        // A primitive target accepts the boxed value without checking here that its box matches.
        if (expected.isPrimitive()) return value;
        // Plain values cross unwrapped only when they already fit the target; any other host
        // object is rejected.
        if (plain(value) && expected.isInstance(value)) return value;
        throw new IllegalArgumentException("Legacy reference required: " + expected.getName());
    }

    /**
     * Strings and boxed primitives are the only values that cross the boundary unwrapped.
     */
    static boolean plain(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character;
    }

    Object result(Object value, Class<?> apiType, java.util.List<Guard> guards) {
        if (value == null || apiType == void.class) return null;
        LegacyObject known = referenceOf(value);
        if (known != null) {
            if (apiType == LegacyObject.class) return known;
            if (apiType.isInterface() && apiType.isAnnotationPresent(LegacyType.class))
                return apiType.isInstance(value) ? value : wrap(apiType, known);
            return value;
        }
        if (apiType == LegacyObject.class) return new Reference(value, guards);
        if (apiType == Object.class) return exposed(value, guards);
        if (apiType.isArray()) {
            int size = java.lang.reflect.Array.getLength(value);
            Object copy = java.lang.reflect.Array.newInstance(apiType.getComponentType(), size);
            for (int i = 0; i < size; i++)
                java.lang.reflect.Array.set(copy, i, result(java.lang.reflect.Array.get(value, i), apiType.getComponentType(), guards));
            return copy;
        }
        if (apiType.isInterface() && apiType.isAnnotationPresent(LegacyType.class))
            return wrap(apiType, new Reference(value, guards));
        return value;
    }

    /**
     * Uses a fresh AccessorEngine per wrap. Runtime failures pass through unchanged, while checked
     * ones become IllegalStateException naming the target type.
     */
    private <T> T wrap(Class<T> apiType, LegacyObject reference) {
        try { return new AccessorEngine(this).bind(apiType, reference); }
        catch (RuntimeException failure) { throw failure; }
        catch (Exception failure) { throw new IllegalStateException("Cannot wrap legacy value as " + apiType.getName(), failure); }
    }

    /**
     * Both the flag and the clearing run inside the scope. The clearing holds the Conversions
     * monitor, the same lock its synchronized methods use. If the scope throws, the failure
     * becomes IllegalStateException and the runtime is not removed from ApiRuntimeProvider.
     */
    @Override public void close() {
        try {
            scope.call(() -> {
                open = false;
                synchronized (mappings) { mappings.entries.clear(); mappings.merges.clear(); }
                return null;
            });
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot close developer API", failure);
        }
        ApiRuntimeProvider.remove(this);
    }

    /**
     * Each operation runs through call. Elements coming out are exposed with the guards of their
     * source container, so plain values come back unwrapped and objects come back as references
     * that fail once the container's borrow ends.
     */
    private final class ValueAccess implements LegacyValues {
        private Object array(LegacyObject array) {
            Object value = raw(Objects.requireNonNull(array));
            if (!value.getClass().isArray()) throw new IllegalArgumentException("Not an old array: "
                    + value.getClass().getName());
            return value;
        }
        /**
         * Collecting the guards also runs raw on the source, so a foreign or expired container
         * fails here.
         */
        private java.util.List<Guard> guards(LegacyObject source) {
            ArrayList<Guard> guards = new ArrayList<>();
            collectGuards(source, guards);
            return guards;
        }

        @Override public int length(LegacyObject array) {
            return call("MLA_ARRAY", "length", () -> Array.getLength(array(array)));
        }
        @Override public Object get(LegacyObject array, int index) {
            // Array.get boxes primitives, so an element of an int[] comes back as an Integer. An
            // out-of-range index throws ArrayIndexOutOfBoundsException, which call records under a
            // label such as "get[5]".
            return call("MLA_ARRAY", "get[" + index + "]", () -> exposed(Array.get(array(array), index), guards(array)));
        }
        @Override public void set(LegacyObject array, int index, Object value) {
            call("MLA_ARRAY", "set[" + index + "]", () -> {
                Object target = array(array);
                // The value is converted against the array's own component type: a reference
                // stored into an Object[] is unwrapped, and null stored into an int[] fails as a
                // null primitive.
                Array.set(target, index, element(value, target.getClass().getComponentType()));
                return null;
            });
        }
        private Object element(Object value, Class<?> type) { return argument(value, type); }

        /**
         * The eight primitive names map to primitive classes. Any other name is loaded through the
         * runtime's loader without initialising it, and an unknown name's ClassNotFoundException
         * is recorded and wrapped. Example: "int" with length 3 yields a reference to a new
         * int[3], made with no guards.
         */
        @Override public LegacyObject newArray(String componentType, int length) {
            Objects.requireNonNull(componentType);
            return call("MLA_ARRAY", "new " + componentType + "[" + length + "]", () -> {
                // A negative length is rejected before any class lookup.
                if (length < 0) throw new NegativeArraySizeException(String.valueOf(length));
                Class<?> component = switch (componentType) {
                    case "boolean" -> boolean.class; case "byte" -> byte.class; case "char" -> char.class;
                    case "short" -> short.class; case "int" -> int.class; case "long" -> long.class;
                    case "float" -> float.class; case "double" -> double.class;
                    default -> Class.forName(componentType, false, loader);
                };
                return reference(Array.newInstance(component, length));
            });
        }

        /**
         * The unchecked cast lets writes go straight into the legacy collection; oldMap below does
         * the same for maps.
         */
        private Collection<Object> collection(LegacyObject source) {
            Object value = raw(Objects.requireNonNull(source));
            if (!(value instanceof Collection<?> collection))
                throw new IllegalArgumentException("Not an old Collection: " + value.getClass().getName());
            @SuppressWarnings("unchecked") Collection<Object> result = (Collection<Object>) collection;
            return result;
        }
        private Map<Object, Object> oldMap(LegacyObject source) {
            Object value = raw(Objects.requireNonNull(source));
            if (!(value instanceof Map<?, ?> map))
                throw new IllegalArgumentException("Not an old Map: " + value.getClass().getName());
            @SuppressWarnings("unchecked") Map<Object, Object> result = (Map<Object, Object>) map;
            return result;
        }

        /**
         * Arrays, Collections and Maps are all accepted here, unlike the type-specific helpers.
         */
        @Override public int size(LegacyObject source) {
            return call("MLA_COLLECTION", "size", () -> {
                Object value = raw(Objects.requireNonNull(source));
                if (value.getClass().isArray()) return Array.getLength(value);
                if (value instanceof Collection<?> collection) return collection.size();
                if (value instanceof Map<?, ?> map) return map.size();
                throw new IllegalArgumentException("Not an old array, Collection or Map: " + value.getClass().getName());
            });
        }
        /**
         * Each element is converted against Object, so references are unwrapped, plain values
         * pass, and other host objects are rejected. The new list is wrapped with no guards.
         */
        @Override public LegacyObject newList(Iterable<?> elements) {
            Objects.requireNonNull(elements);
            return call("MLA_COLLECTION", "newList", () -> {
                ArrayList<Object> list = new ArrayList<>();
                for (Object element : elements) list.add(element(element, Object.class));
                return reference(list);
            });
        }
        /**
         * LinkedHashMap keeps the caller's iteration order; if two entries convert to equal keys,
         * the later value wins.
         */
        @Override public LegacyObject newMap(Map<?, ?> entries) {
            Objects.requireNonNull(entries);
            return call("MLA_COLLECTION", "newMap", () -> {
                LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : entries.entrySet())
                    map.put(element(entry.getKey(), Object.class), element(entry.getValue(), Object.class));
                return reference(map);
            });
        }
        @Override public boolean add(LegacyObject collection, Object value) {
            return call("MLA_COLLECTION", "add", () -> collection(collection).add(element(value, Object.class)));
        }
        @Override public boolean remove(LegacyObject collection, Object value) {
            return call("MLA_COLLECTION", "remove", () -> collection(collection).remove(element(value, Object.class)));
        }
        /**
         * Each element is exposed before the filter sees it, and removal goes through the
         * iterator, so the collection must support Iterator.remove. Example: list [1, "a", obj]
         * with a filter matching strings removes "a" and returns 1.
         */
        @Override public int removeIf(LegacyObject collection,
                java.util.function.Predicate<Object> filter) {
            Objects.requireNonNull(filter);
            return call("MLA_COLLECTION", "removeIf", () -> {
                Collection<Object> target = collection(collection);
                java.util.List<Guard> guards = guards(collection);
                int removed = 0;
                java.util.Iterator<Object> iterator = target.iterator();
                while (iterator.hasNext())
                    if (filter.test(exposed(iterator.next(), guards))) { iterator.remove(); removed++; }
                return removed;
            });
        }
        /**
         * Returns the previous value, exposed, or null when the key was absent.
         */
        @Override public Object put(LegacyObject map, Object key, Object value) {
            return call("MLA_COLLECTION", "put", () -> exposed(oldMap(map).put(
                    element(key, Object.class), element(value, Object.class)), guards(map)));
        }
        @Override public Object removeKey(LegacyObject map, Object key) {
            return call("MLA_COLLECTION", "removeKey", () -> exposed(oldMap(map).remove(
                    element(key, Object.class)), guards(map)));
        }
        /**
         * Like removeIf, but the filter sees the exposed key and value of each entry and removal
         * goes through the entry-set iterator.
         */
        @Override public int removeEntries(LegacyObject map,
                java.util.function.BiPredicate<Object, Object> filter) {
            Objects.requireNonNull(filter);
            return call("MLA_COLLECTION", "removeEntries", () -> {
                Map<Object, Object> target = oldMap(map);
                java.util.List<Guard> guards = guards(map);
                int removed = 0;
                java.util.Iterator<Map.Entry<Object, Object>> iterator = target.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Object, Object> entry = iterator.next();
                    if (filter.test(exposed(entry.getKey(), guards),
                            exposed(entry.getValue(), guards))) { iterator.remove(); removed++; }
                }
                return removed;
            });
        }
        /**
         * Arrays are not accepted here, since they cannot be emptied.
         */
        @Override public void clear(LegacyObject source) {
            call("MLA_COLLECTION", "clear", () -> {
                Object value = raw(Objects.requireNonNull(source));
                if (value instanceof Collection<?> collection) collection.clear();
                else if (value instanceof Map<?, ?> map) map.clear();
                else throw new IllegalArgumentException("Not an old Collection or Map: " + value.getClass().getName());
                return null;
            });
        }
        /**
         * Compares the raw objects by identity, so an accessor proxy and the reference it wraps
         * compare as the same. Plain values or null on either side are rejected.
         */
        @Override public boolean same(Object left, Object right) {
            return call("MLA_INSTANCE", "same", () -> {
                LegacyObject leftReference = referenceOf(left), rightReference = referenceOf(right);
                if (leftReference == null || rightReference == null)
                    throw new IllegalArgumentException("Expected legacy references or accessor proxies");
                return raw(leftReference) == raw(rightReference);
            });
        }

        /**
         * Returns an unmodifiable snapshot, so later changes to the legacy array or Iterable do
         * not show in it.
         */
        @Override public java.util.List<Object> list(LegacyObject source) {
            return call("MLA_COLLECTION", "list", () -> {
                Object value = raw(Objects.requireNonNull(source));
                java.util.List<Guard> guards = guards(source);
                ArrayList<Object> result = new ArrayList<>();
                if (value.getClass().isArray()) {
                    int n = Array.getLength(value);
                    for (int i = 0; i < n; i++) result.add(exposed(Array.get(value, i), guards));
                } else if (value instanceof Iterable<?> iterable) {
                    for (Object entry : iterable) result.add(exposed(entry, guards));
                } else {
                    throw new IllegalArgumentException("Not an old Iterable or array: " + value.getClass().getName());
                }
                return java.util.Collections.unmodifiableList(result);
            });
        }

        /**
         * Returns an unmodifiable snapshot in the source map's iteration order; only Maps are
         * accepted.
         */
        @Override public Map<Object, Object> map(LegacyObject source) {
            return call("MLA_COLLECTION", "map", () -> {
                Object value = raw(Objects.requireNonNull(source));
                java.util.List<Guard> guards = guards(source);
                if (value instanceof Map<?, ?> map) {
                    LinkedHashMap<Object, Object> result = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : map.entrySet())
                        result.put(exposed(entry.getKey(), guards), exposed(entry.getValue(), guards));
                    return Collections.unmodifiableMap(result);
                }
                throw new IllegalArgumentException("Not an old Map: " + value.getClass().getName());
            });
        }

        /**
         * The type is loaded through the runtime's loader without initialisation, and a name that
         * cannot be found yields false instead of an error.
         */
        @Override public boolean isInstance(LegacyObject value, String legacyType) {
            Objects.requireNonNull(legacyType);
            return call("MLA_INSTANCE", legacyType, () -> {
                Object old = raw(Objects.requireNonNull(value));
                try {
                    return Class.forName(legacyType, false, loader).isInstance(old);
                } catch (ClassNotFoundException absent) {
                    return false;
                }
            });
        }

        @Override public boolean isInstance(LegacyObject value, Class<?> contract) {
            String target = LegacyContracts.target(contract);
            if (target == null) throw new IllegalArgumentException("Expected a @LegacyType contract: " + contract.getName());
            return isInstance(value, target);
        }

        /**
         * Binds an accessor only after the instance test succeeds; each step runs its own call.
         */
        @Override public <T> Optional<T> as(LegacyObject value, Class<T> contract) {
            return isInstance(value, contract) ? Optional.of(accessor(contract, value)) : Optional.empty();
        }
    }

    /**
     * Registry of namespaced host-to-legacy mappings. entries and merges are guarded by this
     * instance's monitor, and close clears both.
     */
    private final class Conversions implements LegacyMappings {
        private record Entry<H>(Class<H> type, Function<H, LegacyObject> toLegacy,
                Function<LegacyObject, H> toHost) {
            /**
             * The cast means a host value of the wrong type fails with ClassCastException inside
             * toLegacy.
             */
            LegacyObject from(Object host) { return toLegacy.apply(type.cast(host)); }
            Object to(LegacyObject old) { return toHost.apply(old); }
        }
        private final Map<String, Entry<?>> entries = new LinkedHashMap<>();
        /**
         * An unknown key throws NullPointerException carrying "Unsupported mapping: " and the key.
         */
        private synchronized Entry<?> entry(String key) {
            checkOpen();
            return Objects.requireNonNull(entries.get(key), "Unsupported mapping: " + key);
        }
        @Override public synchronized Set<String> supported() { checkOpen(); return Set.copyOf(entries.keySet()); }
        /**
         * The raw check verifies that the converter returned a reference of this runtime whose
         * guards still pass; a null result gives an empty Optional.
         */
        @Override public Optional<LegacyObject> toLegacy(String mapping, Object hostValue) {
            return call("MAPPING_IMPORT", mapping, () -> {
                LegacyObject old = entry(mapping).from(Objects.requireNonNull(hostValue));
                if (old != null) raw(old);
                return Optional.ofNullable(old);
            });
        }
        /**
         * raw runs first, so a null, foreign or expired reference is rejected before conversion.
         * The requested type must be a supertype of the registered one: a mapping registered for
         * ArrayList can be read as List, but not the reverse.
         */
        @Override public <H> Optional<H> toHost(String mapping, LegacyObject old, Class<H> hostType) {
            return call("MAPPING_EXPORT", mapping, () -> {
                raw(old);
                Entry<?> e = entry(mapping);
                if (!hostType.isAssignableFrom(e.type)) throw new IllegalArgumentException("Wrong host type for " + mapping);
                return Optional.ofNullable(hostType.cast(e.to(old)));
            });
        }
        private final Map<String, java.util.function.BiFunction<Object, LegacyObject, Object>> merges = new HashMap<>();
        /**
         * A later install for the same key replaces the earlier one. Merges are stored apart from
         * entries, so a merge may be installed before its mapping exists.
         */
        synchronized void merge(String key, java.util.function.BiFunction<Object, LegacyObject, Object> merge) {
            merges.put(key, merge);
        }
        /**
         * Needs both a registered entry and a merge function. existing must be an instance of the
         * registered type, and the merge result is cast back to it. Unlike toHost, a null old is
         * allowed and passed to the merge unchecked.
         */
        @Override public <H> H applyTo(String mapping, H existing, LegacyObject old) {
            Objects.requireNonNull(existing);
            return call("MAPPING_EXPORT", mapping, () -> {
                if (old != null) raw(old);
                Entry<?> entry = entry(mapping);
                java.util.function.BiFunction<Object, LegacyObject, Object> merge;
                synchronized (this) { merge = merges.get(mapping); }
                if (merge == null)
                    throw new UnsupportedOperationException("Mapping cannot merge into host values: " + mapping);
                if (!entry.type.isInstance(existing)) throw new IllegalArgumentException("Wrong host type for " + mapping);
                @SuppressWarnings("unchecked")
                H result = (H) entry.type.cast(merge.apply(existing, old));
                return result;
            });
        }
        /**
         * Not run through call, so failures here are thrown directly and not recorded. Example
         * keys: "mod:item.stack" is accepted, while "Mod:item" fails for the uppercase letter. The
         * first registration of a key wins.
         */
        @Override public synchronized <H> AutoCloseable register(String key, Class<H> hostType,
                Function<H, LegacyObject> toLegacy, Function<LegacyObject, H> toHost) {
            checkOpen();
            if (!key.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                throw new IllegalArgumentException("Expected namespaced mapping key");
            Entry<H> entry = new Entry<>(Objects.requireNonNull(hostType), Objects.requireNonNull(toLegacy),
                    Objects.requireNonNull(toHost));
            if (entries.putIfAbsent(key, entry) != null)
                throw new IllegalArgumentException("Mapping already registered: " + key);
            // The handle removes the key only while it still maps to this exact entry, so closing
            // a stale handle never removes a different entry later registered under the same key.
            return () -> { synchronized (this) { entries.remove(key, entry); } };
        }
    }
}
