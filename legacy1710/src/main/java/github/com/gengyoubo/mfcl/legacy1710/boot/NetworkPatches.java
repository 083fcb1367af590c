/*
 * Provides two static helpers that rewrite already-parsed ASM methods and return whether they
 * changed anything, leaving reading, writing and failure-on-no-change to callers. addressedPayload
 * passes a call to LegacyPackets.sendClientPayload to BytecodePatches.handledPrefix for each
 * method matching a name and descriptor. hostViewDistance swaps a fixed three-call lookup chain
 * for LegacyWorlds.viewDistance on a given world slot.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Bytecode patches for addressed payloads and player view distance. */
public final class NetworkPatches {
    private NetworkPatches() {}

    public static boolean addressedPayload(ClassNode node, String name, String desc, String channel, int payloadSlot, int playerSlot) {
        boolean changed = false;
        for (MethodNode method : node.methods) {
            if (!BytecodePatches.matches(method, name, desc)) continue;
            // A fresh list is built per method, because an ASM instruction node can belong to only
            // one list.
            InsnList args = new InsnList();
            // Arguments are pushed as player, channel and payload to match the (Object, String,
            // byte[]) parameters.
            args.add(new VarInsnNode(Opcodes.ALOAD, playerSlot));
            args.add(new LdcInsnNode(channel));
            args.add(new VarInsnNode(Opcodes.ALOAD, payloadSlot));
            BytecodePatches.handledPrefix(method, args, "github/com/gengyoubo/mfcl/bridge/LegacyPackets", "sendClientPayload",
                "(Ljava/lang/Object;Ljava/lang/String;[B)Z");
            changed = true;
        }
        return changed;
    }

    /** Replaces the server-wide view distance lookup with a per-world one. */
    public static boolean hostViewDistance(MethodNode method, int worldSlot) {
        boolean changed = false;
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (!(instruction instanceof MethodInsnNode)) continue;
            MethodInsnNode call = (MethodInsnNode)instruction;
            if (!call.owner.equals("net/minecraft/server/MinecraftServer") || !call.name.equals("func_71276_C")) continue;
            AbstractInsnNode manager = BytecodePatches.next(call);
            AbstractInsnNode distance = BytecodePatches.next(manager);
            // Each matching first call must be followed by the other two calls; any other layout,
            // including a missing next node, aborts the patch instead of leaving a half-rewritten
            // method.
            if (!(manager instanceof MethodInsnNode) || !(distance instanceof MethodInsnNode)
                    || !((MethodInsnNode)manager).name.equals("func_71203_ab")
                    || !((MethodInsnNode)distance).name.equals("func_72372_a"))
                throw new IllegalStateException("Unsupported player range layout in " + method.name + method.desc);
            // The replacement takes nothing from the stack and leaves one int, so it stands in for
            // the removed chain only if that chain does the same.
            InsnList replacement = new InsnList();
            replacement.add(new VarInsnNode(Opcodes.ALOAD, worldSlot));
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "github/com/gengyoubo/mfcl/bridge/LegacyWorlds",
                "viewDistance", "(Ljava/lang/Object;)I", false));
            method.instructions.insertBefore(call, replacement);
            method.instructions.remove(call);
            method.instructions.remove(manager);
            method.instructions.remove(distance);
            changed = true;
        }
        return changed;
    }
}
