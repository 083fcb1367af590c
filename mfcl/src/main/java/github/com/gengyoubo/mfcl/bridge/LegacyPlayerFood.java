/*
 * Replaces a player's FoodStats with a subclass generated at runtime, so that the host world's
 * food record governs hunger. initialize loads or defines that class in the player's loader and
 * stores a new instance in field_71100_bB. Each overridden getter or setter calls pull before
 * delegating to FoodStats, and the void ones also call push afterwards. func_75113_a first asks
 * exhaustion whether the host handles it. pull, push and exhaustion find the host record by the
 * player's UUID and do nothing when there is none.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.util.UUID;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class LegacyPlayerFood {
    /**
     * The internal name here must match both the loadClass lookup and the name passed to
     * defineLegacyClass.
     */
    private static final String NAME = "github/com/gengyoubo/mfcl/legacy1710/HostPlayerFood";
    private static final String FOOD = "net/minecraft/util/FoodStats";
    private static final String BRIDGE = Type.getInternalName(LegacyPlayerFood.class);
    private LegacyPlayerFood() {}

    public static void initialize(Object player) throws ReflectiveOperationException {
        ClassLoader loader = player.getClass().getClassLoader();
        Class<?> type;
        // The check-then-define step runs under the loader's monitor, so concurrent
        // initializations on one loader do not both reach define.
        synchronized (loader) {
            try {
                type = loader.loadClass(NAME.replace('/', '.'));
            } catch (ClassNotFoundException absent) {
                type = define(loader);
            }
        }
        Field field = loader.loadClass("net.minecraft.entity.player.EntityPlayer").getDeclaredField("field_71100_bB");
        field.setAccessible(true);
        // The generated constructor takes the player as Object, so the generated class needs no
        // reference to the legacy player type.
        field.set(player, type.getConstructor(Object.class).newInstance(player));
    }
    private static Class<?> define(ClassLoader loader) throws ReflectiveOperationException {
        // COMPUTE_MAXS computes stack and local sizes but not stack map frames, which is why the
        // one branch target below writes its frame by hand.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, NAME, null, FOOD, null);
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "player", "Ljava/lang/Object;", null, null).visitEnd();
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(Ljava/lang/Object;)V", null, null);
        init.visitCode(); init.visitVarInsn(Opcodes.ALOAD, 0); init.visitMethodInsn(Opcodes.INVOKESPECIAL, FOOD, "<init>", "()V", false);
        init.visitVarInsn(Opcodes.ALOAD, 0); init.visitVarInsn(Opcodes.ALOAD, 1); init.visitFieldInsn(Opcodes.PUTFIELD, NAME, "player", "Ljava/lang/Object;");
        init.visitInsn(Opcodes.RETURN); init.visitMaxs(0, 0); init.visitEnd();
        // Each entry gives the name and descriptor of a FoodStats method that the loop overrides
        // with the same pull, super and push body.
        for (String[] entry : new String[][]{{"func_75116_a", "()I"}, {"func_75115_e", "()F"}, {"func_75121_c", "()Z"}, {"func_75122_a", "(IF)V"}, {"func_75114_a", "(I)V"}, {"func_75119_b", "(F)V"}}) {
            String descriptor = entry[1];
            MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, entry[0], descriptor, null, null);
            method.visitCode();
            // Pulling before the super call means getters return the host's current level and
            // saturation.
            sync(method, "pull");
            method.visitVarInsn(Opcodes.ALOAD, 0); int slot = 1;
            // Arguments are loaded with type-specific opcodes and the slot advances by each type's
            // size; for (IF)V this emits ILOAD 1 and then FLOAD 2.
            for (Type argument : Type.getArgumentTypes(descriptor)) { method.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot); slot += argument.getSize(); }
            method.visitMethodInsn(Opcodes.INVOKESPECIAL, FOOD, entry[0], descriptor, false);
            // Only void-returning methods push afterwards, so calling a getter never writes back
            // to the host.
            if (Type.getReturnType(descriptor).equals(Type.VOID_TYPE)) sync(method, "push");
            method.visitInsn(Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN));
            method.visitMaxs(0, 0); method.visitEnd();
        }
        MethodVisitor exhaustion = writer.visitMethod(Opcodes.ACC_PUBLIC, "func_75113_a", "(F)V", null, null);
        exhaustion.visitCode(); exhaustion.visitVarInsn(Opcodes.ALOAD, 0); exhaustion.visitFieldInsn(Opcodes.GETFIELD, NAME, "player", "Ljava/lang/Object;"); exhaustion.visitVarInsn(Opcodes.FLOAD, 1);
        exhaustion.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "exhaustion", "(Ljava/lang/Object;F)Z", false);
        // If exhaustion returns true the override returns at once; on false it jumps past the
        // return and runs the inherited FoodStats implementation.
        Label original = new Label(); exhaustion.visitJumpInsn(Opcodes.IFEQ, original); exhaustion.visitInsn(Opcodes.RETURN); exhaustion.visitLabel(original);
        // A version 1.8 class needs a stack map frame at this jump target, and F_SAME fits because
        // the locals are unchanged and the stack is empty there.
        exhaustion.visitFrame(Opcodes.F_SAME, 0, null, 0, null); exhaustion.visitVarInsn(Opcodes.ALOAD, 0); exhaustion.visitVarInsn(Opcodes.FLOAD, 1);
        exhaustion.visitMethodInsn(Opcodes.INVOKESPECIAL, FOOD, "func_75113_a", "(F)V", false); exhaustion.visitInsn(Opcodes.RETURN);
        exhaustion.visitMaxs(0, 0); exhaustion.visitEnd(); writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        // The player's class loader must expose a public defineLegacyClass(String, byte[], int,
        // int), which is called reflectively to define the bytes.
        return (Class<?>) loader.getClass().getMethod("defineLegacyClass", String.class, byte[].class, int.class, int.class).invoke(loader, NAME.replace('/', '.'), bytes, 0, bytes.length);
    }
    /**
     * Emits a call to the static BRIDGE method named by operation, passing the FoodStats instance
     * and its stored player.
     */
    private static void sync(MethodVisitor method, String operation) { method.visitVarInsn(Opcodes.ALOAD, 0); method.visitVarInsn(Opcodes.ALOAD, 0); method.visitFieldInsn(Opcodes.GETFIELD, NAME, "player", "Ljava/lang/Object;"); method.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, operation, "(Ljava/lang/Object;Ljava/lang/Object;)V", false); }
    private static HostWorldAccess host(Object player) throws ReflectiveOperationException { return LegacyWorlds.hostOrNull(player.getClass().getField("field_70170_p").get(player)); }
    private static UUID id(Object player) throws ReflectiveOperationException { return (UUID) player.getClass().getMethod("func_110124_au").invoke(player); }
    /**
     * The field is looked up on FoodStats itself, through the food object's loader, because the
     * generated subclass declares only its player field.
     */
    private static Field field(Object food, String name) throws ReflectiveOperationException { Field field = food.getClass().getClassLoader().loadClass("net.minecraft.util.FoodStats").getDeclaredField(name); field.setAccessible(true); return field; }
    public static void pull(Object food, Object player) throws ReflectiveOperationException {
        HostWorldAccess host = host(player); HostWorldAccess.Food state = host == null ? null : host.food(id(player)); if (state == null) return;
        field(food, "field_75127_a").setInt(food, state.level()); field(food, "field_75125_b").setFloat(food, state.saturation());
    }
    /**
     * Writes only on a server-side host that already holds a food record for this UUID.
     */
    public static void push(Object food, Object player) throws ReflectiveOperationException { HostWorldAccess host = host(player); if (host != null && !host.clientSide() && host.food(id(player)) != null) host.setFood(id(player), new HostWorldAccess.Food(field(food, "field_75127_a").getInt(food), field(food, "field_75125_b").getFloat(food))); }
    public static boolean exhaustion(Object player, float amount) throws ReflectiveOperationException {
        // Returns true whenever a record exists, including on a client-side host that does not
        // forward the amount, so the inherited exhaustion logic is skipped on both sides.
        HostWorldAccess host = host(player); if (host == null || host.food(id(player)) == null) return false; if (!host.clientSide()) host.addExhaustion(id(player), amount); return true;
    }
}
