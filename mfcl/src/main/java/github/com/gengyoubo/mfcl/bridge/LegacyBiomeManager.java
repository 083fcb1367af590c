/*
 * Builds, at runtime and once per class loader, a subclass of the legacy biome manager whose biome
 * methods load a stored world reference and pass it with their arguments to the public static
 * helpers at the bottom of this class. create first tries to load the generated class, and only
 * when that fails emits it with ASM and defines it through the loader's defineLegacyClass method,
 * then instantiates it with the world. The helpers fill grids, rainfall arrays and viability or
 * search results by sampling single-column biomes from LegacyWorlds.biome, reusing caller arrays
 * when they are large enough.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates a subclass of the 1.7.10 biome manager whose biome queries are
 * forwarded to the static helpers of this class.
 */
public final class LegacyBiomeManager {
    /**
     * Internal slash-separated names; replace('/', '.') turns them into the binary names that
     * loadClass expects.
     */
    private static final String NAME = "github/com/gengyoubo/mfcl/legacy1710/HostBiomeManager";
    private static final String BASE = "net/minecraft/world/biome/WorldChunkManager";
    private static final String WORLD = "net/minecraft/world/World";
    private static final String BIOME = "net/minecraft/world/biome/BiomeGenBase";

    private LegacyBiomeManager() {
    }

    static Object create(ClassLoader loader, Object world) throws Exception {
        Class<?> type;
        // Locking on the loader makes the load-then-define sequence atomic for this method, so two
        // callers cannot both define the class; the first call defines it and later ones load it.
        synchronized (loader) {
            try {
                type = loader.loadClass(NAME.replace('/', '.'));
            } catch (ClassNotFoundException missing) {
                type = define(loader);
            }
        }
        // The constructor parameter type is resolved through the same loader, so the world passed
        // in must be an instance of that loader's World class or newInstance fails.
        return type.getConstructor(loader.loadClass(WORLD.replace('/', '.'))).newInstance(world);
    }

    /**
     * Emits a public final class with a private final world field, a constructor that calls the
     * base no-argument constructor and stores its argument, and one forwarding method per
     * overridden query.
     */
    private static Class<?> define(ClassLoader loader) throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, NAME, null, BASE, null);
        cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "world", "L" + WORLD + ";", null, null).visitEnd();
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(L" + WORLD + ";)V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, BASE, "<init>", "()V", false);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ALOAD, 1);
        init.visitFieldInsn(Opcodes.PUTFIELD, NAME, "world", "L" + WORLD + ";");
        init.visitInsn(Opcodes.RETURN);
        // COMPUTE_MAXS recalculates stack and local sizes, so neither these explicit values nor
        // the zeros in forward are relied on.
        init.visitMaxs(2, 2);
        init.visitEnd();

        // Each call passes the overridden method and its descriptor, the helper and its
        // Object-typed descriptor, the cast back to the declared return type (null for primitive
        // results), and the quarter flag.
        forward(cw, "func_76935_a", "(II)L" + BIOME + ";", "biome",
                "(Ljava/lang/Object;II)Ljava/lang/Object;", BIOME, false);
        // Both this method and the next forward to grid; only this one passes true, so it samples
        // every fourth block column while the next samples at full resolution.
        forward(cw, "func_76937_a", "([L" + BIOME + ";IIII)[L" + BIOME + ";",
                "grid", "(Ljava/lang/Object;[Ljava/lang/Object;IIIIZ)[Ljava/lang/Object;", "[L" + BIOME + ";", true);
        forward(cw, "func_76933_b", "([L" + BIOME + ";IIII)[L" + BIOME + ";",
                "grid", "(Ljava/lang/Object;[Ljava/lang/Object;IIIIZ)[Ljava/lang/Object;", "[L" + BIOME + ";", false);
        // This descriptor already ends in a boolean, so the helper's trailing flag comes from the
        // caller rather than from the constant pushed in forward.
        forward(cw, "func_76931_a", "([L" + BIOME + ";IIIIZ)[L" + BIOME + ";",
                "gridCached", "(Ljava/lang/Object;[Ljava/lang/Object;IIIIZ)[Ljava/lang/Object;", "[L" + BIOME + ";", false);
        forward(cw, "func_76936_a", "([FIIII)[F",
                "rainfall", "(Ljava/lang/Object;[FIIII)[F", null, false);
        forward(cw, "func_76940_a", "(IIILjava/util/List;)Z",
                "viable", "(Ljava/lang/Object;IIILjava/util/List;)Z", null, false);
        forward(cw, "func_150795_a", "(IIILjava/util/List;Ljava/util/Random;)Lnet/minecraft/world/ChunkPosition;",
                "find", "(Ljava/lang/Object;IIILjava/util/List;Ljava/util/Random;)Ljava/lang/Object;",
                "net/minecraft/world/ChunkPosition", false);
        cw.visitEnd();
        byte[] bytes = cw.toByteArray();
        // Definition goes through a public defineLegacyClass(String, byte[], int, int) found
        // reflectively on the loader's runtime class; a loader without it fails here with
        // NoSuchMethodException.
        return (Class<?>) loader.getClass().getMethod(
                "defineLegacyClass", String.class, byte[].class, int.class, int.class
        ).invoke(loader, NAME.replace('/', '.'), bytes, 0, bytes.length);
    }

    private static void forward(
            ClassWriter cw,
            String method,
            String descriptor,
            String helper,
            String helperDescriptor,
            String castResult,
            boolean gridQuarter
    ) {
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, method, descriptor, null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, NAME, "world", "L" + WORLD + ";");
        // Slot 0 holds this, so arguments start at slot 1; getSize advances by two for long or
        // double and by one otherwise, and getOpcode(ILOAD) picks the matching load, e.g. ALOAD
        // for the array and ILOAD for the ints.
        int slot = 1;
        for (org.objectweb.asm.Type argument : org.objectweb.asm.Type.getArgumentTypes(descriptor)) {
            mv.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
            slot += argument.getSize();
        }
        if (method.equals("func_76937_a") || method.equals("func_76933_b")) {
            // Pass the quarter-resolution flag as the helper's trailing boolean.
            mv.visitInsn(gridQuarter ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
        }
        // The helper is called statically on this class, so LegacyBiomeManager must be resolvable
        // from the loader that defines the generated class.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, org.objectweb.asm.Type.getInternalName(LegacyBiomeManager.class),
                helper, helperDescriptor, false);
        // The helpers return Object or Object[], so a CHECKCAST to the declared type is needed
        // before the reference return passes verification; primitive results skip it.
        if (castResult != null) mv.visitTypeInsn(Opcodes.CHECKCAST, castResult);
        mv.visitInsn(org.objectweb.asm.Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN));
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    public static Object biome(Object world, int x, int z) { return LegacyWorlds.biome(world, x, z); }

    /**
     * A new array is allocated only when none is given or it is too short, using the biome class
     * from the world's own loader so the result passes the generated cast to the biome array type;
     * slots past width * height in a longer array are left untouched.
     */
    public static Object[] grid(Object world, Object[] reusable, int x, int z, int width, int height, boolean quarter) {
        // multiplyExact throws ArithmeticException instead of wrapping when width times height
        // overflows int.
        int size = Math.multiplyExact(width, height);
        if (reusable == null || reusable.length < size) {
            try {
                reusable = (Object[]) Array.newInstance(world.getClass().getClassLoader().loadClass(BIOME.replace('/', '.')), size);
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException(exception);
            }
        }
        for (int dz = 0; dz < height; dz++) {
            for (int dx = 0; dx < width; dx++) {
                // Filled row by row along z. Shift binds looser than addition, so quarter mode
                // samples (x + dx) << 2: with x = 3 and dx = 1 that is block 16, versus block 4 at
                // full resolution.
                reusable[dx + dz * width] = biome(world, quarter ? x + dx << 2 : x + dx,
                        quarter ? z + dz << 2 : z + dz);
            }
        }
        return reusable;
    }

    public static Object[] gridCached(Object world, Object[] reusable, int x, int z, int width, int height, boolean cache) {
        // Delegates with quarter set to false, so the result matches a full-resolution grid call.
        return grid(world, reusable, x, z, width, height, false);
    }

    public static float[] rainfall(Object world, float[] reusable, int x, int z, int width, int height) {
        int size = Math.multiplyExact(width, height);
        if (reusable == null || reusable.length < size) reusable = new float[size];
        try {
            // The rainfall value is read from a public float field on each biome object, looked up
            // reflectively once before the loop.
            Field rainfall = world.getClass().getClassLoader()
                    .loadClass(BIOME.replace('/', '.')).getField("field_76751_G");
            for (int dz = 0; dz < height; dz++) for (int dx = 0; dx < width; dx++) {
                // Worked step for the line below: 0.8 gives 0.8 * 65536 = 52428.8, truncated to
                // 52428 and divided back to about 0.79999; anything that lands above 1 is clamped
                // to 1.
                float value = rainfall.getFloat(biome(world, x + dx, z + dz));
                // Truncates to steps of 1/65536 and caps the result at 1.
                reusable[dx + dz * width] = Math.min(1F, (int) (value * 65536F) / 65536F);
            }
            return reusable;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static boolean viable(Object world, int x, int z, int radius, List<?> allowed) {
        // Walks cells from (x - radius) >> 2 to (x + radius) >> 2 on each axis, an arithmetic
        // shift that floors negatives; for x = 10 and radius = 3 that is cells 1 to 3, sampled at
        // blocks 4, 8 and 12. The first sample outside allowed ends the scan with false, and a
        // range left empty by a negative radius returns true.
        for (int qz = z - radius >> 2; qz <= z + radius >> 2; qz++) for (int qx = x - radius >> 2; qx <= x + radius >> 2; qx++) {
            if (!allowed.contains(biome(world, qx << 2, qz << 2))) return false;
        }
        return true;
    }

    public static Object find(Object world, int x, int z, int radius, List<?> allowed, Random random) {
        Object found = null;
        int seen = 0;
        try {
            Constructor<?> position = world.getClass().getClassLoader()
                    .loadClass("net.minecraft.world.ChunkPosition").getConstructor(int.class, int.class, int.class);
            for (int qz = z - radius >> 2; qz <= z + radius >> 2; qz++) for (int qx = x - radius >> 2; qx <= x + radius >> 2; qx++) {
                // Same cell walk as viable. The first allowed cell is always taken; each later one
                // replaces it when random.nextInt(seen + 1) returns 0, where seen counts positions
                // chosen so far. No match leaves null, and a result has y fixed at 0 with block
                // coordinates qx << 2 and qz << 2.
                if (allowed.contains(biome(world, qx << 2, qz << 2)) && (found == null || random.nextInt(seen + 1) == 0)) {
                    found = position.newInstance(qx << 2, 0, qz << 2);
                    seen++;
                }
            }
            return found;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
