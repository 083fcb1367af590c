/*
 * Keeps one process-wide list of legacy item providers in registration order, keyed by provider
 * class name and guarded by the class monitor.
 */
package github.com.gengyoubo.mfcl.api;

import github.com.gengyoubo.mfcl.api.spi.LegacyItemProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** Registered providers for legacy items, one per provider class. */
public final class LegacyItemProviders {
    private static final LinkedHashMap<String, LegacyItemProvider> PROVIDERS = new LinkedHashMap<>();
    private LegacyItemProviders() {
    }

    public static synchronized void register(LegacyItemProvider provider) {
        Objects.requireNonNull(provider, "provider");
        // Only the first instance of each provider class is kept; later instances of that class
        // are dropped without error.
        PROVIDERS.putIfAbsent(provider.getClass().getName(), provider);
    }

    public static synchronized List<LegacyItemProvider> providers() {
        // The immutable copy lets callers iterate without holding the lock.
        return List.copyOf(PROVIDERS.values());
    }
}
