/*
 * Builds a Chunk subclass whose block, metadata, tile, height and related accessors forward to the
 * owning World, converting chunk-local x and z to world coordinates. create finds or defines that
 * class in the given loader, constructs it for one chunk position, and copies existing world tile
 * objects for the listed positions into the chunk's field_150816_i map. define writes the class
 * with ASM and passes the bytes to the loader's defineLegacyClass method. forward emits each
 * delegating method, and coordinate emits the chunk-times-16-plus-local arithmetic.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Runtime Forge chunk instances for 1.7.10 tile-entity callbacks. */
final class LegacyChunkFacades {
    private static final String NAME = "github/com/gengyoubo/mfcl/legacy1710/HostChunkFacade";
    private static final String CHUNK = "net/minecraft/world/chunk/Chunk";
    private static final String WORLD = "net/minecraft/world/World";

    static Object create(ClassLoader loader, Object world, int x, int z, List<int[]> tiles)
            throws ReflectiveOperationException {
        // Load-or-define runs under the loader's lock, so only one caller at a time can find the
        // class missing and define it.
        Class<?> type;
        synchronized (loader) { try { type = loader.loadClass(NAME.replace('/', '.')); }
            catch (ClassNotFoundException absent) { type = define(loader); } }
        Class<?> worldType = loader.loadClass(WORLD.replace('/', '.'));
        Object chunk = type.getConstructor(worldType, int.class, int.class)
                .newInstance(world, x, z);
        // With no tile positions, the reflective lookups below are skipped and a bare facade is
        // returned.
        if (tiles.isEmpty()) return chunk;
        Map<Object, Object> map = (Map<Object, Object>) loader.loadClass(CHUNK.replace('/', '.'))
                .getField("field_150816_i").get(chunk);
        Constructor<?> position = loader.loadClass("net.minecraft.world.ChunkPosition")
                .getConstructor(int.class, int.class, int.class);
        Method lookup = worldType.getMethod("func_147438_o", int.class, int.class, int.class);
        for (int[] tile : tiles) {
            Object old = lookup.invoke(world, tile[0], tile[1], tile[2]);
            // Keys are chunk-local, so world x 37 becomes 5 and world x -1 becomes 15; y is kept
            // as given.
            if (old != null) map.put(position.newInstance(
                    tile[0] & 15, tile[1], tile[2] & 15), old);
        }
        return chunk;
    }

    private static Class<?> define(ClassLoader loader) throws ReflectiveOperationException {
        // COMPUTE_MAXS makes ASM recompute stack and local sizes, so the values passed to
        // visitMaxs below do not matter.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // The generated class is public, final, targets the Java 8 class format and extends Chunk,
        // which supplies the fields the forwarders read.
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, NAME, null, CHUNK, null);
        String signature = "(L" + WORLD + ";II)V";
        MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC,
                "<init>", signature, null, null);
        constructor.visitCode();
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitVarInsn(Opcodes.ALOAD, 1);
        constructor.visitVarInsn(Opcodes.ILOAD, 2);
        constructor.visitVarInsn(Opcodes.ILOAD, 3);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, CHUNK,
                "<init>", signature, false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(4, 4);
        constructor.visitEnd();
        forward(writer, "func_150810_a", "(III)Lnet/minecraft/block/Block;", "func_147439_a", 3, false);
        forward(writer, "func_76628_c", "(III)I", "func_72805_g", 3, false);
        forward(writer, "func_150807_a", "(IIILnet/minecraft/block/Block;I)Z", "func_147465_d", 3, true);
        forward(writer, "func_76589_b", "(IIII)Z", "func_72921_c", 3, true);
        forward(writer, "func_150806_e", "(III)Lnet/minecraft/tileentity/TileEntity;", "func_147438_o", 3, false);
        forward(writer, "getTileEntityUnsafe", "(III)Lnet/minecraft/tileentity/TileEntity;", "func_147438_o", 3, false);
        forward(writer, "func_150812_a", "(IIILnet/minecraft/tileentity/TileEntity;)V", "func_147455_a", 3, false);
        forward(writer, "func_150805_f", "(III)V", "func_147475_p", 3, false);
        forward(writer, "func_76611_b", "(II)I", "func_72976_f", 2, false);
        forward(writer, "func_76626_d", "(II)I", "func_72976_f", 2, false);
        forward(writer, "func_76619_d", "(III)Z", "func_72937_j", 3, false);
        writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        // The loader's runtime class must expose a public defineLegacyClass(String, byte[], int,
        // int); otherwise getMethod throws NoSuchMethodException.
        return (Class<?>) loader.getClass().getMethod("defineLegacyClass",
                String.class, byte[].class, int.class, int.class)
                .invoke(loader, NAME.replace('/', '.'), bytes, 0, bytes.length);
    }

    private static void forward(ClassWriter writer, String name, String descriptor, String target,
            int coordinates, boolean flags) {
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null, null);
        method.visitCode();
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitFieldInsn(Opcodes.GETFIELD, CHUNK, "field_76637_e",
                "Lnet/minecraft/world/World;");
        // World x is built from the chunk's field_76635_g times 16 plus argument slot 1, e.g.
        // chunk 3 and local 5 give 53.
        coordinate(method, "field_76635_g", 1);
        // In three-coordinate methods, y in slot 2 passes through unchanged and z is read from
        // slot 3; in two-coordinate methods, z comes from slot 2.
        if (coordinates == 3) method.visitVarInsn(Opcodes.ILOAD, 2);
        coordinate(method, "field_76647_h", coordinates);
        Type[] arguments = Type.getArgumentTypes(descriptor);
        // Slot 0 holds this and slots 1 to coordinates hold the coordinates, so any remaining
        // arguments start just after them; wide types take two slots.
        int slot = coordinates + 1;
        for (int i = coordinates; i < arguments.length; i++) {
            method.visitVarInsn(arguments[i].getOpcode(Opcodes.ILOAD), slot);
            slot += arguments[i].getSize();
        }
        if (flags) method.visitInsn(Opcodes.ICONST_0);
        // Flagged methods append a constant 0 int argument, so "(IIII)Z" calls the world method as
        // "(IIIII)Z".
        String targetDescriptor = flags ? descriptor.replace(")", "I)") : descriptor;
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, WORLD, target, targetDescriptor, false);
        // The return opcode follows the descriptor's return type, which gives RETURN for void
        // methods and ARETURN for object returns.
        method.visitInsn(Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN));
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    private static void coordinate(MethodVisitor method, String field, int slot) {
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitFieldInsn(Opcodes.GETFIELD, CHUNK, field, "I");
        method.visitIntInsn(Opcodes.BIPUSH, 16);
        method.visitInsn(Opcodes.IMUL);
        method.visitVarInsn(Opcodes.ILOAD, slot);
        method.visitInsn(Opcodes.IADD);
    }
}
