package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Joins Forge's chunk tickets to the host: a ticket request first makes sure the world has its
 * ticket maps, and forcing, unforcing or releasing a ticket hands it to LegacyChunkTickets.update
 * on the way out.
 */
public final class ForgeChunkManagerAdapter implements LegacyBytecodeAdapter {
    private static final String TICKETS = "github/com/gengyoubo/mfcl/bridge/LegacyChunkTickets";
    private static final String WORLD = "Lnet/minecraft/world/World;";
    private static final String TICKET = "Lnet/minecraftforge/common/ForgeChunkManager$Ticket;";

    @Override public boolean targets(String className) {
        return className.equals("net.minecraftforge.common.ForgeChunkManager");
    }

    @Override public byte[] adapt(String className, byte[] source) {
        ClassNode node = BytecodePatches.read(source);
        boolean requests = false, updates = false;
        for (MethodNode method : node.methods) {
            // Only the static API methods are patched, so argument slots follow the descriptor
            // from slot 0.
            if ((method.access & Opcodes.ACC_STATIC) == 0) continue;
            Type[] arguments = Type.getArgumentTypes(method.desc);
            if (method.name.equals("requestTicket") || method.name.equals("requestPlayerTicket")) {
                int world = slotOf(arguments, WORLD);
                if (world < 0) continue;
                InsnList ensure = new InsnList();
                ensure.add(new VarInsnNode(Opcodes.ALOAD, world));
                ensure.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TICKETS, "ensure", "(Ljava/lang/Object;)V", false));
                // At method entry, ahead of Forge's own lookups in the per-world maps.
                method.instructions.insert(ensure);
                requests = true;
            } else if ((method.name.equals("forceChunk") || method.name.equals("unforceChunk")
                    || method.name.equals("releaseTicket")) && method.desc.startsWith("(" + TICKET)
                    && Type.getReturnType(method.desc) == Type.VOID_TYPE) {
                boolean release = method.name.equals("releaseTicket");
                // Before every return, so early exits report the ticket as it stands too.
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (instruction.getOpcode() != Opcodes.RETURN) continue;
                    InsnList update = new InsnList();
                    update.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    update.add(new InsnNode(release ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
                    update.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TICKETS, "update", "(Ljava/lang/Object;Z)V", false));
                    method.instructions.insertBefore(instruction, update);
                    updates = true;
                }
            }
        }
        // A changed ForgeChunkManager fails the load instead of running without host tickets.
        if (!requests || !updates) throw new IllegalStateException("Unsupported ForgeChunkManager ticket layout");
        return BytecodePatches.write(node);
    }

    /** The local slot of the first argument of the given type in a static method, or -1. */
    private static int slotOf(Type[] arguments, String descriptor) {
        int slot = 0;
        for (Type argument : arguments) {
            if (argument.getDescriptor().equals(descriptor)) return slot;
            slot += argument.getSize();
        }
        return -1;
    }
}
