/*
 * Routes legacy GL11/GL20 calls, named by a signature string of name plus descriptor, to a Backend
 * attached for a legacy domain class. `invoke` first answers two glGetInteger queries from
 * LegacyGuiGraphics. While LegacyWorldGraphics is active, CaptureTextures then handles texture
 * calls with its own handles. Only the calls left over reach the backend, with checked failures
 * wrapped in IllegalStateException and runtime ones rethrown unchanged.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** Exact-signature LWJGL1 GL11/GL20 boundary. */
public final class LegacyOpenGl {
    public record DisplayState(int width, int height, int x, int y, boolean created, boolean active,
                               boolean visible, boolean fullscreen, boolean closeRequested, boolean resizable) {
        /**
         * All-zero, all-false state returned whenever no backend is attached.
         */
        public static final DisplayState UNAVAILABLE = new DisplayState(0, 0, 0, 0, false, false, false, false, false, false);
    }

    /**
     * Only `call` must be implemented; every other member has a default.
     */
    public interface Backend extends AutoCloseable {
        Object call(String signature, Object[] arguments) throws Exception;
        default DisplayState displayState() throws Exception { return DisplayState.UNAVAILABLE; }
        default void bootstrapComplete() {}
        default Map<String, Object> statistics() { return Map.of(); }
        default Map<String, Object> verify(Class<?> gl11, Class<?> gl20) throws Exception {
            throw new UnsupportedOperationException("This rendering backend has no native verification probe");
        }
        @Override default void close() throws Exception {}
    }
    /**
     * Each domain class lazily gets its own reference, which `attach` can fill at most once.
     */
    private static final ClassValue<AtomicReference<Backend>> BACKENDS = new ClassValue<>() {
        @Override protected AtomicReference<Backend> computeValue(Class<?> type) { return new AtomicReference<>(); }
    };
    /**
     * Sentinel that tells "not handled here" apart from a handled call that returns null.
     */
    private static final Object UNHANDLED = new Object();
    private static final ClassValue<CaptureTextures> CAPTURE_TEXTURES = new ClassValue<>() {
        @Override protected CaptureTextures computeValue(Class<?> type) { return new CaptureTextures(); }
    };

    /** Presents capture textures as real GL names so 1.7.10 bind/delete remain balanced. */
    private static final class CaptureTextures {
        /**
         * Handles start at `next` and increase by one per glGenTextures; a handle present in
         * `dimensions` counts as an existing texture for glIsTexture.
         */
        private int next = 0x40000000, bound;
        private final Map<Integer, int[]> dimensions = new HashMap<>();
        synchronized Object call(String signature, Object[] args) {
            // The signature's name part, everything before '('.
            String name = signature.substring(0, signature.indexOf('('));
            if (name.equals("glGenTextures")) {
                int handle = next++; dimensions.put(handle, new int[2]); return handle;
            }
            if (name.equals("glBindTexture")) {
                // Binding an unknown handle registers it with zero size, and the binding is also
                // forwarded to LegacyWorldGraphics.
                bound = (Integer) args[1]; dimensions.putIfAbsent(bound, new int[2]);
                LegacyWorldGraphics.bindTexture(bound); return null;
            }
            if (name.equals("glDeleteTextures")) { dimensions.remove((Integer) args[0]); return null; }
            if (name.equals("glIsTexture")) return dimensions.containsKey((Integer) args[0]);
            if (name.equals("glTexImage2D")) {
                // args[3] and args[4] are stored as the size of the currently bound texture.
                dimensions.put(bound, new int[] { (Integer) args[3], (Integer) args[4] }); return null;
            }
            if (name.equals("glGetTexLevelParameteri")) {
                int[] size = dimensions.getOrDefault(bound, new int[2]);
                // Returns one recorded dimension of the bound texture, chosen by args[2], and 0
                // for any other parameter.
                return (Integer) args[2] == 0x1000 ? size[0]
                    : (Integer) args[2] == 0x1001 ? size[1] : 0;
            }
            if (name.equals("glGetTexParameteri")) {
                int pname = (Integer) args[1];
                return pname == 0x2800 || pname == 0x2801 ? 9729 : 0;
            }
            if (name.equals("glGetTexParameterf")) return 0f;
            if (name.equals("glGetInteger")) {
                int query = (Integer) args[0];
                if (query == 0xD33) return 16384; if (query == 0x8069) return bound;
                if (query == 0x0CF5 || query == 0x0D05) return 4;
                // Queries not listed here fall through and end as UNHANDLED, because glGetInteger
                // is not in the set below.
                if (query == 0x0CF2 || query == 0x0CF3 || query == 0x0CF4
                    || query == 0x0D02 || query == 0x0D03 || query == 0x0D04) return 0;
            }
            // These calls are accepted and ignored while capturing.
            if (java.util.Set.of("glTexSubImage2D", "glTexParameteri", "glTexParameterf", "glTexEnvi",
                "glPixelStorei", "glGenerateMipmap").contains(name)) return null;
            return UNHANDLED;
        }
    }

    private LegacyOpenGl() {}
    public static void attach(Class<?> legacyDomain, Backend backend) {
        Objects.requireNonNull(backend);
        // A second attach fails until `detach` clears the domain.
        if (!BACKENDS.get(legacyDomain).compareAndSet(null, backend))
            throw new IllegalStateException("Legacy GL domain already has a backend");
    }

    /**
     * Removing the ClassValue entry makes the next lookup create a fresh, empty reference.
     */
    public static void detach(Class<?> legacyDomain) { BACKENDS.remove(legacyDomain); }

    public static DisplayState displayState(Class<?> legacyDomain) {
        Backend backend = BACKENDS.get(legacyDomain).get();
        if (backend == null) return DisplayState.UNAVAILABLE;
        // A backend that returns null display state is rejected.
        try { return Objects.requireNonNull(backend.displayState()); }
        catch (RuntimeException failure) { throw failure; }
        catch (Exception failure) { throw new IllegalStateException("Cannot query the host display", failure); }
    }

    public static Object invoke(Class<?> legacyDomain, String signature, Object[] arguments) {
        // these integer queries are answered from the GUI graphics state
        if (signature.equals("glGetInteger(I)I")) {
            int query = (Integer) arguments[0];
            // These two queries go to GUI graphics state ahead of capture and the backend.
            if (query == 0xBA3 || query == 0xD57) return LegacyGuiGraphics.integer(query);
        }
        if (LegacyWorldGraphics.active()) {
            Object captured = CAPTURE_TEXTURES.get(legacyDomain).call(signature, arguments);
            if (captured != UNHANDLED) return captured;
        }
        Backend backend = BACKENDS.get(legacyDomain).get();
        if (backend == null)
            throw new UnsupportedOperationException("No host rendering backend for " + signature);
        try { return backend.call(signature, arguments); }
        catch (RuntimeException failure) { throw failure; }
        catch (Exception failure) { throw new IllegalStateException("Host rendering call failed: " + signature, failure); }
    }
}
