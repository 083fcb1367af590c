package github.com.gengyoubo.mfcl.api;

import github.com.gengyoubo.mfcl.api.spi.RuntimeProvider;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Consumer;

/** Entry point to the MFCL Java API. */
public final class MfclApi {
    /** Version of this API. */
    public static final int API_VERSION = 2;

    private MfclApi() {}

    /**
     * This holder class defers the ServiceLoader lookup until the first API call. The JVM's class
     * initialization makes that lookup happen once, and thread-safely.
     */
    private static final class Provider {
        static final Optional<RuntimeProvider> INSTANCE = load();

        private static Optional<RuntimeProvider> load() {
            Iterator<RuntimeProvider> providers =
                    ServiceLoader.load(RuntimeProvider.class, MfclApi.class.getClassLoader()).iterator();
            // With no provider, runtime() and legacyResource() return empty, loadedMods() returns
            // an empty map, and whenReady() returns a no-op.
            if (!providers.hasNext()) return Optional.empty();
            RuntimeProvider provider = providers.next();
            // More than one provider fails holder initialization. The first API call then throws,
            // and later calls fail with NoClassDefFoundError.
            if (providers.hasNext()) throw new IllegalStateException("Multiple MFCL runtime providers");
            return Optional.of(provider);
        }
    }

    /**
     * Returns the currently published runtime, if any.
     */
    public static Optional<LegacyRuntime> runtime() {
        return Provider.INSTANCE.flatMap(RuntimeProvider::current);
    }

    /** Returns metadata for loaded legacy mods. */
    public static Map<String, LegacyModInfo> loadedMods() {
        // orElseGet supplies an immutable empty map when no provider is present.
        return Provider.INSTANCE.map(RuntimeProvider::loadedMods).orElseGet(Map::of);
    }

    public static Optional<LegacyModInfo> mod(String modId) {
        // A null modId throws NullPointerException instead of reporting the mod as absent.
        return Optional.ofNullable(loadedMods().get(Objects.requireNonNull(modId)));
    }

    public static boolean isModLoaded(String modId) {
        return mod(modId).isPresent();
    }

    /**
     * Loads one asset from the legacy session.
     *
     * <p>Only relative {@code assets/} paths are accepted.
     */
    public static Optional<byte[]> legacyResource(String path) {
        Objects.requireNonNull(path);
        // Examples: "assets/a/../b" and "textures/x.png" are rejected, as is any path containing a
        // backslash.
        if (!path.startsWith("assets/") || path.contains("..") || path.contains("\\")) {
            throw new IllegalArgumentException("Expected a relative assets/ path: " + path);
        }
        return Provider.INSTANCE.flatMap(provider -> provider.resource(path));
    }

    /** Registers a listener for published runtimes; closing the result removes it. */
    public static AutoCloseable whenReady(Consumer<LegacyRuntime> listener) {
        Objects.requireNonNull(listener);
        return Provider.INSTANCE
                .map(provider -> provider.whenReady(listener))
                .orElseGet(() -> () -> {});
    }
}
