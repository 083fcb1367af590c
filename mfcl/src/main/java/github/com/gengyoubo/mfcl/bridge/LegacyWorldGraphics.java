/*
 * Records the legacy fixed-function GL calls made on the current thread into a per-thread Frame
 * instead of drawing them. begin installs a Frame in a thread-local. Every static GL entry point
 * looks that frame up and returns without effect when none is set. Matrix, enable, blend, colour,
 * texture-generation and client-array state builds up in the Frame. glBegin/glVertex/glEnd and
 * glDrawArrays pass each vertex through emit, which applies the modelview and texture matrices,
 * and finish bundles the vertices with a render-state snapshot into a Primitive. The owning thread
 * reads primitives and texts from the Frame and must close it, which also checks that glBegin and
 * matrix pushes were balanced.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4d;

/**
 * Captures legacy immediate-mode and client-array GL drawing on this thread as primitives. The
 * static GL methods are the targets of the patched LWJGL GL11 class; outside a capture they do
 * nothing, since nothing is drawn then.
 */
public final class LegacyWorldGraphics {
    /** Text drawn by the legacy font renderer; transform takes its own units into model space. */
    public record Text(String text, Matrix4f transform, int color, boolean shadow) {}

    /**
     * These are GL enum values compared against call arguments. Only the three matrix modes have a
     * matrix, so glMatrixMode ignores every other mode.
     */
    private static final int MODELVIEW = 5888, PROJECTION = 5889, TEXTURE = 5890;
    private static final int BLEND = 3042, DEPTH_TEST = 2929, CULL_FACE = 2884, TEXTURE_2D = 3553;
    private static final int TEXTURE_GEN_S = 3168, TEXTURE_GEN_T = 3169, GEN_S = 8192;
    private static final int VERTEX_ARRAY = 32884, NORMAL_ARRAY = 32885, COLOR_ARRAY = 32886, TEXTURE_COORD_ARRAY = 32888;
    private static final int GEN_MODE = 9472, OBJECT_LINEAR = 9217, EYE_LINEAR = 9216;
    private static final int TEXTURE0 = 33984;

    /**
     * There is at most one frame per thread: begin refuses to nest and close removes it, so each
     * entry point's null check doubles as the "capture running" test.
     */
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
    /**
     * This is the class loader bindTexture reflects into. It is held apart from the frame, so it
     * can be set before a capture begins and survives the capture's end.
     */
    private static final ThreadLocal<ClassLoader> DOMAIN = new ThreadLocal<>();

    private LegacyWorldGraphics() {}

    /** A client array: size components per element, stride in elements of the buffer (0 packs them). */
    private record Pointer(int size, int stride, Buffer buffer, boolean unsigned) {
        /**
         * Reads one component of an element at an absolute index from the buffer's current
         * position, so the position never moves. Example: size 3, stride 0, position 0, element 2,
         * component 1 reads index 2*3+1 = 7. Byte data is normalised: unsigned bytes map 0..255 to
         * 0..1, and signed ones are divided by 127, so 127 gives 1.0.
         */
        double get(int element, int component) {
            int step = stride == 0 ? size : stride;
            int index = buffer.position() + element * step + component;
            if (buffer instanceof FloatBuffer floats) return floats.get(index);
            if (buffer instanceof DoubleBuffer doubles) return doubles.get(index);
            if (buffer instanceof ShortBuffer shorts) return shorts.get(index);
            // Any other buffer is cast to ByteBuffer; the pointer setters only ever build float,
            // double, short and byte pointers.
            byte value = ((ByteBuffer) buffer).get(index);
            return unsigned ? (value & 0xFF) / 255.0 : value / 127.0;
        }
    }

    /**
     * This is the snapshot glPushAttrib pushes and glPopAttrib restores. enabled is a separate
     * copy, so glEnable calls after the push do not change it; the current colour is saved too.
     */
    private record Attributes(Set<Integer> enabled, int sourceBlend, int destinationBlend,
                              boolean depthWrite, float lineWidth, int argb) {}

    /**
     * Holds all mutable capture state for one thread. Its accessors work only on the owner thread
     * and only while it is still that thread's current frame.
     */
    public static final class Frame implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        /**
         * Finished primitives; the list keeps growing until takePrimitives clears it.
         */
        private final List<LegacyVertexStream.Primitive> primitives = new ArrayList<>();
        private final List<Text> texts = new ArrayList<>();
        /**
         * Holds one matrix per mode, each starting as identity. matrix() looks up the current mode
         * here.
         */
        private final Map<Integer, Matrix4d> matrices = new HashMap<>(Map.of(
                MODELVIEW, new Matrix4d(), PROJECTION, new Matrix4d(), TEXTURE, new Matrix4d()));
        /**
         * A stack for a mode is created on the first push in that mode, and close requires every
         * stack to be empty again.
         */
        private final Map<Integer, Deque<Matrix4d>> stacks = new HashMap<>();
        private int matrixMode = MODELVIEW;
        /**
         * The capture starts with depth test, face culling and 2D texturing enabled and blending
         * disabled.
         */
        private Set<Integer> enabled = new HashSet<>(Set.of(DEPTH_TEST, CULL_FACE, TEXTURE_2D));
        private final Set<Integer> clientStates = new HashSet<>();
        private final Deque<Attributes> attributes = new ArrayDeque<>();
        /**
         * Blend factors are kept as the raw GL values passed to glBlendFunc; 1 and 0 are the
         * starting pair.
         */
        private int sourceBlend = 1, destinationBlend = 0;
        private boolean depthWrite = true;
        private float lineWidth = 1;
        /**
         * An empty string means untextured.
         */
        private String texture = "";
        /**
         * A value of -1 means no glBegin is open; otherwise this holds the mode given to glBegin.
         */
        private int mode = -1;
        /**
         * Buffer for the primitive being built; finish empties it after each primitive is
         * recorded.
         */
        private final List<LegacyVertexStream.Vertex> vertices = new ArrayList<>();
        /**
         * The current texture coordinate and normal, applied to every later vertex; the normal
         * starts as (0, 0, 1).
         */
        private float u, v, nx, ny, nz = 1;
        /**
         * The current colour, packed as ARGB; -1 has every bit set, which is opaque white.
         */
        private int argb = -1;
        /**
         * Texture-generation planes for S (index 0) and T (index 1). A plane stays null until
         * glTexGen sets it, and emit skips generation for a coordinate that has no plane.
         */
        private final double[][] planes = new double[2][];
        /**
         * Both coordinates start in eye-linear mode.
         */
        private final int[] genModes = {EYE_LINEAR, EYE_LINEAR};
        private Pointer vertexPointer, texturePointer, colorPointer, normalPointer;
        /**
         * The active client texture unit; texture-array state and pointers are recorded only while
         * this is TEXTURE0.
         */
        private int clientTexture = TEXTURE0;

        private Frame() {}

        /** Everything captured so far; the frame keeps it. */
        public List<LegacyVertexStream.Primitive> primitives() { check(); return List.copyOf(primitives); }

        /** Everything captured since the last take; the frame lets go of it. */
        public List<LegacyVertexStream.Primitive> takePrimitives() {
            check();
            // The list is copied before it is cleared, because the backing list is reused for
            // later primitives.
            List<LegacyVertexStream.Primitive> taken = List.copyOf(primitives);
            primitives.clear();
            return taken;
        }

        public List<Text> texts() { check(); return List.copyOf(texts); }

        private void check() {
            // Fails after close, when CURRENT no longer holds this frame, and also when a
            // different thread uses the reference.
            if (Thread.currentThread() != owner || CURRENT.get() != this)
                throw new IllegalStateException("Expired or foreign world capture");
        }

        /** Ends the capture; an open glBegin or an unbalanced matrix stack fails it. */
        @Override public void close() {
            check();
            // The thread-local is removed before the balance checks, so a close that throws still
            // ends the capture and a fresh begin can follow.
            CURRENT.remove();
            if (mode != -1) throw new IllegalStateException("Unfinished legacy primitive " + mode);
            for (Deque<Matrix4d> stack : stacks.values())
                if (!stack.isEmpty()) throw new IllegalStateException("Unbalanced legacy world matrix stack");
        }

        /**
         * Never null, because glMatrixMode only accepts modes that have a matrix.
         */
        private Matrix4d matrix() { return matrices.get(matrixMode); }

        /**
         * Snapshots the state at finish time, so later state changes do not alter primitives
         * already recorded.
         */
        private LegacyVertexStream.RenderState state() {
            return new LegacyVertexStream.RenderState(enabled.contains(BLEND), sourceBlend, destinationBlend,
                    enabled.contains(DEPTH_TEST), depthWrite, enabled.contains(CULL_FACE), lineWidth);
        }

        /**
         * Moves one vertex into eye space and stores it. The position uses the full modelview. The
         * normal uses the modelview's normal matrix (JOML's inverse transpose of the 3x3 part) and
         * is normalised only when nonzero, so a zero normal stays zero instead of becoming NaN.
         * Texture coordinates may be replaced by generated ones, and then pass through the texture
         * matrix.
         */
        private void emit(double x, double y, double z, double s, double t,
                          double normalX, double normalY, double normalZ, int color) {
            Vector4d position = matrices.get(MODELVIEW).transform(new Vector4d(x, y, z, 1));
            Vector3d normal = matrices.get(MODELVIEW).normal(new Matrix3d()).transform(new Vector3d(normalX, normalY, normalZ));
            if (normal.lengthSquared() > 0) normal.normalize();
            double[] coordinates = {s, t};
            for (int coordinate = 0; coordinate < 2; coordinate++) {
                // Generation applies only when the coordinate's enable flag is set and a plane
                // exists; TEXTURE_GEN_S + 1 is TEXTURE_GEN_T.
                if (!enabled.contains(TEXTURE_GEN_S + coordinate) || planes[coordinate] == null) continue;
                double[] plane = planes[coordinate];
                // Object-linear mode uses the untransformed vertex and eye-linear mode uses the
                // modelview result. Any other mode leaves source null and keeps the supplied
                // coordinate.
                Vector4d source = genModes[coordinate] == OBJECT_LINEAR ? new Vector4d(x, y, z, 1)
                        : genModes[coordinate] == EYE_LINEAR ? position : null;
                // The generated coordinate is the plane's dot product with the homogeneous point.
                // Example: plane (1, 0, 0, 0.5) at x = 2 gives 2 + 0.5 = 2.5.
                if (source != null) coordinates[coordinate] = plane[0] * source.x + plane[1] * source.y
                        + plane[2] * source.z + plane[3] * source.w;
            }
            // The coordinates enter as (s, t, 0, 1), so the texture matrix's translation applies
            // to them.
            Vector4d uv = matrices.get(TEXTURE).transform(new Vector4d(coordinates[0], coordinates[1], 0, 1));
            vertices.add(new LegacyVertexStream.Vertex((float) position.x, (float) position.y, (float) position.z,
                    (float) uv.x, (float) uv.y, (float) normal.x, (float) normal.y, (float) normal.z, color));
        }

        private void finish(int primitiveMode) {
            // An empty begin/end pair records nothing. The bound texture is recorded only while
            // TEXTURE_2D is enabled, and as "" otherwise.
            if (!vertices.isEmpty()) primitives.add(new LegacyVertexStream.Primitive(primitiveMode,
                    enabled.contains(TEXTURE_2D) ? texture : "", vertices, state()));
            vertices.clear();
        }
    }

    public static Frame begin() {
        // A second begin on the same thread throws until the first frame is closed.
        if (CURRENT.get() != null) throw new IllegalStateException("Nested legacy world capture");
        Frame frame = new Frame();
        CURRENT.set(frame);
        return frame;
    }

    public static boolean active() { return CURRENT.get() != null; }

    /** Sets the legacy runtime whose textures this thread binds; returns the one it replaces. */
    public static ClassLoader enterLegacy(ClassLoader loader) {
        // Returns the previous loader, so nested enter/leave pairs can restore it through
        // leaveLegacy.
        ClassLoader previous = DOMAIN.get();
        DOMAIN.set(loader);
        return previous;
    }

    public static void leaveLegacy(ClassLoader previous) {
        // A null previous loader removes the entry instead of storing null.
        if (previous == null) DOMAIN.remove(); else DOMAIN.set(previous);
    }

    /** Binds a texture by resource name, for example "minecraft:textures/atlas/blocks.png". */
    public static void texture(String resource) {
        Frame frame = CURRENT.get();
        // The name is stored as given, with no lookup.
        if (frame != null) frame.texture = resource;
    }

    /**
     * Binds a GL texture name: the resource the legacy texture manager holds under that name, or
     * no texture when it holds none.
     */
    public static void bindTexture(int name) {
        Frame frame = CURRENT.get();
        if (frame == null) return;
        // The texture is cleared first, so an unknown GL name, a missing loader or any reflective
        // failure leaves the frame untextured rather than keeping the previous binding.
        frame.texture = "";
        ClassLoader loader = DOMAIN.get();
        if (loader == null) return;
        try {
            // Reaches the texture manager through the legacy client class and the named members,
            // all loaded from the thread's legacy class loader.
            Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
            Object client = minecraft.getMethod("func_71410_x").invoke(null);
            Object manager = client == null ? null : minecraft.getField("field_71446_o").get(client);
            // A null client or manager leaves the texture empty.
            if (manager == null) return;
            // getDeclaredField searches only the manager's own runtime class, and setAccessible
            // allows a non-public field to be read.
            Field objects = manager.getClass().getDeclaredField("field_110585_a");
            objects.setAccessible(true);
            // Scans the map in its iteration order; the first value whose func_110552_b result
            // equals name supplies the key's string form.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) objects.get(manager)).entrySet()) {
                Object texture = entry.getValue();
                // Unboxing makes this a comparison of numeric values, not of Integer identity.
                if ((Integer) texture.getClass().getMethod("func_110552_b").invoke(texture) == name) {
                    frame.texture = entry.getKey().toString();
                    return;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException unknown) {
            // A texture the manager cannot name draws untextured.
        }
    }

    /** Text drawn by the legacy font renderer at (x, y) of the current model space. */
    public static void text(String text, int x, int y, int color, boolean shadow) {
        Frame frame = CURRENT.get();
        // Null text is dropped.
        if (frame == null || text == null) return;
        // The modelview is copied into a new float matrix and translated by (x, y), so later
        // matrix changes do not move text already captured.
        frame.texts.add(new Text(text, new Matrix4f(frame.matrices.get(MODELVIEW)).translate(x, y, 0), color, shadow));
    }

    public static void translate(double x, double y, double z) {
        Frame frame = CURRENT.get();
        if (frame != null) frame.matrix().translate(x, y, z);
    }

    public static void scale(double x, double y, double z) {
        Frame frame = CURRENT.get();
        if (frame != null) frame.matrix().scale(x, y, z);
    }

    /** Rotates by degrees around the axis, which need not be of unit length. */
    public static void rotate(double angle, double x, double y, double z) {
        Frame frame = CURRENT.get();
        // A zero axis is skipped, because normalising it would divide by zero. Otherwise the axis
        // is scaled to unit length: (0, 0, 2) becomes (0, 0, 1). The angle is converted from
        // degrees to radians.
        double length = Math.sqrt(x * x + y * y + z * z);
        if (frame != null && length > 0) frame.matrix().rotate(Math.toRadians(angle), x / length, y / length, z / length);
    }

    static void push() {
        Frame frame = CURRENT.get();
        // Pushes a copy of the current matrix onto the current mode's stack, creating the stack on
        // first use.
        if (frame != null) frame.stacks.computeIfAbsent(frame.matrixMode, ignored -> new ArrayDeque<>())
                .push(new Matrix4d(frame.matrix()));
    }

    static void pop() {
        Frame frame = CURRENT.get();
        if (frame == null) return;
        Deque<Matrix4d> stack = frame.stacks.get(frame.matrixMode);
        // Popping in a mode more times than was pushed in that mode throws.
        if (stack == null || stack.isEmpty()) throw new IllegalStateException("Legacy world matrix stack underflow");
        // set copies the values into the existing matrix, so the object held in matrices stays the
        // same.
        frame.matrix().set(stack.pop());
    }

    static void loadIdentity() {
        Frame frame = CURRENT.get();
        if (frame != null) frame.matrix().identity();
    }

    static void ortho(double left, double right, double bottom, double top, double near, double far) {
        Frame frame = CURRENT.get();
        // JOML multiplies the current matrix by the orthographic projection instead of replacing
        // it.
        if (frame != null) frame.matrix().ortho(left, right, bottom, top, near, far);
    }

    /** The depth of the current matrix stack, counting the current matrix. */
    static int stackDepth() {
        // Outside a capture the depth is 1. Example: after two modelview pushes the depth is 2 + 1
        // = 3.
        Frame frame = CURRENT.get();
        Deque<Matrix4d> stack = frame == null ? null : frame.stacks.get(frame.matrixMode);
        return (stack == null ? 0 : stack.size()) + 1;
    }

    public static void glMatrixMode(int mode) {
        Frame frame = CURRENT.get();
        // Unknown modes are ignored, which keeps matrix() from returning null.
        if (frame != null && frame.matrices.containsKey(mode)) frame.matrixMode = mode;
    }

    // Depth-test changes and attribute pushes and pops also reach a screen capture, which ignores
    // them when none is running.
    public static void glEnable(int capability) {
        // The depth-test change is forwarded even when no world capture is running.
        if (capability == DEPTH_TEST) LegacyGuiGraphics.depthTest(true);
        Frame frame = CURRENT.get();
        if (frame != null) frame.enabled.add(capability);
    }

    public static void glDisable(int capability) {
        if (capability == DEPTH_TEST) LegacyGuiGraphics.depthTest(false);
        Frame frame = CURRENT.get();
        if (frame != null) frame.enabled.remove(capability);
    }

    public static boolean glIsEnabled(int capability) {
        Frame frame = CURRENT.get();
        // Outside a capture, every capability reports as disabled.
        return frame != null && frame.enabled.contains(capability);
    }

    public static void glBlendFunc(int source, int destination) {
        Frame frame = CURRENT.get();
        if (frame == null) return;
        frame.sourceBlend = source;
        frame.destinationBlend = destination;
    }

    public static void glDepthMask(boolean write) {
        Frame frame = CURRENT.get();
        if (frame != null) frame.depthWrite = write;
    }

    public static void glLineWidth(float width) {
        Frame frame = CURRENT.get();
        if (frame != null) frame.lineWidth = width;
    }

    /** Saves every attribute group, whatever the mask. */
    public static void glPushAttrib(int mask) {
        // The mask is passed on to the screen capture, but ignored here.
        LegacyGuiGraphics.pushDepthAttributes(mask);
        Frame frame = CURRENT.get();
        if (frame != null) frame.attributes.push(new Attributes(new HashSet<>(frame.enabled), frame.sourceBlend,
                frame.destinationBlend, frame.depthWrite, frame.lineWidth, frame.argb));
    }

    public static void glPopAttrib() {
        LegacyGuiGraphics.popDepthAttributes();
        Frame frame = CURRENT.get();
        if (frame == null) return;
        // Popping with nothing saved makes ArrayDeque.pop throw.
        Attributes saved = frame.attributes.pop();
        // The saved copy becomes the live set; the snapshot taken at push time is not shared with
        // anything else.
        frame.enabled = saved.enabled();
        frame.sourceBlend = saved.sourceBlend();
        frame.destinationBlend = saved.destinationBlend();
        frame.depthWrite = saved.depthWrite();
        frame.lineWidth = saved.lineWidth();
        frame.argb = saved.argb();
    }

    /** Texture coordinate generation for S and T: the mode; object and eye linear are applied. */
    public static void glTexGeni(int coordinate, int name, int value) {
        Frame frame = CURRENT.get();
        // GEN_S is the first coordinate, so index 0 is S and 1 is T. Any other coordinate falls
        // outside 0..1 and is ignored.
        int index = coordinate - GEN_S;
        if (frame != null && name == GEN_MODE && (index == 0 || index == 1)) frame.genModes[index] = value;
    }

    /** The object or eye plane of S or T. */
    public static void glTexGen(int coordinate, int name, FloatBuffer values) {
        Frame frame = CURRENT.get();
        int index = coordinate - GEN_S;
        // GEN_MODE belongs to glTexGeni. Any other name is stored as the plane, whether object or
        // eye; the mode chosen in glTexGeni decides how emit uses it.
        if (frame == null || name == GEN_MODE || (index != 0 && index != 1)) return;
        int at = values.position();
        // Reads four values by absolute index from the buffer's position, without moving the
        // position.
        frame.planes[index] = new double[] {values.get(at), values.get(at + 1), values.get(at + 2), values.get(at + 3)};
    }

    public static void glBegin(int mode) {
        Frame frame = CURRENT.get();
        if (frame == null) return;
        // A nested glBegin is an error here, not silently merged.
        if (frame.mode != -1) throw new IllegalStateException("glBegin inside glBegin");
        frame.mode = mode;
    }

    public static void glEnd() {
        Frame frame = CURRENT.get();
        if (frame == null) return;
        if (frame.mode == -1) throw new IllegalStateException("glEnd without glBegin");
        // finish runs while the mode is still set, then the frame returns to "no primitive open".
        frame.finish(frame.mode);
        frame.mode = -1;
    }

    /**
     * Two-component vertices get z = 0.
     */
    public static void glVertex2f(float x, float y) { glVertex3d(x, y, 0); }
    public static void glVertex2d(double x, double y) { glVertex3d(x, y, 0); }
    public static void glVertex3f(float x, float y, float z) { glVertex3d(x, y, z); }

    public static void glVertex3d(double x, double y, double z) {
        Frame frame = CURRENT.get();
        if (frame == null) return;
        if (frame.mode == -1) throw new IllegalStateException("glVertex outside glBegin");
        // Each vertex takes whatever texture coordinate, normal and colour were most recently set.
        frame.emit(x, y, z, frame.u, frame.v, frame.nx, frame.ny, frame.nz, frame.argb);
    }

    public static void glTexCoord2f(float u, float v) { glTexCoord2d(u, v); }

    public static void glTexCoord2d(double u, double v) {
        Frame frame = CURRENT.get();
        if (frame == null) return;
        // Coordinates are narrowed to float, like normals, before storage.
        frame.u = (float) u;
        frame.v = (float) v;
    }

    public static void glNormal3f(float x, float y, float z) { glNormal3d(x, y, z); }

    public static void glNormal3d(double x, double y, double z) {
        Frame frame = CURRENT.get();
        if (frame == null) return;
        frame.nx = (float) x;
        frame.ny = (float) y;
        frame.nz = (float) z;
    }

    public static void glColor3f(float red, float green, float blue) { glColor4d(red, green, blue, 1); }
    public static void glColor4f(float red, float green, float blue, float alpha) { glColor4d(red, green, blue, alpha); }
    public static void glColor3d(double red, double green, double blue) { glColor4d(red, green, blue, 1); }

    /** Components are clamped to 0..1 and packed as ARGB. */
    public static void glColor4d(double red, double green, double blue, double alpha) {
        Frame frame = CURRENT.get();
        // Example: red 0.5 packs as round(127.5) = 128. Alpha fills the top byte, so any alpha
        // above about 0.5 makes the packed int negative.
        if (frame != null) frame.argb = channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    public static void glColor3ub(byte red, byte green, byte blue) { glColor4ub(red, green, blue, (byte) 255); }

    /** Bytes are unsigned: (byte) 255 is full intensity. */
    public static void glColor4ub(byte red, byte green, byte blue, byte alpha) {
        // Masking with 0xFF reads each byte as 0..255 before scaling to 0..1.
        glColor4d((red & 0xFF) / 255.0, (green & 0xFF) / 255.0, (blue & 0xFF) / 255.0, (alpha & 0xFF) / 255.0);
    }

    private static int channel(double value) {
        // Values are clamped before scaling: 1.2 gives 255 and -0.3 gives 0.
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    /** Texture coordinate arrays belong to the active client texture unit; only unit 0 is drawn. */
    public static void glEnableClientState(int array) {
        Frame frame = CURRENT.get();
        // A texture-coordinate array toggled while another client unit is active is ignored. Every
        // other array is recorded whatever the unit.
        if (frame != null && (array != TEXTURE_COORD_ARRAY || frame.clientTexture == TEXTURE0)) frame.clientStates.add(array);
    }

    public static void glDisableClientState(int array) {
        Frame frame = CURRENT.get();
        if (frame != null && (array != TEXTURE_COORD_ARRAY || frame.clientTexture == TEXTURE0)) frame.clientStates.remove(array);
    }

    public static void clientActiveTexture(int unit) {
        Frame frame = CURRENT.get();
        // The unit is stored as given, and compared against TEXTURE0 by the texture-array calls.
        if (frame != null) frame.clientTexture = unit;
    }

    // Strides arrive in bytes and are kept in elements of the buffer.
    public static void glVertexPointer(int size, int stride, FloatBuffer buffer) { vertexPointer(new Pointer(size, stride / 4, buffer, false)); }
    /**
     * Example: a 24-byte stride over doubles becomes 24 / 8 = 3 elements.
     */
    public static void glVertexPointer(int size, int stride, DoubleBuffer buffer) { vertexPointer(new Pointer(size, stride / 8, buffer, false)); }
    public static void glTexCoordPointer(int size, int stride, FloatBuffer buffer) { texturePointer(new Pointer(size, stride / 4, buffer, false)); }
    public static void glTexCoordPointer(int size, int stride, ShortBuffer buffer) { texturePointer(new Pointer(size, stride / 2, buffer, false)); }
    /**
     * A byte element is one byte, so the stride is kept unchanged.
     */
    public static void glColorPointer(int size, boolean unsigned, int stride, ByteBuffer buffer) { colorPointer(new Pointer(size, stride, buffer, unsigned)); }
    public static void glColorPointer(int size, int stride, FloatBuffer buffer) { colorPointer(new Pointer(size, stride / 4, buffer, false)); }
    /**
     * Normals always have three components.
     */
    public static void glNormalPointer(int stride, ByteBuffer buffer) { normalPointer(new Pointer(3, stride, buffer, false)); }
    public static void glNormalPointer(int stride, FloatBuffer buffer) { normalPointer(new Pointer(3, stride / 4, buffer, false)); }

    private static void vertexPointer(Pointer pointer) {
        Frame frame = CURRENT.get();
        if (frame != null) frame.vertexPointer = pointer;
    }

    private static void texturePointer(Pointer pointer) {
        Frame frame = CURRENT.get();
        // Texture pointers set while another client unit is active are dropped.
        if (frame != null && frame.clientTexture == TEXTURE0) frame.texturePointer = pointer;
    }

    private static void colorPointer(Pointer pointer) {
        Frame frame = CURRENT.get();
        if (frame != null) frame.colorPointer = pointer;
    }

    private static void normalPointer(Pointer pointer) {
        Frame frame = CURRENT.get();
        if (frame != null) frame.normalPointer = pointer;
    }

    /** Draws count elements of the enabled client arrays as one primitive. */
    public static void glDrawArrays(int mode, int first, int count) {
        Frame frame = CURRENT.get();
        // A draw with no elements does nothing, and records no empty primitive.
        if (frame == null || count <= 0) return;
        // The position array is required; every other array is optional.
        if (!frame.clientStates.contains(VERTEX_ARRAY) || frame.vertexPointer == null)
            throw new IllegalStateException("glDrawArrays without a vertex array");
        // A disabled array falls back to the current texture coordinate, colour or normal, as
        // glVertex would use.
        Pointer texture = frame.clientStates.contains(TEXTURE_COORD_ARRAY) ? frame.texturePointer : null;
        Pointer color = frame.clientStates.contains(COLOR_ARRAY) ? frame.colorPointer : null;
        Pointer normal = frame.clientStates.contains(NORMAL_ARRAY) ? frame.normalPointer : null;
        for (int element = first; element < first + count; element++) {
            Pointer position = frame.vertexPointer;
            // Two-component positions get z = 0.
            double z = position.size() > 2 ? position.get(element, 2) : 0;
            int argb = frame.argb;
            if (color != null) {
                // A three-component colour array is treated as opaque. Example: float (1, 0.5, 0)
                // packs to alpha 255, red 255, green 128, blue 0.
                double alpha = color.size() > 3 ? color.get(element, 3) : 1;
                argb = channel(alpha) << 24 | channel(color.get(element, 0)) << 16
                        | channel(color.get(element, 1)) << 8 | channel(color.get(element, 2));
            }
            // Each element goes through emit exactly as a glVertex call would, including texture
            // generation and the texture matrix.
            frame.emit(position.get(element, 0), position.get(element, 1), z,
                    texture == null ? frame.u : texture.get(element, 0), texture == null ? frame.v : texture.get(element, 1),
                    normal == null ? frame.nx : normal.get(element, 0), normal == null ? frame.ny : normal.get(element, 1),
                    normal == null ? frame.nz : normal.get(element, 2), argb);
        }
        // The whole draw becomes a single primitive in the given mode.
        frame.finish(mode);
    }
}
