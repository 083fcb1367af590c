/*
 * Routes legacy GL calls, each named by a method name plus JVM descriptor such as glEnable(I)V, to
 * static methods on the host's LWJGL GL classes found by reflection. call resolves each distinct
 * signature once and caches the Method in a concurrent map, then invokes it statically and counts
 * the call; statistics reports that count and the cache size. resolve splits the signature at its
 * parentheses and parses each parameter and the return type with type. It then takes the first
 * class in list order whose same-named public method has those parameters and exactly that return
 * type. displayState reads the host window through GLFW.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyOpenGl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFW;

/**
 * The host's GL for the legacy runtime: each LWJGL 2 call the original makes is run on the host's
 * LWJGL 3 method of the same name and JVM descriptor, looked up once per signature in the GL
 * classes in order.
 */
public final class ClientOpenGlBackend implements LegacyOpenGl.Backend {
    /**
     * Searched in this order, so a signature present in several classes binds to the earliest one,
     * GL11 before GL30.
     */
    private static final List<String> GL = List.of("org.lwjgl.opengl.GL11", "org.lwjgl.opengl.GL12",
            "org.lwjgl.opengl.GL13", "org.lwjgl.opengl.GL14", "org.lwjgl.opengl.GL15",
            "org.lwjgl.opengl.GL20", "org.lwjgl.opengl.GL30");
    private final List<String> classes;
    /**
     * Keyed by the full signature string; a resolve that throws leaves no entry in
     * computeIfAbsent, so the same signature is resolved again, and fails again, on its next call.
     */
    private final Map<String, Method> methods = new ConcurrentHashMap<>();
    private final AtomicLong calls = new AtomicLong();

    public ClientOpenGlBackend() { this(GL); }

    /**
     * Package-private so another class list can be given; the list is kept as passed.
     */
    ClientOpenGlBackend(List<String> classes) { this.classes = classes; }

    @Override
    public Object call(String signature, Object[] arguments) throws Exception {
        // Resolution runs at most once per signature, and computeIfAbsent makes concurrent first
        // calls share one result.
        Method method = methods.computeIfAbsent(signature, this::resolve);
        // Counted before invoking, so a call whose GL method throws is still counted.
        calls.incrementAndGet();
        // Static invoke, so the receiver is null; an exception thrown by the GL method arrives
        // wrapped in InvocationTargetException.
        return method.invoke(null, arguments);
    }

    /** The static method with the signature's name, parameters and return type. */
    private Method resolve(String signature) {
        int open = signature.indexOf('(');
        int close = signature.indexOf(')');
        // open must be past index 0 so that a name exists; for "glEnable(I)V" open is 8 and close
        // is 10.
        if (open <= 0 || close < open) throw new IllegalArgumentException("Not a method signature: " + signature);
        String name = signature.substring(0, open);
        List<Class<?>> parameters = new ArrayList<>();
        // The position sits in a one-element array so type can advance it; for "(IF)" this adds
        // int.class, then float.class, and stops at close.
        for (int[] at = {open + 1}; at[0] < close; ) parameters.add(type(signature, at));
        // The return type is the single descriptor type right after ')', and anything after it is
        // ignored.
        Class<?> result = type(signature, new int[] {close + 1});
        for (String className : classes) {
            try {
                Method method = Class.forName(className, false, getClass().getClassLoader())
                        .getMethod(name, parameters.toArray(Class<?>[]::new));
                // The return type must match exactly, so a same-name method with the same
                // parameters but a different result is skipped and the search goes on.
                if (method.getReturnType() == result) return method;
            } catch (ClassNotFoundException | NoSuchMethodException absent) {
                // The next class may have it.
            }
        }
        throw new UnsupportedOperationException("No host GL method for " + signature);
    }

    /** Reads one type of a JVM descriptor at the position and moves past it. */
    private Class<?> type(String descriptor, int[] at) {
        char c = descriptor.charAt(at[0]++);
        return switch (c) {
            case 'V' -> void.class;
            case 'Z' -> boolean.class;
            case 'B' -> byte.class;
            case 'C' -> char.class;
            case 'S' -> short.class;
            case 'I' -> int.class;
            case 'J' -> long.class;
            case 'F' -> float.class;
            case 'D' -> double.class;
            // Recurses on the element type, so "[[I" gives int[][].
            case '[' -> type(descriptor, at).arrayType();
            case 'L' -> {
                // An object type runs from after 'L' up to ';', with slashes turned to dots, so
                // "Ljava/nio/FloatBuffer;" loads java.nio.FloatBuffer without initializing it.
                int end = descriptor.indexOf(';', at[0]);
                String name = descriptor.substring(at[0], end).replace('/', '.');
                at[0] = end + 1;
                try {
                    yield Class.forName(name, false, getClass().getClassLoader());
                } catch (ClassNotFoundException missing) {
                    throw new UnsupportedOperationException("No host type " + name, missing);
                }
            }
            default -> throw new IllegalArgumentException("Bad descriptor " + descriptor);
        };
    }

    /** The host window as the original's Display sees it; without a native window, unavailable. */
    @Override
    public LegacyOpenGl.DisplayState displayState() {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        // A zero handle means there is no native window to query.
        if (window == 0L) return LegacyOpenGl.DisplayState.UNAVAILABLE;
        int[] width = new int[1], height = new int[1], x = new int[1], y = new int[1];
        GLFW.glfwGetWindowSize(window, width, height);
        GLFW.glfwGetWindowPos(window, x, y);
        // Fullscreen is taken as the window having a monitor, because GLFW reports a monitor only
        // for full-screen windows.
        return new LegacyOpenGl.DisplayState(width[0], height[0], x[0], y[0], true,
                GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE,
                GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_VISIBLE) == GLFW.GLFW_TRUE,
                GLFW.glfwGetWindowMonitor(window) != 0L,
                GLFW.glfwWindowShouldClose(window),
                GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_RESIZABLE) == GLFW.GLFW_TRUE);
    }

    @Override
    public Map<String, Object> statistics() {
        // signatures counts only cached, resolved signatures, since failed resolves are not
        // stored.
        return Map.of("calls", calls.get(), "signatures", methods.size());
    }
}
