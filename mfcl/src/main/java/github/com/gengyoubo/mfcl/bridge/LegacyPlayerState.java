/*
 * Keeps a registry of hooks keyed by id that take part in each player's initialize, save, load and
 * synchronize steps and in entering a world. Dispatch walks a copy of the registered hooks in
 * registration order, so registering or unregistering during a call does not change the current
 * pass. enter opens the packet world scope first and then each hook's scope. Closing runs in
 * reverse order.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public final class LegacyPlayerState {
    /**
     * id is the unique registration key; every other method defaults to doing nothing.
     */
    public interface Hooks {
        String id();
        default AutoCloseable enter(Object world) throws Exception { return () -> {}; }
        default void initialize(Object player) throws Exception {}
        default void save(Object player, Object originalNbt) throws Exception {}
        default void load(Object player, Object originalNbt) throws Exception {}
        default void synchronize(Object player) throws Exception {}
    }

    /** On server worlds, temporarily points a field at a per-world object and restores it on close. */
    public static final class ServerScoped {
        public interface Source { Object get() throws Exception; }
        /**
         * The map is weak in its world keys, and the factory runs at most once per world that is
         * still reachable, on its first enter.
         */
        private final Map<Object, Object> perWorld = new WeakHashMap<>();
        private final Source owner, factory; private final Field field;
        public ServerScoped(Source owner, Field field, Source factory) {
            this.owner = owner; this.field = field; this.factory = factory;
        }
        public synchronized AutoCloseable enter(Object world) throws Exception {
            Class<?> worldType = world.getClass().getClassLoader().loadClass("net.minecraft.world.World");
            // Worlds whose field_72995_K is true get a no-op scope, and the field is left
            // untouched.
            if (worldType.getField("field_72995_K").getBoolean(world)) return () -> {};
            Object target = owner.get(), previous = field.get(target);
            Object scoped = perWorld.get(world);
            if (scoped == null) perWorld.put(world, scoped = factory.get());
            field.set(target, scoped);
            // Close restores the value seen at entry, so nested scopes on the same field must
            // close in reverse order.
            return () -> field.set(target, previous);
        }
    }

    private final Map<String, Hooks> hooks = new LinkedHashMap<>();
    public synchronized AutoCloseable register(Hooks hook) {
        // A duplicate id throws and keeps the first hook registered.
        if (hooks.putIfAbsent(hook.id(), hook) != null) throw new IllegalArgumentException("Player state hook already registered: " + hook.id());
        // remove(id, hook) deletes the entry only while it still maps to this same hook, so an
        // earlier handle cannot remove a later registration with the same id.
        return () -> { synchronized (this) { hooks.remove(hook.id(), hook); } };
    }
    private synchronized List<Hooks> snapshot() { return List.copyOf(hooks.values()); }

    public AutoCloseable enter(Object world) throws Exception {
        ArrayList<AutoCloseable> scopes = new ArrayList<>(); scopes.add(LegacyPackets.world(world));
        try { for (Hooks hook : snapshot()) scopes.add(Objects.requireNonNull(hook.enter(world))); }
        catch (Exception | Error failure) { close(scopes, failure); throw failure; }
        return () -> close(scopes, null);
    }
    /**
     * Tries every scope even if earlier ones throw, and keeps the first error as the primary one.
     */
    private static void close(List<AutoCloseable> scopes, Throwable prior) throws Exception {
        Throwable failure = prior;
        for (int index = scopes.size() - 1; index >= 0; index--) {
            try { scopes.get(index).close(); }
            catch (Exception | Error error) {
                if (failure == null) failure = error; else if (error != failure) failure.addSuppressed(error);
            }
        }
        // When a prior failure was passed in, the caller rethrows it, so nothing is thrown here.
        if (prior == null) {
            if (failure instanceof Exception exception) throw exception;
            if (failure instanceof Error error) throw error;
        }
    }
    /**
     * A hook that throws stops the hooks after it from running for this call.
     */
    public void initialize(Object player) throws Exception { for (Hooks hook : snapshot()) hook.initialize(player); }
    public void save(Object player, Object nbt) throws Exception { for (Hooks hook : snapshot()) hook.save(player, nbt); }
    public void load(Object player, Object nbt) throws Exception { for (Hooks hook : snapshot()) hook.load(player, nbt); }
    public void synchronize(Object player) throws Exception { for (Hooks hook : snapshot()) hook.synchronize(player); }
}
