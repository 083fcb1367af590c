/*
 * Prepends a liveness check to three inventory methods of the trunk class so they do nothing while
 * the guard reports the trunk as not live. The class is read through BytecodePatches, and the
 * three methods are picked by exact name and descriptor. Each one gets the prologue built by
 * guard. The two methods that return ItemStack return null early, and the void one returns early.
 * The rewritten bytes are produced only when all three methods were found.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ThaumcraftTrunkInventoryAdapter implements LegacyBytecodeAdapter {
    private static final String OWNER = "thaumcraft.common.entities.golems.InventoryTrunk";
    private static final String GUARD = "github/com/gengyoubo/mfcl/legacy1710/compat/thaumcraft/ThaumcraftTrunkGuard";

    @Override public boolean targets(String className) { return className.equals(OWNER); }

    @Override public byte[] adapt(String className, byte[] original) {
        ClassNode patched = BytecodePatches.read(original);
        int guarded = 0;
        for(MethodNode method : patched.methods) {
            if(BytecodePatches.matches(method, "func_70301_a", "(I)Lnet/minecraft/item/ItemStack;")
                    || BytecodePatches.matches(method, "func_70298_a", "(II)Lnet/minecraft/item/ItemStack;")) {
                guard(method, true);
                guarded++;
            }
            else if(BytecodePatches.matches(method, "func_70299_a", "(ILnet/minecraft/item/ItemStack;)V")) {
                guard(method, false);
                guarded++;
            }
        }
        // Exactly three matches are required, so a class missing any target fails loudly instead
        // of loading half-guarded.
        if(guarded != 3) {
            throw new IllegalStateException(
                    "Unsupported trunk inventory layout: " + className + " (" + guarded + ")");
        }
        return BytecodePatches.write(patched);
    }

    // Prepends an early return (null or void) taken when the guard reports the trunk as not live.
    private static void guard(MethodNode method, boolean returnsStack) {
        LabelNode continueMethod = new LabelNode();
        InsnList check = new InsnList();
        // Slot 0 holds the receiver, which is passed to the guard as a plain Object.
        check.add(new VarInsnNode(Opcodes.ALOAD, 0));
        check.add(new MethodInsnNode(Opcodes.INVOKESTATIC, GUARD, "live",
                "(Ljava/lang/Object;)Z", false));
        // IFNE branches when live returns true (nonzero), skipping the early return so the
        // original body runs unchanged.
        check.add(new JumpInsnNode(Opcodes.IFNE, continueMethod));
        if(returnsStack) {
            check.add(new InsnNode(Opcodes.ACONST_NULL));
            check.add(new InsnNode(Opcodes.ARETURN));
        }
        else check.add(new InsnNode(Opcodes.RETURN));
        check.add(continueMethod);
        // The label is a branch target at method entry, so it needs a frame; F_SAME declares the
        // entry locals and an empty stack, which is what the code reaching it has.
        check.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        // Insert with no anchor places the list before the first original instruction.
        method.instructions.insert(check);
    }
}
