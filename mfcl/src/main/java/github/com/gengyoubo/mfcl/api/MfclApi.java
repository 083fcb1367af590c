/*
 * Finds at most one RuntimeProvider through ServiceLoader on first use and sends every query to
 * it. With no provider, queries return empty results and whenReady returns a handle that does
 * nothing.
 */
package github.com.gengyoubo.mfcl.api;

import github.com.gengyoubo.mfcl.api.spi.RuntimeProvider;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Consumer;

/** Entry point for the shared legacy runtime. */
public final class MfclApi {
    public static final int API_VERSION = 6;
    private MfclApi() {
    }

    /**
     * Holder idiom: load runs once, when Provider is first touched, so the service lookup is lazy
     * and thread-safe.
     */
    private static final class Provider {
        static final Optional<RuntimeProvider> INSTANCE = load();

        private static Optional<RuntimeProvider> load() {
            // Looks up services with MfclApi's own class loader.
            Iterator<RuntimeProvider> iterator =
                    ServiceLoader.load(RuntimeProvider.class, MfclApi.class.getClassLoader()).iterator();
            if (!iterator.hasNext()) {
                return Optional.empty();
            }
            RuntimeProvider provider = iterator.next();
            // Finding two providers makes class initialization fail, so every later call to this
            // API also fails.
            if (iterator.hasNext()) {
                throw new IllegalStateException("Multiple MFCL runtime providers");
            }
            return Optional.of(provider);
        }
    }

    public static Optional<LegacyRuntime> runtime() {
        return Provider.INSTANCE.flatMap(RuntimeProvider::current);
    }

    public static Map<String, LegacyModInfo> loadedMods() {
        return Provider.INSTANCE.map(RuntimeProvider::loadedMods).orElseGet(Map::of);
    }

    public static Optional<LegacyModInfo> mod(String id) {
        // A null id throws NullPointerException rather than returning empty.
        return Optional.ofNullable(loadedMods().get(Objects.requireNonNull(id)));
    }

    public static boolean isModLoaded(String id) {
        return mod(id).isPresent();
    }

    /**
     * @param path relative path beginning with {@code assets/}
     */
    public static Optional<byte[]> legacyResource(String path) {
        Objects.requireNonNull(path);
        // "assets/a/b.png" is accepted, while "textures/a.png", "assets/../x" and "assets\\x" are
        // all rejected before the provider is asked.
        if (!path.startsWith("assets/") || path.contains("..") || path.contains("\\")) {
            throw new IllegalArgumentException("Expected a relative assets/ path: " + path);
        }
        return Provider.INSTANCE.flatMap(provider -> provider.resource(path));
    }

    public static AutoCloseable whenReady(Consumer<LegacyRuntime> listener) {
        Objects.requireNonNull(listener);
        // Without a provider the listener is never called, and the returned closeable does
        // nothing.
        return Provider.INSTANCE
                .map(provider -> provider.whenReady(listener))
                .orElseGet(() -> () -> { });
    }
}
