/*
 * Converts stacks by asking each registered adapter in registration order, and the first non-null
 * result wins. If there are no adapters, or every adapter returns null, the result is null.
 */
package github.com.gengyoubo.mfcl.api;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registered converters between host stacks and legacy stacks. */
public final class LegacyStackAdapters {
    private static final CopyOnWriteArrayList<Adapter> ADAPTERS = new CopyOnWriteArrayList<>();

    private LegacyStackAdapters() {
    }

    public static AutoCloseable register(Adapter adapter) {
        Objects.requireNonNull(adapter, "adapter");
        // addIfAbsent compares with equals, so registering an equal adapter twice throws; closing
        // the returned handle removes that adapter.
        if (!ADAPTERS.addIfAbsent(adapter)) {
            throw new IllegalArgumentException("Adapter already registered");
        }
        return () -> ADAPTERS.remove(adapter);
    }

    public static LegacyStack toLegacy(Object hostStack) {
        // The copy-on-write list iterates over a snapshot, so a register or close during a
        // conversion does not affect the loop in progress.
        for (Adapter adapter : ADAPTERS) {
            LegacyStack result = adapter.toLegacy(hostStack);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public static Object toHost(LegacyStack stack) {
        for (Adapter adapter : ADAPTERS) {
            Object result = adapter.toHost(stack);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public interface Adapter {
        LegacyStack toLegacy(Object hostStack);
        Object toHost(LegacyStack stack);
    }
}
