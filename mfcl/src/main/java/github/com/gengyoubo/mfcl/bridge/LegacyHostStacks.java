/*
 * Generates at runtime a final subclass of the legacy Item class, defines it through the legacy
 * loader's defineLegacyClass method and registers one instance under KEY. The generated item's
 * stack-limit method calls back into limit(Object) here, which reads an integer from the stack's
 * tag by reflection. install does its work inside services.items().inLegacy and returns early once
 * the registry holds KEY, so calling it again leaves the first item in place.
 */
package github.com.gengyoubo.mfcl.bridge;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The legacy item "mfcl_host:inventory/stack" that carries a host stack through legacy
 * inventories; its stack limit is the host stack's, stored in the stack's tag.
 */
public final class LegacyHostStacks {
    static final String KEY = "mfcl_host:inventory/stack";
    /**
     * Internal name with slashes as ASM needs it; dots replace slashes before the loader defines
     * it.
     */
    private static final String NAME = "github/com/gengyoubo/mfcl/legacy1710/HostInventoryStack";
    /**
     * Tag key that limit reads the stack limit from.
     */
    private static final String LIMIT = "mfcl_stack_limit";

    private LegacyHostStacks() {}

    /** Registers the item once per legacy runtime. */
    public static void install(LegacyServices services) throws Exception {
        services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            // An item already under KEY for this loader means the class was defined before.
            if (LegacyHostRegistry.item(loader, KEY) != null) return null;
            // COMPUTE_MAXS replaces the visitMaxs(0, 0) placeholders with computed sizes; neither
            // method body branches, so no stack map frames are needed.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, NAME, null, "net/minecraft/item/Item", null);
            MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            init.visitCode();
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/item/Item", "<init>", "()V", false);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(0, 0);
            init.visitEnd();
            MethodVisitor limit = writer.visitMethod(Opcodes.ACC_PUBLIC, "getItemStackLimit",
                    "(Lnet/minecraft/item/ItemStack;)I", null, null);
            limit.visitCode();
            // Slot 0 is this, slot 1 the ItemStack argument, passed on unchanged.
            limit.visitVarInsn(Opcodes.ALOAD, 1);
            // The descriptor takes Object, so the generated code needs no cast to reach limit.
            limit.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(LegacyHostStacks.class), "limit",
                    "(Ljava/lang/Object;)I", false);
            limit.visitInsn(Opcodes.IRETURN);
            limit.visitMaxs(0, 0);
            limit.visitEnd();
            writer.visitEnd();
            byte[] bytes = writer.toByteArray();
            // defineLegacyClass is looked up on the loader's own class, since it is not a
            // ClassLoader method; the whole byte array is passed.
            Class<?> type = (Class<?>) loader.getClass().getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class)
                    .invoke(loader, NAME.replace('/', '.'), bytes, 0, bytes.length);
            LegacyHostRegistry.registerItem(loader, KEY, type.getConstructor().newInstance());
            return null;
        });
    }

    /** The stack limit in the stack's tag; 64 for a stack without one. */
    public static int limit(Object stack) {
        try {
            // A null stack counts as a stack without a tag.
            Object tag = stack == null ? null : stack.getClass().getField("field_77990_d").get(stack);
            if (tag == null || !(Boolean) tag.getClass().getMethod("func_74764_b", String.class).invoke(tag, LIMIT)) return 64;
            return (Integer) tag.getClass().getMethod("func_74762_e", String.class).invoke(tag, LIMIT);
        } catch (ReflectiveOperationException failure) {
            // Reflection failures become unchecked, so limit declares no exception for the
            // generated caller.
            throw new IllegalStateException("Cannot read the host stack limit", failure);
        }
    }
}
