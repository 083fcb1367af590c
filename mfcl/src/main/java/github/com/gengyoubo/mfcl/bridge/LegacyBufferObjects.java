/*
 * Emulates legacy GL buffer objects in heap memory so that calls passing a buffer offset can
 * become client-side array pointers. Each owner class gets a Domain that maps integer names to
 * native-order ByteBuffers and maps targets to the bound name. Every access to those maps holds
 * the Domain's monitor. Callers generate or bind a name, then fill it through glBufferData or
 * glBufferSubData on a bound target. The pointer methods then resolve the GL_ARRAY_BUFFER binding
 * into a typed view positioned at the offset and hand it to LegacyWorldGraphics.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

// The ClassValue domains give each owner class its own independent set of
// buffer names and bindings.
public final class LegacyBufferObjects {
    private static final int ARRAY_BUFFER = 34962;
    private static final int BUFFER_SIZE = 34660;
    private static final int GL_BYTE = 5120;
    private static final int GL_UNSIGNED_BYTE = 5121;
    private static final int GL_SHORT = 5122;
    private static final int GL_INT = 5124;
    private static final int GL_FLOAT = 5126;
    private static final int GL_DOUBLE = 5130;

    /**
     * Per-owner state where next starts at 1, so the name 0 stays free to mean no buffer, the same
     * convention bindings and bound() use for an unbind.
     */
    private static final class Domain {
        private int next = 1;
        private final Map<Integer, ByteBuffer> buffers = new HashMap<Integer, ByteBuffer>();
        /**
         * Maps a target to the name last bound to it; a value of 0 marks an explicit unbind or a
         * deleted buffer.
         */
        private final Map<Integer, Integer> bindings = new HashMap<Integer, Integer>();

        /**
         * The new name gets zero-capacity storage right away, so glIsBuffer reports it before any
         * data is loaded.
         */
        synchronized int generate() {
            int id = next++;
            buffers.put(Integer.valueOf(id), empty());
            return id;
        }

        synchronized ByteBuffer bound(int target) {
            Integer id = bindings.get(Integer.valueOf(target));
            // Yields null when the target was never bound or is bound to 0, which the pointer and
            // size methods treat as no buffer.
            return id == null || id.intValue() == 0 ? null : buffers.get(id);
        }
    }

    /**
     * computeValue runs lazily per owner class, so the first call for an owner creates its empty
     * Domain.
     */
    private static final ClassValue<Domain> DOMAINS = new ClassValue<Domain>() {
        protected Domain computeValue(Class<?> type) {
            return new Domain();
        }
    };

    private LegacyBufferObjects() {}

    private static ByteBuffer empty() { return ByteBuffer.allocate(0).order(ByteOrder.nativeOrder()); }

    private static Domain domain(Class<?> owner) { return DOMAINS.get(owner); }

    public static int glGenBuffers(Class<?> owner) { return domain(owner).generate(); }

    public static void glGenBuffers(Class<?> owner, IntBuffer out) {
        // Absolute puts fill every slot from position to limit and leave the IntBuffer's position
        // unchanged; for example, position 2 and limit 5 write three fresh names into indices 2, 3
        // and 4.
        for (int i = out.position(); i < out.limit(); i++) out.put(i, glGenBuffers(owner));
    }

    public static void glBindBuffer(Class<?> owner, int target, int buffer) {
        Domain d = domain(owner);
        synchronized (d) {
            // Binding a name that was never generated creates empty storage for it, so later data
            // calls have an entry to replace; binding 0 only records the unbind.
            if (buffer != 0) d.buffers.putIfAbsent(Integer.valueOf(buffer), empty());
            d.bindings.put(Integer.valueOf(target), Integer.valueOf(buffer));
        }
    }

    public static boolean glIsBuffer(Class<?> owner, int buffer) {
        Domain d = domain(owner);
        synchronized (d) { return d.buffers.containsKey(Integer.valueOf(buffer)); }
    }

    public static void glDeleteBuffers(Class<?> owner, int buffer) {
        Domain d = domain(owner);
        synchronized (d) {
            d.buffers.remove(Integer.valueOf(buffer));
            // Targets still pointing at the deleted name are reset to 0, so store() cannot
            // re-create the deleted name through a stale binding.
            d.bindings.replaceAll((target, bound) -> bound.intValue() == buffer ? Integer.valueOf(0) : bound);
        }
    }

    public static void glDeleteBuffers(Class<?> owner, IntBuffer buffers) {
        for (int i = buffers.position(); i < buffers.limit(); i++) glDeleteBuffers(owner, buffers.get(i));
    }

    public static int glGetBufferParameteri(Class<?> owner, int target, int pname) {
        ByteBuffer data = domain(owner).bound(target);
        // Only the size query is answered, giving the storage capacity in bytes; any other pname,
        // or an unbound target, yields 0.
        return pname == BUFFER_SIZE && data != null ? data.capacity() : 0;
    }

    public static void glBufferData(Class<?> owner, int target, long size, int usage) {
        // Replaces the bound storage with a zero-filled buffer of size bytes and ignores usage; a
        // size above Integer.MAX_VALUE makes toIntExact throw ArithmeticException.
        store(owner, target, ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.nativeOrder()));
    }

    public static void glBufferData(Class<?> owner, int target, Buffer data, int usage) {
        store(owner, target, copy(data));
    }

    public static void glBufferSubData(Class<?> owner, int target, long offset, Buffer data) {
        Domain d = domain(owner);
        synchronized (d) {
            ByteBuffer storage = d.bound(target);
            if (storage == null) throw new IllegalStateException("glBufferSubData without a bound buffer for target " + target);
            ByteBuffer bytes = copy(data);
            // Writing through a duplicate moves only the duplicate's position, so the stored
            // buffer keeps position 0 for later views. Storage never grows, so data that runs past
            // capacity makes put throw BufferOverflowException.
            ByteBuffer destination = storage.duplicate().order(ByteOrder.nativeOrder());
            destination.position(Math.toIntExact(offset));
            destination.put(bytes);
        }
    }

    /**
     * Rejects a target bound to nothing or to 0 instead of creating storage, so data calls need a
     * prior glBindBuffer with a nonzero name.
     */
    private static void store(Class<?> owner, int target, ByteBuffer data) {
        Domain d = domain(owner);
        synchronized (d) {
            Integer id = d.bindings.get(Integer.valueOf(target));
            if (id == null || id.intValue() == 0) throw new IllegalStateException("glBufferData without a bound buffer for target " + target);
            d.buffers.put(id, data);
        }
    }

    /**
     * Copies the remaining elements into a new heap buffer sized by element width; for example, a
     * FloatBuffer with 6 remaining gives 24 bytes. Reading from duplicates leaves the caller's
     * position untouched, and null gives empty storage.
     */
    private static ByteBuffer copy(Buffer source) {
        if (source == null) return empty();
        int elements = source.remaining();
        ByteBuffer out;
        if (source instanceof ByteBuffer) {
            out = ByteBuffer.allocate(elements); out.put(((ByteBuffer)source).duplicate());
        }
        else if (source instanceof FloatBuffer) {
            out = ByteBuffer.allocate(elements * 4).order(ByteOrder.nativeOrder());
            out.asFloatBuffer().put(((FloatBuffer)source).duplicate());
        }
        else if (source instanceof IntBuffer) {
            out = ByteBuffer.allocate(elements * 4).order(ByteOrder.nativeOrder());
            out.asIntBuffer().put(((IntBuffer)source).duplicate());
        }
        else if (source instanceof ShortBuffer) {
            out = ByteBuffer.allocate(elements * 2).order(ByteOrder.nativeOrder());
            out.asShortBuffer().put(((ShortBuffer)source).duplicate());
        }
        else if (source instanceof DoubleBuffer) {
            out = ByteBuffer.allocate(elements * 8).order(ByteOrder.nativeOrder());
            out.asDoubleBuffer().put(((DoubleBuffer)source).duplicate());
        }
        else throw new IllegalArgumentException("Unsupported legacy buffer data " + source.getClass().getName());
        // In the ByteBuffer branch the put advanced out's position, so clear() rewinds it to 0
        // with the limit at capacity; the final order call sets native order for that branch too.
        out.clear(); return out.order(ByteOrder.nativeOrder());
    }

    /**
     * Interprets the current GL_ARRAY_BUFFER storage as elements of the given type starting at a
     * byte offset. The view shares the stored bytes, so later glBufferSubData writes show through
     * it.
     */
    private static Buffer view(Class<?> owner, int type, long offset, String call) {
        ByteBuffer data = domain(owner).bound(ARRAY_BUFFER);
        if (data == null) throw new IllegalStateException(call + " with a buffer offset but no bound GL_ARRAY_BUFFER");
        ByteBuffer bytes = data.duplicate().order(ByteOrder.nativeOrder());
        int start = Math.toIntExact(offset);
        Buffer buffer;
        switch (type) {
            case GL_FLOAT: buffer = bytes.asFloatBuffer(); break;
            case GL_BYTE:
            case GL_UNSIGNED_BYTE: buffer = bytes; break;
            case GL_SHORT: buffer = bytes.asShortBuffer(); break;
            case GL_INT: buffer = bytes.asIntBuffer(); break;
            case GL_DOUBLE: buffer = bytes.asDoubleBuffer(); break;
            default: throw new UnsupportedOperationException(call + " type " + type);
        }
        // Converts the byte offset to an element index; for example, GL_FLOAT at offset 12 gives
        // element size 4 and position 3, while offset 10 is rejected as unaligned.
        int size = type == GL_DOUBLE ? 8 : type == GL_FLOAT || type == GL_INT ? 4 : type == GL_SHORT ? 2 : 1;
        if (start % size != 0) throw new UnsupportedOperationException(call + " offset " + start + " is not aligned to its element type");
        return buffer.position(start / size);
    }

    public static void glVertexPointer(Class<?> owner, int size, int type, int stride, long offset) {
        Buffer view = view(owner, type, offset, "glVertexPointer");
        // Only float or double data is forwarded, so other types that view() accepts still fail
        // here.
        if (view instanceof FloatBuffer) LegacyWorldGraphics.glVertexPointer(size, stride, (FloatBuffer)view);
        else if (view instanceof DoubleBuffer) LegacyWorldGraphics.glVertexPointer(size, stride, (DoubleBuffer)view);
        else throw new UnsupportedOperationException("glVertexPointer type " + type);
    }

    public static void glTexCoordPointer(Class<?> owner, int size, int type, int stride, long offset) {
        Buffer view = view(owner, type, offset, "glTexCoordPointer");
        // Texture coordinates accept GL_FLOAT or GL_SHORT data only.
        if (view instanceof FloatBuffer) LegacyWorldGraphics.glTexCoordPointer(size, stride, (FloatBuffer)view);
        else if (view instanceof ShortBuffer) LegacyWorldGraphics.glTexCoordPointer(size, stride, (ShortBuffer)view);
        else throw new UnsupportedOperationException("glTexCoordPointer type " + type);
    }

    public static void glNormalPointer(Class<?> owner, int type, int stride, long offset) {
        Buffer view = view(owner, type, offset, "glNormalPointer");
        // GL_UNSIGNED_BYTE also maps to a ByteBuffer in view(), but the type check sends it to the
        // exception; only GL_BYTE normals pass.
        if (view instanceof FloatBuffer) LegacyWorldGraphics.glNormalPointer(stride, (FloatBuffer)view);
        else if (view instanceof ByteBuffer && type == GL_BYTE) LegacyWorldGraphics.glNormalPointer(stride, (ByteBuffer)view);
        else throw new UnsupportedOperationException("glNormalPointer type " + type);
    }

    public static void glColorPointer(Class<?> owner, int size, int type, int stride, long offset) {
        Buffer view = view(owner, type, offset, "glColorPointer");
        // Float data or GL_UNSIGNED_BYTE bytes pass, the latter with the extra true argument;
        // signed bytes fall through to the exception.
        if (view instanceof FloatBuffer) LegacyWorldGraphics.glColorPointer(size, stride, (FloatBuffer)view);
        else if (view instanceof ByteBuffer && type == GL_UNSIGNED_BYTE) LegacyWorldGraphics.glColorPointer(size, true, stride, (ByteBuffer)view);
        else throw new UnsupportedOperationException("glColorPointer type " + type);
    }
}
