package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/** Rendezvous between the MFCL host and a legacy audio backend. */
public final class LegacyAudio {
    /** Plays a sound and runs the callback when it is done. */
    @FunctionalInterface
    public interface Backend {
        void play(Object sound, Runnable onFinished) throws Exception;
    }

    /**
     * Weak keys mean this map alone does not keep a class loader reachable. The synchronized
     * wrapper lets attach and play run on different threads.
     */
    private static final Map<ClassLoader, Backend> BACKENDS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Nestable per-thread scope in which {@link LegacyAudio#play(Object)}
     * does nothing.
     */
    public static final class Preview implements AutoCloseable {
        private Preview() { PREVIEWS.set(PREVIEWS.get() + 1); }

        @Override public void close() {
            int depth = PREVIEWS.get() - 1;
            // Removing the value at depth zero leaves nothing held on the thread once the
            // outermost preview closes.
            if (depth == 0) PREVIEWS.remove(); else PREVIEWS.set(depth);
        }
    }

    private static final ThreadLocal<Integer> PREVIEWS = ThreadLocal.withInitial(() -> 0);

    /** Begin a nestable legacy audio preview. */
    public static Preview preview() { return new Preview(); }

    private LegacyAudio() {}

    /** Registers the backend for sounds loaded by the given class loader. */
    public static void attach(ClassLoader profileLoader, Backend backend) {
        BACKENDS.put(profileLoader, backend);
    }

    /** Reserve, start, and release {@code sound} in the current game client. */
    public static void play(Object sound) throws Exception {
        if (PREVIEWS.get() > 0) return;
        // The backend is chosen by the loader of the sound's class, so attach must use that same
        // loader.
        ClassLoader loader = sound.getClass().getClassLoader();
        Backend backend = BACKENDS.get(loader);
        if (backend == null) {
            throw new UnsupportedOperationException(
                    "Host audio is not connected for " + sound.getClass().getName());
        }
        // Reach the client sound manager's map of playing sounds by reflection.
        Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
        Object client = minecraft.getMethod("func_71410_x").invoke(null);
        Object handler = minecraft.getMethod("func_147118_V").invoke(client);
        Field managerField = handler.getClass().getDeclaredField("field_147694_f");
        managerField.setAccessible(true);
        Object manager = managerField.get(handler);
        Field playingField = manager.getClass().getDeclaredField("field_148629_h");
        playingField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Object, Object> playing = (Map<Object, Object>) playingField.get(manager);
        // A sound already in the map is not started again.
        if (playing.containsValue(sound)) return;
        // Register the sound as playing until the backend reports it finished.
        String token = UUID.randomUUID().toString();
        // The random key keeps this entry apart from the map's other entries.
        playing.put(token, sound);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            // The backend runs with its own loader as context loader, and finally restores the
            // caller's.
            thread.setContextClassLoader(backend.getClass().getClassLoader());
            backend.play(sound, () -> playing.remove(token));
        } catch (Exception | Error failure) {
            // On failure the entry is dropped so the sound is not left marked as playing.
            playing.remove(token);
            throw failure;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
