/*
 * Holds the process-wide published legacy runtime and serves it to the developer API. The static
 * fields are shared by all instances and, apart from resources, are read and written under the
 * class monitor. publish sets the active runtime and flushes listeners queued by whenReady, and
 * remove clears it along with the mod map. A published runtime that has closed is treated as
 * absent by active, current and whenReady.
 */
package github.com.gengyoubo.mfcl.internal.api;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyModInfo;
import github.com.gengyoubo.mfcl.api.LegacyRuntime;
import github.com.gengyoubo.mfcl.api.spi.RuntimeProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public final class ApiRuntimeProvider implements RuntimeProvider {
    private static LegacyApiRuntime active;
    /**
     * Holds the map copied by installMods, which is reset to empty when the active runtime is
     * removed.
     */
    private static Map<String, LegacyModInfo> mods = Map.of();
    private static final List<Consumer<LegacyRuntime>> pending = new ArrayList<>();
    /**
     * Volatile rather than locked, since it is only replaced and read whole.
     */
    private static volatile ClassLoader resources;

    public static synchronized void installMods(Map<String, LegacyModInfo> loaded) {
        mods = Map.copyOf(loaded);
    }

    /** Installs the class loader used to read original resources. */
    public static void installResources(ClassLoader loader) {
        resources = loader;
    }

    @Override
    public Optional<byte[]> resource(String path) {
        // Reads the field once into a local so a concurrent installResources cannot change it
        // mid-call; no loader or a missing resource gives empty, and a read error becomes
        // UncheckedIOException.
        ClassLoader loader = resources;
        if (loader == null) {
            return Optional.empty();
        }
        try (InputStream input = loader.getResourceAsStream(path)) {
            return input == null ? Optional.empty() : Optional.of(input.readAllBytes());
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot read original resource " + path, failure);
        }
    }

    @Override
    public Map<String, LegacyModInfo> loadedMods() {
        synchronized (ApiRuntimeProvider.class) {
            // Returns the mod map when no runtime is published or the published one is open, and
            // an empty map only when a published runtime has closed.
            return active != null && !active.isOpen() ? Map.of() : mods;
        }
    }

    static synchronized LegacyApiRuntime active() {
        return active != null && active.isOpen() ? active : null;
    }

    @Override
    public Optional<LegacyRuntime> current() {
        synchronized (ApiRuntimeProvider.class) {
            return active != null && active.isOpen() ? Optional.of(active) : Optional.empty();
        }
    }

    @Override
    public AutoCloseable whenReady(Consumer<LegacyRuntime> listener) {
        LegacyApiRuntime ready;
        // If no open runtime exists, the listener waits in pending and the returned handle removes
        // it; otherwise the listener is called right away outside the lock and the handle does
        // nothing.
        synchronized (ApiRuntimeProvider.class) {
            ready = active;
            if (ready == null || !ready.isOpen()) {
                pending.add(listener);
                return () -> {
                    synchronized (ApiRuntimeProvider.class) {
                        pending.remove(listener);
                    }
                };
            }
        }
        deliver(ready, listener);
        return () -> {
        };
    }

    /** Publishes the runtime and delivers it to pending ready listeners. */
    public static void publish(LegacyApiRuntime runtime) {
        List<Consumer<LegacyRuntime>> listeners;
        synchronized (ApiRuntimeProvider.class) {
            // Rejects a closed runtime, ignores republishing the same one, and refuses a second
            // runtime while another is open; a closed predecessor is simply replaced.
            if (!runtime.isOpen()) {
                throw new IllegalStateException("Cannot publish closed runtime");
            }
            if (active == runtime) {
                return;
            }
            if (active != null && active.isOpen()) {
                throw new IllegalStateException("A developer runtime is already published");
            }
            active = runtime;
            // Pending listeners are copied and cleared under the lock but called after it is
            // released, so listener code runs without holding the class monitor.
            listeners = List.copyOf(pending);
            pending.clear();
        }
        listeners.forEach(listener -> deliver(runtime, listener));
    }

    static synchronized void remove(LegacyApiRuntime runtime) {
        // Only the runtime currently published can clear it; removing any other runtime does
        // nothing.
        if (active == runtime) {
            active = null;
            mods = Map.of();
        }
    }

    private static void deliver(LegacyApiRuntime runtime, Consumer<LegacyRuntime> listener) {
        try {
            listener.accept(runtime);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable failure) {
            runtime.note("READY_CALLBACK", listener.getClass().getName(), failure);
            LogUtils.getLogger().error("MFCL developer API ready callback failed", failure);
        }
    }
}
