/*
 * Generates at runtime a pickaxe item class inside the original loader whose durability is
 * answered by host code. install registers one instance under PICKAXE and maps it to an Access
 * callback. The generated getMaxDamage calls back into maxDamage here, which finds the Access
 * through the stack's item; usable and damage route the same way. The map holds items as weak
 * keys, and close drops every item whose class came from a given loader.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Defines and registers original tool items whose state is served by the host. */
public final class LegacyHostTools {
    public static final String PICKAXE = "mfcl_host:tool/pickaxe";
    /**
     * Items are weak keys, so an item from a discarded loader does not keep its Access reachable.
     * The synchronized wrapper guards single calls, but close locks the map itself because
     * iterating keySet with removeIf is a compound operation.
     */
    private static final Map<Object, Access> TOOLS = Collections.synchronizedMap(new WeakHashMap<>());

    private LegacyHostTools() {}

    static void close(ClassLoader loader) {
        synchronized (TOOLS) { TOOLS.keySet().removeIf(item -> item.getClass().getClassLoader() == loader); }
    }

    public static void install(LegacyServices services, Access access) throws Exception {
        services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            // Emits a public final subclass of ItemPickaxe. Its no-arg constructor passes the IRON
            // tool material to the parent, and its getMaxDamage(ItemStack) override forwards the
            // stack to the static maxDamage below.
            String name = "github/com/gengyoubo/mfcl/legacy1710/HostPickaxe";
            String parent = "net/minecraft/item/ItemPickaxe";
            String material = "net/minecraft/item/Item$ToolMaterial";
            // COMPUTE_MAXS lets ASM work out stack and local sizes, which is why visitMaxs is
            // given zeros.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
                    name, null, parent, null);
            MethodVisitor ctor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            ctor.visitCode();
            ctor.visitVarInsn(Opcodes.ALOAD, 0);
            ctor.visitFieldInsn(Opcodes.GETSTATIC, material, "IRON", "L" + material + ";");
            ctor.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", "(L" + material + ";)V", false);
            ctor.visitInsn(Opcodes.RETURN); ctor.visitMaxs(0, 0); ctor.visitEnd();
            MethodVisitor max = writer.visitMethod(Opcodes.ACC_PUBLIC, "getMaxDamage",
                    "(Lnet/minecraft/item/ItemStack;)I", null, null);
            max.visitCode();
            max.visitVarInsn(Opcodes.ALOAD, 1);
            max.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(LegacyHostTools.class),
                    "maxDamage", "(Ljava/lang/Object;)I", false);
            max.visitInsn(Opcodes.IRETURN); max.visitMaxs(0, 0); max.visitEnd();
            writer.visitEnd();
            byte[] bytes = writer.toByteArray();
            // Defined through the loader's own defineLegacyClass, so the new class links against
            // that loader's original item classes; the whole byte array is passed with offset 0.
            Class<?> type = (Class<?>) loader.getClass().getMethod("defineLegacyClass",
                    String.class, byte[].class, int.class, int.class)
                    .invoke(loader, name.replace('/', '.'), bytes, 0, bytes.length);
            Object item = type.getConstructor().newInstance();
            LegacyHostRegistry.registerItem(loader, PICKAXE, item);
            // Stored only after registration returns, so a registration failure leaves no Access
            // entry.
            TOOLS.put(item, access);
            return null;
        });
    }

    /**
     * Resolves the stack's item through func_77973_b and looks it up. A null stack, or an item
     * that is not a host tool, yields null; reflection failures become IllegalStateException.
     */
    private static Access access(Object stack) {
        if (stack == null) return null;
        try { return TOOLS.get(stack.getClass().getMethod("func_77973_b").invoke(stack)); }
        catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot resolve host tool", failure);
        }
    }

    /**
     * True only for stacks whose item is mapped in TOOLS.
     */
    public static boolean supports(Object stack) { return access(stack) != null; }

    /**
     * Requires a supported stack, since access returns null otherwise. Any exception from the
     * lookup or the callback is wrapped in IllegalStateException, as in usable and damage.
     */
    public static int maxDamage(Object stack) {
        try { return access(stack).maxDamage(stack); }
        catch (Exception failure) { throw new IllegalStateException("Cannot read host tool durability", failure); }
    }

    public static boolean usable(Object stack) {
        try { return access(stack).usable(stack); }
        catch (Exception failure) { throw new IllegalStateException("Cannot read host tool state", failure); }
    }

    /**
     * Takes amount first, while Access.damage takes it second.
     */
    public static Object damage(int amount, Object stack, Object world) {
        try { return access(stack).damage(stack, amount, world); }
        catch (Exception failure) { throw new IllegalStateException("Cannot damage host tool", failure); }
    }

    /**
     * Callbacks the host provides for an installed tool; each receives the original ItemStack
     * object.
     */
    public interface Access {
        int maxDamage(Object stack) throws Exception;
        boolean usable(Object stack) throws Exception;
        Object damage(Object stack, int amount, Object world) throws Exception;
    }
}
