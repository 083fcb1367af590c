package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

/**
 * Extension point for legacy mods that need custom handling.
 * Adapters can prepare the original loader before boot and initialize themselves
 * through {@link LegacyServices} afterwards.
 */
public interface LegacyModAdapter {
    String id();

    /**
     * Receives the mod ids found among candidates.
     */
    boolean supports(Set<String> candidateModIds);

    /** Receives the original loader before boot. */
    default void beforeBoot(ClassLoader legacyLoader) throws Exception {}

    Map<String, Object> initialize(LegacyServices services) throws Exception;

    default void installClient() {}

    @FunctionalInterface
    interface HostAction { void run() throws Exception; }

    /**
     * Runs with the host's loader as context loader and restores the previous one even when the
     * action throws.
     */
    static void withHostContext(HostAction action) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(LegacyModAdapter.class.getClassLoader());
            action.run();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * Called reflectively on the legacy loader; adapters are registered in the given order.
     */
    static void registerBytecodeAdapters(ClassLoader legacyLoader, String... adapters) throws Exception {
        Method register = legacyLoader.getClass().getMethod("registerBytecodeAdapter", String.class);
        for (String adapter : adapters) register.invoke(legacyLoader, adapter);
    }
}
