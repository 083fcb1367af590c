/*
 * Replaces every Entity.func_70039_c(NBTTagCompound) call in ScannerRegistry's nested scanEntity
 * class with a static LegacyEntityHooks.inspect call, working on the ASM tree read and written by
 * BytecodePatches.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.extrautils;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class ExtraUtilitiesScannerAdapter implements LegacyBytecodeAdapter {
    @Override
    public boolean targets(String name) {
        return name.equals("com.rwtema.extrautils.item.scanner.ScannerRegistry$scanEntity");
    }

    @Override
    public byte[] adapt(String name, byte[] classfileBuffer) {
        ClassNode node = BytecodePatches.read(classfileBuffer);
        boolean handled = false;
        for (MethodNode method : node.methods) {
            // toArray takes a copy, so replacing nodes in the live list with set does not disturb
            // the loop.
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode) {
                    MethodInsnNode call = (MethodInsnNode) insn;
                    if (call.owner.equals("net/minecraft/entity/Entity") && call.name.equals("func_70039_c")
                            && call.desc.equals("(Lnet/minecraft/nbt/NBTTagCompound;)Z")) {
                        // The receiver and compound already on the stack become inspect's two
                        // Object parameters, and its boolean result stands where the original's
                        // was, so the surrounding code stays unchanged.
                        method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                                "github/com/gengyoubo/mfcl/bridge/LegacyEntityHooks", "inspect",
                                "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
                        handled = true;
                    }
                }
            }
        }
        // Throws when no call matched, so a changed class stops loading rather than running
        // unpatched.
        if (!handled) throw new IllegalStateException("Cannot find XU entity scanner NBT read");
        return BytecodePatches.write(node);
    }
}
