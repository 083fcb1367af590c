/*
 * Lazily defines a final subclass of the legacy Item class with a private String field, a (String,
 * int, int) constructor and a display-name method returning that string. define asks the loader
 * for the class first and generates and defines the bytes only when loading fails, so a loader
 * that already has the class reuses it. The constructor passes its two ints to two Item methods in
 * order, the stack limit and then the maximum damage.
 */
package github.com.gengyoubo.mfcl.bridge;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Defines, once per legacy runtime, the legacy Item class that stands for a host item in the
 * catalog: built from a display name, a stack limit and a maximum damage.
 */
final class LegacyItemFacades {
    private static final String NAME = "github/com/gengyoubo/mfcl/legacy1710/HostItemFacade";
    private static final String ITEM = "net/minecraft/item/Item";

    private LegacyItemFacades() {}

    /**
     * Returns the class, not an instance; callers construct it with (name, stackLimit, maxDamage).
     */
    static Class<?> define(ClassLoader loader) throws Exception {
        try {
            return loader.loadClass(NAME.replace('/', '.'));
        } catch (ClassNotFoundException absent) {
            // Bytes are generated only on a miss.
            byte[] bytes = bytes();
            return (Class<?>) loader.getClass().getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
                    .invoke(loader, NAME.replace('/', '.'), bytes, 0, bytes.length);
        }
    }

    private static byte[] bytes() {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, NAME, null, ITEM, null);
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "name", "Ljava/lang/String;", null, null).visitEnd();
        // Argument slots are 1 for the name, 2 for the stack limit and 3 for the maximum damage,
        // so new HostItemFacade("Ore", 16, 0) sets limit 16 and damage 0.
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(Ljava/lang/String;II)V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        // The Item constructor runs before any field of the new object is written.
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, ITEM, "<init>", "()V", false);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ALOAD, 1);
        init.visitFieldInsn(Opcodes.PUTFIELD, NAME, "name", "Ljava/lang/String;");
        // setMaxStackSize and setMaxDamage return the item, which is dropped.
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ILOAD, 2);
        init.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ITEM, "func_77625_d", "(I)L" + ITEM + ";", false);
        init.visitInsn(Opcodes.POP);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ILOAD, 3);
        init.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ITEM, "func_77656_e", "(I)L" + ITEM + ";", false);
        init.visitInsn(Opcodes.POP);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        // The ItemStack argument is ignored, so every stack of this item shows the same stored
        // name.
        MethodVisitor name = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_77653_i",
                "(Lnet/minecraft/item/ItemStack;)Ljava/lang/String;", null, null);
        name.visitCode();
        name.visitVarInsn(Opcodes.ALOAD, 0);
        name.visitFieldInsn(Opcodes.GETFIELD, NAME, "name", "Ljava/lang/String;");
        name.visitInsn(Opcodes.ARETURN);
        name.visitMaxs(0, 0);
        name.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }
}
