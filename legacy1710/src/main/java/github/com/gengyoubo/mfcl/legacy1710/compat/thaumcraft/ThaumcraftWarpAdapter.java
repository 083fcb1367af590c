/*
 * Rewrites the PvP test inside checkDeathGaze of the warp events class. It looks for a call to
 * MinecraftServer.func_71276_C that is immediately followed by func_71219_W. The real instructions
 * before that call must be a CHECKCAST to EntityPlayer, which in turn is preceded by a
 * local-variable load. The server call is swapped for loads of local 0 and of that same local cast
 * to EntityPlayer. The following call becomes EntityPlayer.func_96122_a taking that player.
 * Exactly one such site must exist, and the class is then rewritten with recomputed max stack.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ThaumcraftWarpAdapter implements LegacyBytecodeAdapter {
    private static final String PLAYER = "net/minecraft/entity/player/EntityPlayer";

    @Override public boolean targets(String name) { return name.equals("thaumcraft.common.lib.WarpEvents"); }

    private static AbstractInsnNode previous(AbstractInsnNode node) {
        // Steps past pseudo-instructions (labels, line numbers, frames report opcode -1) and
        // yields null when the list runs out.
        do node = node.getPrevious(); while(node != null && node.getOpcode() < 0);
        return node;
    }

    private static AbstractInsnNode next(AbstractInsnNode node) {
        do node = node.getNext(); while(node != null && node.getOpcode() < 0);
        return node;
    }

    @Override
    public byte[] adapt(String name, byte[] original) {
        ClassNode patched = new ClassNode();
        new ClassReader(original).accept(patched, 0);
        int patches = 0;
        for(MethodNode method : patched.methods) {
            if(!method.name.equals("checkDeathGaze")) continue;
            // toArray takes a snapshot, so inserting and removing nodes below does not disturb the
            // iteration.
            for(AbstractInsnNode node : method.instructions.toArray()) {
                if(!(node instanceof MethodInsnNode)) continue;
                MethodInsnNode get = (MethodInsnNode) node;
                if(!get.owner.equals("net/minecraft/server/MinecraftServer")
                        || !get.name.equals("func_71276_C")) continue;
                AbstractInsnNode pvp = next(get);
                AbstractInsnNode ifeq = previous(get);
                AbstractInsnNode victim = previous(ifeq);
                AbstractInsnNode source = previous(victim);
                // Any deviation from the expected shape aborts rather than patching an unfamiliar
                // expression.
                if(!(pvp instanceof MethodInsnNode)
                        || !((MethodInsnNode) pvp).name.equals("func_71219_W")
                        || !(victim instanceof TypeInsnNode)
                        || !((TypeInsnNode) victim).desc.equals(PLAYER)
                        || !(source instanceof VarInsnNode)) {
                    throw new IllegalStateException("Unknown original death-gaze PvP expression");
                }
                // Replace the server-wide PvP flag with a per-player check against the gazed-at player.
                InsnList qualified = new InsnList();
                qualified.add(new VarInsnNode(Opcodes.ALOAD, 0));
                // Reuses the slot loaded just before the matched CHECKCAST, so the argument is the
                // same value the original code cast to EntityPlayer.
                qualified.add(new VarInsnNode(Opcodes.ALOAD, ((VarInsnNode) source).var));
                qualified.add(new TypeInsnNode(Opcodes.CHECKCAST, PLAYER));
                method.instructions.insertBefore(get, qualified);
                // Removal happens after insertion so the new loads take the exact position of the
                // old call.
                method.instructions.remove(get);
                // The new call pops the two pushed references and leaves a boolean, matching the
                // stack the original server-then-flag pair left.
                method.instructions.set(pvp, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, PLAYER,
                        "func_96122_a", "(Lnet/minecraft/entity/player/EntityPlayer;)Z", false));
                patches++;
            }
        }
        // Zero matches or several matches are both rejected.
        if(patches != 1) {
            throw new IllegalStateException("Expected one original death-gaze PvP check, found " + patches);
        }
        // Max stack must be recomputed because the new sequence pushes two values where the old
        // pushed one; existing frames stay valid since no branches were added.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        patched.accept(writer);
        return writer.toByteArray();
    }
}
