/*
 * Keeps process-wide diagnostics about legacy code run through the bridge: counted findings
 * (missing mappings, and exceptions attributed to the first stack frame outside host packages),
 * the names of event classes that have been posted, and a reflective snapshot of listeners on the
 * old event buses, each marked by whether its event type was ever posted. All state is static and
 * held in concurrent collections, so any thread may record. attach must supply the legacy class
 * loader first; until then subscriptions returns an empty list and sources carry no archive name.
 * clear resets findings and posted events but keeps the loader and the tracking flag.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LegacyDiagnostics {
    /**
     * Class-name prefixes counted as platform or bridge code; source skips frames whose class
     * starts with any of them, so the reported location is the first frame outside this list.
     */
    private static final String[] HOST_PACKAGES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.",
        "github.com.gengyoubo.mfcl.", "net.minecraft.", "net.minecraftforge.",
        "cpw.mods.fml.", "com.google.", "com.mojang.", "org.apache.",
        "org.objectweb.", "io.netty.", "scala.", "kotlin."
    };
    public enum Kind { MISSING_MAPPING, LEGACY_EXCEPTION }

    public record Finding(Kind kind, String key, String detail, String source, long count, long firstSeen) {}

    public record Subscription(String bus, String event, String listener, String source, boolean delivered) {}

    /**
     * Caps the number of distinct finding keys; once reached, new keys are dropped while existing
     * keys keep counting.
     */
    private static final int LIMIT = 512;
    private static final Map<String, Entry> FINDINGS = new ConcurrentHashMap<>();
    /**
     * Names of every posted class and its superclasses below Object; interfaces are not added.
     */
    private static final Set<String> POSTED = ConcurrentHashMap.newKeySet();
    /**
     * Concrete event classes already expanded, so the superclass walk in posted runs once per
     * class.
     */
    private static final Set<Class<?>> POSTED_TYPES = ConcurrentHashMap.newKeySet();
    private static volatile ClassLoader legacyLoader;
    private static volatile boolean eventTracking;

    /**
     * Mutable counter for one key; count is guarded by locking the entry itself, both in record
     * and in the findings snapshot.
     */
    private static final class Entry {
        final Kind kind;
        final String key;
        final String detail;
        final String source;
        final long firstSeen = System.currentTimeMillis();
        long count;

        Entry(Kind kind, String key, String detail, String source) {
            this.kind = kind;
            this.key = key;
            this.detail = detail;
            this.source = source;
        }
    }

    private LegacyDiagnostics() {}

    public static void attach(ClassLoader loader) {
        legacyLoader = loader;
    }

    static ClassLoader legacyLoader() {
        return legacyLoader;
    }

    public static void missingMapping(String key, String detail) {
        record(Kind.MISSING_MAPPING, key, detail, null);
    }

    /**
     * The key joins the operation with the attributed source, so one operation failing from two
     * places is counted separately; the detail is the root cause's toString.
     */
    public static void legacyFailure(String operation, Throwable failure) {
        if (failure == null) return;
        String source = source(failure);
        // Walks to the deepest cause, stopping when a cause was already visited (a cyclic chain).
        Throwable root = failure;
        ArrayList<Throwable> seen = new ArrayList<>();
        seen.add(root);
        while (root.getCause() != null && !seen.contains(root.getCause())) {
            root = root.getCause();
            seen.add(root);
        }
        record(Kind.LEGACY_EXCEPTION, operation + " @ " + source, root.toString(), source);
    }

    public static void posted(Object event) {
        // add returns false for a class seen before, which skips the hierarchy walk on repeat
        // posts.
        if (event != null && POSTED_TYPES.add(event.getClass())) {
            for (Class<?> type = event.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                POSTED.add(type.getName());
            }
        }
    }

    /**
     * A null kind returns every finding. Each entry is copied under its lock so count is read
     * consistently, then sorted by count descending with key as tie-break.
     */
    public static List<Finding> findings(Kind kind) {
        ArrayList<Finding> result = new ArrayList<>();
        for (Entry entry : FINDINGS.values()) {
            if (kind != null && entry.kind != kind) continue;
            synchronized (entry) {
                result.add(new Finding(entry.kind, entry.key, entry.detail, entry.source, entry.count, entry.firstSeen));
            }
        }
        result.sort(Comparator.comparingLong(Finding::count).reversed().thenComparing(Finding::key));
        return result;
    }

    public static void eventTrackingInstalled() {
        eventTracking = true;
    }

    public static boolean eventTracking() {
        return eventTracking;
    }

    public static Set<String> postedEvents() {
        return Set.copyOf(POSTED);
    }

    /**
     * Reads the three static bus fields of MinecraftForge plus the FML bus from
     * FMLCommonHandler.instance().bus(). A reflective or linkage failure appends one placeholder
     * entry with "?" fields and stops, keeping entries already gathered. Boolean ordering puts
     * undelivered subscriptions (false) first.
     */
    public static List<Subscription> subscriptions() {
        ClassLoader loader = legacyLoader;
        if (loader == null) return List.of();
        ArrayList<Subscription> result = new ArrayList<>();
        try {
            Class<?> forge = Class.forName("net.minecraftforge.common.MinecraftForge", false, loader);
            for (String bus : List.of("EVENT_BUS", "TERRAIN_GEN_BUS", "ORE_GEN_BUS")) {
                subscriptions(bus, forge.getField(bus).get(null), loader, result);
            }
            Object handler = Class.forName("cpw.mods.fml.common.FMLCommonHandler", false, loader)
                .getMethod("instance").invoke(null);
            subscriptions("FML", handler.getClass().getMethod("bus").invoke(handler), loader, result);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            result.add(new Subscription("?", "?", "old event buses unavailable: " + unavailable, "?", false));
        }
        result.sort(Comparator.comparing(Subscription::delivered).thenComparing(Subscription::event)
            .thenComparing(Subscription::listener));
        return result;
    }

    public static void clear() {
        FINDINGS.clear();
        POSTED.clear();
        POSTED_TYPES.clear();
    }

    /**
     * Builds the cause chain by inserting at the front, so the root cause is scanned first;
     * contains stops a cyclic chain. Returns "Class.method:line" plus the archive tag for the
     * first non-host frame, or "host" when every frame is host code.
     */
    static String source(Throwable failure) {
        // Root cause first, so the deepest non-host frame wins.
        ArrayList<Throwable> chain = new ArrayList<>();
        for (Throwable current = failure; current != null && !chain.contains(current); current = current.getCause()) {
            chain.add(0, current);
        }
        for (Throwable current : chain) {
            for (StackTraceElement frame : current.getStackTrace()) {
                if (!host(frame.getClassName())) {
                    return frame.getClassName() + "." + frame.getMethodName()
                        + ":" + frame.getLineNumber() + archive(frame.getClassName());
                }
            }
        }
        return "host";
    }

    private static boolean host(String type) {
        for (String prefix : HOST_PACKAGES) if (type.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Loads the class through the legacy loader without initializing it; any load failure yields
     * no tag.
     */
    private static String archive(String type) {
        ClassLoader loader = legacyLoader;
        if (loader == null) return "";
        try {
            return archive(Class.forName(type, false, loader));
        } catch (ReflectiveOperationException | LinkageError e) {
            return "";
        }
    }

    /**
     * Cuts everything after '!' and keeps the last path segment. Searching from length-2 keeps a
     * directory's trailing slash: "/mods/foo.jar" gives " [foo.jar]", "/build/classes/" gives "
     * [classes/]".
     */
    private static String archive(Class<?> type) {
        try {
            CodeSource code = type.getProtectionDomain().getCodeSource();
            if (code == null || code.getLocation() == null) return "";
            String path = code.getLocation().getPath();
            int bang = path.indexOf('!');
            if (bang >= 0) path = path.substring(0, bang);
            return " [" + path.substring(path.lastIndexOf('/', path.length() - 2) + 1) + "]";
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Reads the bus's private "listeners" map; a key is either a registered object or a Class.
     * Keys are copied before iterating so the live map is not walked. Each one-parameter method
     * carrying SubscribeEvent, in the owner or any superclass, becomes a subscription named after
     * the owner.
     */
    private static void subscriptions(String bus, Object eventBus, ClassLoader loader,
                                      List<Subscription> result) throws ReflectiveOperationException {
        Field field = eventBus.getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        Map<?, ?> listeners = (Map<?, ?>) field.get(eventBus);
        Class<? extends Annotation> annotation = (Class<? extends Annotation>)
            Class.forName("cpw.mods.fml.common.eventhandler.SubscribeEvent", false, loader);
        for (Object listener : List.copyOf(listeners.keySet())) {
            Class<?> owner = listener instanceof Class<?> type ? type : listener.getClass();
            for (Class<?> type = owner; type != null && type != Object.class; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 1) {
                        String event = method.getParameterTypes()[0].getName();
                        result.add(new Subscription(bus, event, owner.getName() + "." + method.getName(),
                            archive(owner).trim(), POSTED.contains(event)));
                    }
                }
            }
        }
    }

    /**
     * The first call for a key fixes its kind, truncated detail and source; later calls only raise
     * the count. A new entry starts at zero and is incremented to 1 here.
     */
    private static void record(Kind kind, String key, String detail, String source) {
        try {
            Entry entry = FINDINGS.get(key);
            if (entry == null) {
                if (FINDINGS.size() >= LIMIT) return;
                entry = FINDINGS.computeIfAbsent(key,
                    ignored -> new Entry(kind, key, detail == null ? "" : truncate(detail), source));
            }
            synchronized (entry) {
                entry.count++;
            }
        } catch (RuntimeException e) {
            // Recording is best-effort; failures are ignored.
        }
    }

    /**
     * Keeps at most the first 512 characters.
     */
    private static String truncate(String value) {
        return value.length() <= 512 ? value : value.substring(0, 512);
    }
}
