/*
 * Creates statistics objects of a StatisticsFile subclass generated at run time, whose two
 * overridden methods call back into update and read here. create loads HostPlayerStatistics from
 * the given loader, or builds it with ASM and defines it there. It then instantiates it with the
 * file and, when a player is given, records that player in OWNERS. update passes the amount to the
 * entry in the StatFileWriter map and forwards it to a non-client host for owned statistics. read
 * asks the host first and otherwise falls back to that map.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class LegacyPlayerStatistics {
    /**
     * Weak keys and weak values mean an entry disappears once either the statistics object or its
     * player is collected.
     */
    private static final Map<Object, Object> OWNERS = new MapMaker().weakKeys().weakValues().makeMap();

    private LegacyPlayerStatistics() {
    }

    public static Object create(ClassLoader loader, File file) throws Exception {
        return create(loader, file, null);
    }

    public static Object create(ClassLoader loader, File file, Object player) throws Exception {
        // The class is generated once per loader, and later calls find it through loadClass.
        String name = "github.com.gengyoubo.mfcl.legacy1710.HostPlayerStatistics";
        Class<?> type;
        try {
            type = loader.loadClass(name);
        } catch (ClassNotFoundException ignored) {
            // Generate a StatisticsFile subclass whose write and read calls are routed back into this class
            String path = name.replace('.', '/');
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, path, null, "net/minecraft/stats/StatisticsFile", null);
            MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(Ljava/io/File;)V", null, null);
            constructor.visitCode();
            constructor.visitVarInsn(Opcodes.ALOAD, 0);
            constructor.visitInsn(Opcodes.ACONST_NULL);
            constructor.visitVarInsn(Opcodes.ALOAD, 1);
            // The generated constructor takes only a File and passes a null server and that file
            // to the StatisticsFile constructor.
            constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/stats/StatisticsFile", "<init>", "(Lnet/minecraft/server/MinecraftServer;Ljava/io/File;)V", false);
            constructor.visitInsn(Opcodes.RETURN);
            // The maximums are three stack slots for this, null and the file, and two locals.
            constructor.visitMaxs(3, 2);
            constructor.visitEnd();
            // The override passes this, the statistic from local 2 and the amount from local 3 to
            // update. The player argument in local 1 is not passed on.
            MethodVisitor update = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_150873_a", "(Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/stats/StatBase;I)V", null, null);
            update.visitCode();
            update.visitVarInsn(Opcodes.ALOAD, 0);
            update.visitVarInsn(Opcodes.ALOAD, 2);
            update.visitVarInsn(Opcodes.ILOAD, 3);
            update.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(LegacyPlayerStatistics.class), "update", "(Ljava/lang/Object;Ljava/lang/Object;I)V", false);
            update.visitInsn(Opcodes.RETURN);
            update.visitMaxs(3, 4);
            update.visitEnd();
            // The override returns the int that read gives for this and the statistic.
            MethodVisitor read = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_77444_a", "(Lnet/minecraft/stats/StatBase;)I", null, null);
            read.visitCode();
            read.visitVarInsn(Opcodes.ALOAD, 0);
            read.visitVarInsn(Opcodes.ALOAD, 1);
            read.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(LegacyPlayerStatistics.class), "read", "(Ljava/lang/Object;Ljava/lang/Object;)I", false);
            read.visitInsn(Opcodes.IRETURN);
            read.visitMaxs(2, 2);
            read.visitEnd();
            writer.visitEnd();
            byte[] bytes = writer.toByteArray();
            // The loader's runtime class must have a public defineLegacyClass(String, byte[], int,
            // int), which is found and called through reflection.
            type = (Class<?>) loader.getClass()
                    .getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
                    .invoke(loader, name, bytes, 0, bytes.length);
        }
        Object result = type.getConstructor(File.class).newInstance(file);
        if (player != null) {
            // Without a player, update and read use only the local map.
            OWNERS.put(result, player);
        }
        return result;
    }

    public static void update(Object statistics, Object statistic, int amount) throws Exception {
        ClassLoader loader = statistics.getClass().getClassLoader();
        // The map is declared on StatFileWriter, so getDeclaredField on that class and
        // setAccessible are needed.
        Field field = loader.loadClass("net.minecraft.stats.StatFileWriter").getDeclaredField("field_150875_a");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Object, Object> values = (Map<Object, Object>) field.get(statistics);
        Object tuple = values.get(statistic);
        // A missing entry gets a new no-argument TupleIntJsonSerializable before func_151188_a is
        // called on it.
        if (tuple == null) {
            tuple = loader.loadClass("net.minecraft.util.TupleIntJsonSerializable").getConstructor().newInstance();
            values.put(statistic, tuple);
        }
        tuple.getClass().getMethod("func_151188_a", int.class).invoke(tuple, amount);
        Object player = OWNERS.get(statistics);
        if (player != null) {
            Object world = loader.loadClass("net.minecraft.entity.Entity").getField("field_70170_p").get(player);
            HostWorldAccess host = LegacyWorlds.hostOrNull(world);
            // The value is forwarded only to a host that isn't client-side. It is keyed by the
            // player's func_110124_au UUID and the statistic's field_75975_e string.
            if (host != null && !host.clientSide()) {
                host.statistic((UUID) player.getClass().getMethod("func_110124_au").invoke(player),
                        (String) loader.loadClass("net.minecraft.stats.StatBase").getField("field_75975_e").get(statistic), amount);
            }
        }
    }

    public static int read(Object statistics, Object statistic) throws Exception {
        ClassLoader loader = statistics.getClass().getClassLoader();
        Object player = OWNERS.get(statistics);
        if (player != null) {
            HostWorldAccess host = LegacyWorlds.hostOrNull(loader.loadClass("net.minecraft.entity.Entity").getField("field_70170_p").get(player));
            // No host, or a null answer from it, falls through to the local map, and a statistic
            // with no entry reads as 0.
            Integer value = host == null ? null : host.statistic(
                    (UUID) player.getClass().getMethod("func_110124_au").invoke(player),
                    (String) loader.loadClass("net.minecraft.stats.StatBase").getField("field_75975_e").get(statistic));
            if (value != null) {
                return value;
            }
        }
        Field field = loader.loadClass("net.minecraft.stats.StatFileWriter").getDeclaredField("field_150875_a");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Object, Object> values = (Map<Object, Object>) field.get(statistics);
        Object tuple = values.get(statistic);
        return tuple == null ? 0 : (int) tuple.getClass().getMethod("func_151189_a").invoke(tuple);
    }
}
