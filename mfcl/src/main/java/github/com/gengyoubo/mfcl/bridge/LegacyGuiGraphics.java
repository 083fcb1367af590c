/*
 * Records legacy screen drawing into a per-thread Frame as an ordered list of Command records that
 * the host replays. begin installs the frame in a thread-local, close removes it, and the static
 * entry points called from legacy code find it there. Drawing calls throw without a frame, while
 * depth, research-clip, wheel and key queries do nothing or return defaults. Coordinates pass
 * through a translate/scale matrix with a push/pop stack. When no world-graphics frame is already
 * active, one opened alongside collects vertex primitives, which are flushed as Mesh commands
 * before each later command so draw order is kept.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Captures original screen draw calls as commands for the host to render. */
public final class LegacyGuiGraphics {
    /**
     * A sealed, closed set, so a host switching over commands can cover every case.
     */
    public sealed interface Command permits Rect, Text, Texture, Item, Mesh, DepthTest, ResearchClip {}
    public record DepthTest(boolean enabled) implements Command {}
    public record Rect(int x1, int y1, int x2, int y2, int top, int bottom) implements Command {}
    /**
     * x and y are already transformed, and sx and sy are the matrix scale at the time of the call.
     */
    public record Text(String text, int x, int y, int color, boolean shadow,
                       double sx, double sy) implements Command {}
    /** A null state leaves the blend state as it was. */
    public record Texture(String resource, int x, int y, int u, int v, int width, int height,
                          double sx, double sy, LegacyVertexStream.RenderState state) implements Command {
        /**
         * Shorthand for a texture command that leaves the blend state unchanged.
         */
        public Texture(String resource, int x, int y, int u, int v, int width, int height, double sx, double sy) {
            this(resource, x, y, u, v, width, height, sx, sy, null);
        }
    }
    public record Item(Object stack, int x, int y, boolean overlay, String label,
                       double sx, double sy) implements Command {}
    public record Mesh(List<LegacyVertexStream.Primitive> primitives) implements Command {}
    /** Starts (enabled) or ends the research-node pass that the host clips to the research window. */
    public record ResearchClip(boolean enabled) implements Command {}

    /**
     * The current transform: a pixel offset plus a per-axis scale. The z arguments of translate
     * and scale are ignored.
     */
    private record Matrix(double x, double y, double sx, double sy) {}
    /**
     * The depth flag saved by pushDepthAttributes, and whether popDepthAttributes should restore
     * it.
     */
    private record DepthAttribute(boolean enabled, boolean restore) {}
    /**
     * Holds one active frame per thread; begin refuses to nest.
     */
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
    private LegacyGuiGraphics() {}

    public static Frame begin(int width, int height, int mouseX, int mouseY, Set<Integer> keys) {
        if (CURRENT.get() != null) throw new IllegalStateException("Nested legacy GUI capture");
        Frame frame = new Frame(width, height, mouseX, mouseY, keys);
        CURRENT.set(frame);
        return frame;
    }

    public static final class Frame implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        private final int width;
        private final int height;
        private final int mouseX;
        private final int mouseY;
        private final Set<Integer> keys;
        private final List<Command> commands = new ArrayList<>();
        private final Deque<Matrix> matrices = new ArrayDeque<>();
        private final Deque<DepthAttribute> depthAttributes = new ArrayDeque<>();
        private boolean depthTest = true;
        private Matrix matrix = new Matrix(0, 0, 1, 1);
        private String texture;
        /**
         * Opened only when no world-graphics frame is active, so an outer one keeps its own
         * primitives. When this is null, no Mesh commands are produced.
         */
        private final LegacyWorldGraphics.Frame geometry =
                LegacyWorldGraphics.active() ? null : LegacyWorldGraphics.begin();
        /**
         * Paired with screenRequested so that a request for a null screen can be told apart from
         * no request at all.
         */
        private Object requestedScreen;
        private boolean screenRequested;
        private boolean clickSound;
        private boolean tooltip;
        private int wheel;

        private Frame(int width, int height, int x, int y, Set<Integer> keys) {
            this.width = width;
            this.height = height;
            mouseX = x;
            mouseY = y;
            // Later changes to the caller's set cannot reach the frame, and a null element makes
            // the copy throw.
            this.keys = Set.copyOf(keys);
        }

        /**
         * Moves the collected primitives into a single Mesh command. It runs before every later
         * command so that geometry drawn earlier stays ahead of it.
         */
        private void flushGeometry() {
            if (geometry != null) {
                List<LegacyVertexStream.Primitive> mesh = geometry.takePrimitives();
                if (!mesh.isEmpty()) commands.add(new Mesh(mesh));
            }
        }
        /**
         * Flushes pending geometry first so the snapshot includes it, and returns an immutable
         * list.
         */
        public List<Command> commands() {
            check();
            flushGeometry();
            return List.copyOf(commands);
        }
        public Object requestedScreen() { check(); return requestedScreen; }
        public boolean hasScreenRequest() { check(); return screenRequested; }
        public boolean hasClickSound() { check(); return clickSound; }
        public boolean hasTooltip() { check(); return tooltip; }
        /**
         * Accessors and close fail once the frame is closed or replaced, or when called from
         * another thread.
         */
        private void check() {
            if (Thread.currentThread() != owner || CURRENT.get() != this) {
                throw new IllegalStateException("Expired or foreign GUI capture");
            }
        }
        /**
         * A second close fails check. The matrix-stack check runs in finally, so it still fires if
         * closing the geometry throws, and its exception then replaces that one.
         */
        @Override public void close() {
            check();
            CURRENT.remove();
            try {
                if (geometry != null) geometry.close();
            } finally {
                if (!matrices.isEmpty()) throw new IllegalStateException("Unbalanced legacy GUI matrix stack");
            }
        }
        /**
         * Maps a local coordinate to pixels; for example, offset 10 and scale 2 turn 3 into 16.
         */
        private int x(double value) { return (int) Math.round(matrix.x + matrix.sx * value); }
        private int y(double value) { return (int) Math.round(matrix.y + matrix.sy * value); }
    }

    private static Frame frame() { return Objects.requireNonNull(CURRENT.get(), "Legacy GUI operation outside a host frame"); }
    public static boolean capturing() { return CURRENT.get() != null; }

    public static void depthTest(boolean enabled) {
        Frame f = CURRENT.get();
        // Only changes are recorded. Pending geometry is flushed first so it is drawn under the
        // previous depth state.
        if (f == null || f.depthTest == enabled) return;
        f.flushGeometry();
        f.commands.add(new DepthTest(enabled));
        f.depthTest = enabled;
    }
    /** Outside a frame this is ignored. */
    public static void researchClip(boolean enabled) {
        Frame f = CURRENT.get();
        if (f == null) return;
        f.flushGeometry();
        f.commands.add(new ResearchClip(enabled));
    }
    public static void pushDepthAttributes(int mask) {
        Frame f = CURRENT.get();
        // Saves the current depth flag, with restore set when the mask has any bit of 0x2100.
        if (f != null) f.depthAttributes.push(new DepthAttribute(f.depthTest, (mask & 0x2100) != 0));
    }
    public static void popDepthAttributes() {
        Frame f = CURRENT.get();
        if (f == null) return;
        // Popping an empty stack throws. The depth flag is re-applied only when the pushed mask
        // asked for it.
        DepthAttribute saved = f.depthAttributes.pop();
        if (saved.restore()) depthTest(saved.enabled());
    }
    public static void tooltip(List<?> lines) {
        // An empty list of lines leaves the flag unset, and a missing frame throws.
        if (!lines.isEmpty()) frame().tooltip = true;
    }
    public static void rect(int x1, int y1, int x2, int y2, int color) { gradient(x1, y1, x2, y2, color, color); }
    public static void gradient(int x1, int y1, int x2, int y2, int a, int b) {
        Frame f = frame();
        f.flushGeometry();
        f.commands.add(new Rect(f.x(x1), f.y(y1), f.x(x2), f.y(y2), a, b));
    }
    /**
     * Null resources are ignored. The texture name also goes to the world-graphics side, even
     * outside a frame.
     */
    public static void bind(Object resource) {
        if (resource == null) return;
        Frame f = CURRENT.get();
        if (f != null) f.texture = resource.toString();
        LegacyWorldGraphics.texture(resource.toString());
    }
    /**
     * Only the position is transformed; u, v and the size stay in texture pixels, with the scale
     * passed along. A texture must have been bound in this frame.
     */
    public static void texture(int x, int y, int u, int v, int width, int height) {
        Frame f = frame();
        f.flushGeometry();
        f.commands.add(new Texture(Objects.requireNonNull(f.texture, "Unbound legacy texture"),
                f.x(x), f.y(y), u, v, width, height, f.matrix.sx, f.matrix.sy));
    }
    public static int text(String text, int x, int y, int color, boolean shadow) {
        Frame f = frame();
        f.flushGeometry();
        if (text != null) f.commands.add(new Text(text, f.x(x), f.y(y), color, shadow, f.matrix.sx, f.matrix.sy));
        // Returns the end position in untransformed units at 6 pixels per character. Null text
        // adds no command but still flushes geometry.
        return x + (text == null ? 0 : text.length() * 6);
    }
    /**
     * Draws into the GUI frame when one is active and through world graphics otherwise, and
     * measures the width with the font's func_78256_a.
     */
    public static int fontText(Object font, String text, int x, int y, int color, boolean shadow) throws Exception {
        if (capturing()) text(text, x, y, color, shadow);
        else LegacyWorldGraphics.text(text, x, y, color, shadow);
        return x + (text == null ? 0 : (Integer) font.getClass()
                .getMethod("func_78256_a", String.class).invoke(font, text));
    }
    public static void item(Object stack, int x, int y, boolean overlay, String label) {
        Frame f = frame();
        f.flushGeometry();
        if (stack != null) f.commands.add(new Item(stack, f.x(x), f.y(y), overlay, label, f.matrix.sx, f.matrix.sy));
    }
    /**
     * Records are immutable, so a later translate or scale cannot alter the saved entry.
     */
    public static void push() { Frame f = frame(); f.matrices.push(f.matrix); }
    public static void loadIdentity() { Frame f = frame(); f.flushGeometry(); f.matrix = new Matrix(0, 0, 1, 1); }
    /**
     * Only validates: the projection must span exactly 0..width and height..0, and nothing is
     * stored.
     */
    public static void pixelProjection(double left, double right, double bottom, double top) {
        Frame f = frame();
        if (left != 0 || top != 0 || right != f.width || bottom != f.height) {
            throw new UnsupportedOperationException("Legacy GUI projection is not in host pixel coordinates");
        }
    }
    /**
     * Popping an empty stack throws, and any imbalance left over is reported by close.
     */
    public static void pop() { Frame f = frame(); f.matrix = f.matrices.pop(); }
    public static void translate(double x, double y, double z) {
        Frame f = frame();
        Matrix m = f.matrix;
        // The offset is multiplied by the current scale, so after scale(2) a translate(5) moves 10
        // pixels.
        f.matrix = new Matrix(m.x + x * m.sx, m.y + y * m.sy, m.sx, m.sy);
    }
    public static void scale(double x, double y, double z) {
        Frame f = frame();
        Matrix m = f.matrix;
        f.matrix = new Matrix(m.x, m.y, m.sx * x, m.sy * y);
    }
    public static int integer(int value) {
        // 2979 reports the stack depth counting the current matrix, 3415 reports 0, and any other
        // query throws.
        if (value == 2979) return frame().matrices.size() + 1;
        if (value == 3415) return 0;
        throw new UnsupportedOperationException("Unsupported legacy GL integer query: " + value);
    }
    public static boolean key(int key) { return CURRENT.get() != null && frame().keys.contains(key); }
    /**
     * Mouse buttons share the key set offset by 1000, so button 0 is looked up as 1000.
     */
    public static boolean button(int button) { return CURRENT.get() != null && frame().keys.contains(1000 + button); }
    public static void showScreen(Object screen) { Frame f = frame(); f.requestedScreen = screen; f.screenRequested = true; }
    public static void clickSound() { frame().clickSound = true; }
    /**
     * The button-press id becomes the frame's click flag instead of audio. Any failure, including
     * a missing frame, is wrapped in IllegalArgumentException.
     */
    public static void sound(Object sound) {
        try {
            String id = sound.getClass().getMethod("func_147650_b").invoke(sound).toString();
            if (id.equals("minecraft:gui.button.press")) clickSound();
            else LegacyAudio.play(sound);
        } catch (Exception failure) {
            throw new IllegalArgumentException("Cannot play legacy sound", failure);
        }
    }
    public static int mouseX() { return frame().mouseX; }
    public static void wheel(int delta) { frame().wheel = delta; }
    /**
     * Returns the stored delta once and clears it, so repeated reads see 0 until wheel is called
     * again.
     */
    public static int eventWheel() {
        Frame f = CURRENT.get();
        if (f == null) return 0;
        int delta = f.wheel;
        f.wheel = 0;
        return delta;
    }
    /**
     * Flips the vertical axis, so with height 240 a raw 0 becomes 239; mouseX is returned
     * unflipped.
     */
    public static int mouseY() { Frame f = frame(); return f.height - f.mouseY - 1; }
    public static void unsupported(String name) {
        throw new UnsupportedOperationException("Legacy rendering backend does not support " + name);
    }
}
