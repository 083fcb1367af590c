/*
 * Emulates GL display lists for each legacy GL class, with a separate Domain per class that holds
 * the list names, the recorded calls and the list being compiled. generate reserves names, begin
 * and end frame a recording, and record tells a GL call whether it was captured and whether it
 * should still run now. call replays a list by invoking the GL class's own static methods by
 * reflection; a nested list call is stored as a reference and resolved again each time the outer
 * list replays. Every Domain access is guarded by synchronizing on that Domain.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;

/**
 * Display lists of the patched GL11 class, one set per legacy GL class. Recorded calls are
 * replayed through that class, so replay draws wherever the call would draw now.
 */
public final class LegacyDisplayLists {
    /**
     * GL_COMPILE; any other mode given to begin also runs the calls while it records them.
     */
    private static final int COMPILE = 4864;

    /** A recorded GL11 call; a null signature calls list arguments[0]. */
    private record Call(String signature, double[] arguments) {}

    private static final class Domain {
        /**
         * Names start at 1 and only grow, so names freed by delete are never handed out again.
         */
        private int next = 1;
        private final Map<Integer, List<Call>> lists = new HashMap<>();
        /**
         * The list being compiled and its mode; both are meaningful only while recording is
         * non-null.
         */
        private int compiling;
        private int mode;
        private List<Call> recording;
    }

    /**
     * ClassValue gives each GL class its own Domain, created on first use.
     */
    private static final ClassValue<Domain> DOMAINS = new ClassValue<>() {
        @Override protected Domain computeValue(Class<?> type) { return new Domain(); }
    };

    private LegacyDisplayLists() {}

    /** Reserves range consecutive empty lists and returns the first name. */
    public static int generate(Class<?> gl, int range) {
        Domain domain = DOMAINS.get(gl);
        synchronized (domain) {
            int first = domain.next;
            domain.next += range;
            // Example: with next at 1 and range 3, names 1, 2 and 3 become empty lists, next
            // becomes 4 and 1 is returned; exists is true for them at once.
            for (int name = first; name < first + range; name++) domain.lists.put(name, List.of());
            return first;
        }
    }

    public static void begin(Class<?> gl, int list, int mode) {
        Domain domain = DOMAINS.get(gl);
        synchronized (domain) {
            // Compiling cannot nest.
            if (domain.recording != null) throw new IllegalStateException("glNewList inside glNewList");
            domain.compiling = list;
            domain.mode = mode;
            domain.recording = new ArrayList<>();
        }
    }

    public static void end(Class<?> gl) {
        Domain domain = DOMAINS.get(gl);
        synchronized (domain) {
            if (domain.recording == null) throw new IllegalStateException("glEndList without glNewList");
            // end replaces whatever the name held before, and the name does not have to come from
            // generate.
            domain.lists.put(domain.compiling, List.copyOf(domain.recording));
            domain.recording = null;
        }
    }

    /**
     * Records the call while a list compiles. True means the call is kept for later only; false
     * means it runs now too (no list, or GL_COMPILE_AND_EXECUTE).
     */
    public static boolean record(Class<?> gl, String signature, double[] arguments) {
        Domain domain = DOMAINS.get(gl);
        synchronized (domain) {
            if (domain.recording == null) return false;
            // Keeps a copy, so a caller that reuses its argument array cannot change the
            // recording.
            domain.recording.add(new Call(signature, arguments.clone()));
            return domain.mode == COMPILE;
        }
    }

    public static void call(Class<?> gl, int list) {
        Domain domain = DOMAINS.get(gl);
        List<Call> calls;
        List<Call> compiling;
        synchronized (domain) {
            // A list compiling now keeps the call itself, not the calls it runs.
            compiling = domain.recording;
            if (compiling != null) {
                // The outer list stores only the reference, so its replay runs whatever the inner
                // list holds at that time.
                compiling.add(new Call(null, new double[] {list}));
                if (domain.mode == COMPILE) return;
                // Recording is paused during the replay, so the GL calls made by the replay are
                // executed and not recorded a second time into the list being compiled.
                domain.recording = null;
            }
            // An unknown name replays nothing.
            calls = domain.lists.getOrDefault(list, List.of());
        }
        // The replay runs outside the lock, so a nested call can take the lock again.
        try {
            for (Call recorded : calls) {
                if (recorded.signature() == null) call(gl, (int) recorded.arguments()[0]);
                else replay(gl, recorded);
            }
        } finally {
            // Resumes the compile-and-execute recording even when the replay throws.
            if (compiling != null) synchronized (domain) { domain.recording = compiling; }
        }
    }

    public static boolean exists(Class<?> gl, int list) {
        Domain domain = DOMAINS.get(gl);
        synchronized (domain) { return domain.lists.containsKey(list); }
    }

    public static void delete(Class<?> gl, int list, int range) {
        Domain domain = DOMAINS.get(gl);
        synchronized (domain) {
            for (int name = list; name < list + range; name++) domain.lists.remove(name);
        }
    }

    private static void replay(Class<?> gl, Call call) {
        // Splits a signature such as "glVertex3f(FFF)V" into the name glVertex3f and the JVM
        // descriptor (FFF)V.
        String name = call.signature().substring(0, call.signature().indexOf('('));
        String descriptor = call.signature().substring(name.length());
        for (Method method : gl.getMethods()) {
            // Matches on the exact descriptor, so overloads with the same name are told apart.
            if (!method.getName().equals(name) || !Type.getMethodDescriptor(method).equals(descriptor)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            // Arguments are stored as doubles and narrowed back to each parameter's primitive
            // type.
            for (int index = 0; index < types.length; index++) arguments[index] = unbox(types[index], call.arguments()[index]);
            try {
                // GL11 methods are static, so there is no receiver.
                method.invoke(null, arguments);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot replay legacy display list call " + call.signature(), failure);
            }
            return;
        }
        throw new IllegalStateException("No legacy GL method " + call.signature());
    }

    /**
     * Any type not listed, int included, gets an int; a boolean is true for any non-zero value.
     */
    private static Object unbox(Class<?> type, double value) {
        if (type == float.class) return (float) value;
        if (type == double.class) return value;
        if (type == long.class) return (long) value;
        if (type == boolean.class) return value != 0;
        if (type == byte.class) return (byte) value;
        if (type == short.class) return (short) value;
        if (type == char.class) return (char) value;
        return (int) value;
    }
}
