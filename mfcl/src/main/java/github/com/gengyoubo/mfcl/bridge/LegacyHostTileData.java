/*
 * Supplies host-side tile data to legacy code when a tile is asked to write itself. writer emits
 * into a generated class a func_145841_b method that forwards the tile and the target compound to
 * write. write fetches the host world's native data for the tile's position and copies it into the
 * compound. When there is no such data, it writes a placeholder id with the coordinates instead.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Writes host tile data into original NBT compounds when they are requested. */
public final class LegacyHostTileData {
    private LegacyHostTileData() {}

    /**
     * The emitted body only loads this and the argument and makes one static call, hence two stack
     * slots and two locals.
     */
    static void writer(ClassWriter writer) {
        MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_145841_b",
                "(Lnet/minecraft/nbt/NBTTagCompound;)V", null, null);
        code.visitCode();
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitVarInsn(Opcodes.ALOAD, 1);
        code.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(LegacyHostTileData.class),
                "write", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
        code.visitInsn(Opcodes.RETURN);
        code.visitMaxs(2, 2);
        code.visitEnd();
    }

    public static void write(Object tile, Object target) throws Exception {
        ClassLoader loader = tile.getClass().getClassLoader();
        Class<?> base = loader.loadClass("net.minecraft.tileentity.TileEntity");
        int x = base.getField("field_145851_c").getInt(tile);
        int y = base.getField("field_145848_d").getInt(tile);
        int z = base.getField("field_145849_e").getInt(tile);
        // The host is looked up from the tile's world, read through func_145831_w. Without a host,
        // or without native data, the placeholder branch runs.
        HostWorldAccess host = LegacyWorlds.hostOrNull(base.getMethod("func_145831_w").invoke(tile));
        byte[] data = host == null ? null : host.nativeTileData(x, y, z);
        Class<?> compound = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
        if (data != null) {
            copy(data, target);
        } else {
            // The placeholder compound holds id "mfcl:host" plus integer x, y and z keys.
            compound.getMethod("func_74778_a", String.class, String.class).invoke(target, "id", "mfcl:host");
            Method integer = compound.getMethod("func_74768_a", String.class, int.class);
            integer.invoke(target, "x", x);
            integer.invoke(target, "y", y);
            integer.invoke(target, "z", z);
        }
    }

    /**
     * Parses the bytes with a size tracker built with the limit 2_097_152, loading classes from
     * target's class loader. It then copies every top-level key into target, replacing keys it
     * already has and leaving its other keys in place.
     */
    static void copy(byte[] data, Object target) throws Exception {
        ClassLoader loader = target.getClass().getClassLoader();
        Class<?> compound = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
        Class<?> tracker = loader.loadClass("net.minecraft.nbt.NBTSizeTracker");
        Object snapshot = loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                .getMethod("func_152457_a", byte[].class, tracker)
                .invoke(null, data, tracker.getConstructor(long.class).newInstance(2_097_152L));
        Method get = compound.getMethod("func_74781_a", String.class);
        Method set = compound.getMethod("func_74782_a", String.class, loader.loadClass("net.minecraft.nbt.NBTBase"));
        for (Object key : (Set<?>) compound.getMethod("func_150296_c").invoke(snapshot)) {
            set.invoke(target, key, get.invoke(snapshot, key));
        }
    }
}
