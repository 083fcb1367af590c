/*
 * Base for adapters that replace a fixed 0..255 height check inside one method with a call to
 * LegacyWorlds.validPosition. A subclass supplies the class name, the method name, a descriptor
 * prefix and the local slots of world, x, y and z. adapt patches each method whose name matches
 * and whose descriptor starts with that prefix, and throws if none was patched.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Replaces a "y < 0 || y >= 256" height guard with LegacyWorlds.validPosition(world, x, y, z). */
public abstract class HeightGuardAdapter implements LegacyBytecodeAdapter {
    private final String owner;
    private final String method;
    private final String descriptorPrefix;
    /**
     * Slot numbers are used as given when building the call. The world slot is loaded with ALOAD
     * and the others with ILOAD, so they must hold a reference and three ints.
     */
    private final int worldSlot;
    private final int xSlot;
    private final int ySlot;
    private final int zSlot;

    protected HeightGuardAdapter(String owner, String method, String descriptorPrefix,
                                 int worldSlot, int xSlot, int ySlot, int zSlot) {
        this.owner = owner;
        this.method = method;
        this.descriptorPrefix = descriptorPrefix;
        this.worldSlot = worldSlot;
        this.xSlot = xSlot;
        this.ySlot = ySlot;
        this.zSlot = zSlot;
    }

    @Override public boolean targets(String className) {
        return className.equals(owner);
    }

    @Override public byte[] adapt(String className, byte[] source) {
        ClassNode node = BytecodePatches.read(source);
        boolean patched = false;
        for (MethodNode candidate : node.methods) {
            if (candidate.name.equals(method) && candidate.desc.startsWith(descriptorPrefix)) {
                // Each matching overload is patched on its own; one success is enough to pass the
                // check below.
                patched |= replaceGuard(candidate);
            }
        }
        if (!patched) {
            throw new IllegalStateException("Cannot find original height guard in " + owner + "." + method);
        }
        return BytecodePatches.write(node);
    }

    /**
     * Walks a snapshot array so nodes can be removed during the loop, and stops after the first
     * rewrite, so at most one guard per method is replaced. next skips labels, frames and line
     * numbers, so the match ignores them.
     */
    private boolean replaceGuard(MethodNode target) {
        for (AbstractInsnNode start : target.instructions.toArray()) {
            if (!isLoad(start)) continue;
            AbstractInsnNode belowBranch = BytecodePatches.next(start);
            AbstractInsnNode xLoad = BytecodePatches.next(belowBranch);
            AbstractInsnNode max = BytecodePatches.next(xLoad);
            AbstractInsnNode aboveBranch = BytecodePatches.next(max);
            if (belowBranch == null || belowBranch.getOpcode() != org.objectweb.asm.Opcodes.IFLT
                    || !isLoad(xLoad)
                    || !(max instanceof IntInsnNode)
                    || ((IntInsnNode) max).operand != 256
                    || aboveBranch == null) continue;
            // Example: the pattern ILOAD y, IFLT fail, ILOAD y, SIPUSH 256, IF_ICMPGE fail becomes
            // world, x, y, z, validPosition, IFEQ fail. When the upper test is IF_ICMPLT ok
            // instead, the jump becomes IFNE ok, so control reaches ok exactly when the position
            // is valid.
            final int invertedOpcode;
            if (aboveBranch.getOpcode() == org.objectweb.asm.Opcodes.IF_ICMPLT) {
                invertedOpcode = org.objectweb.asm.Opcodes.IFNE;
            } else if (aboveBranch.getOpcode() == org.objectweb.asm.Opcodes.IF_ICMPGE
                    && ((JumpInsnNode) aboveBranch).label == ((JumpInsnNode) belowBranch).label) {
                invertedOpcode = org.objectweb.asm.Opcodes.IFEQ;
            } else {
                continue;
            }
            InsnList replacement = new InsnList();
            replacement.add(new VarInsnNode(org.objectweb.asm.Opcodes.ALOAD, worldSlot));
            replacement.add(new VarInsnNode(org.objectweb.asm.Opcodes.ILOAD, xSlot));
            replacement.add(new VarInsnNode(org.objectweb.asm.Opcodes.ILOAD, ySlot));
            replacement.add(new VarInsnNode(org.objectweb.asm.Opcodes.ILOAD, zSlot));
            replacement.add(new MethodInsnNode(org.objectweb.asm.Opcodes.INVOKESTATIC,
                    "github/com/gengyoubo/mfcl/bridge/LegacyWorlds", "validPosition",
                    "(Ljava/lang/Object;III)Z", false));
            replacement.add(new JumpInsnNode(invertedOpcode, ((JumpInsnNode) aboveBranch).label));
            // The replacement goes in before the first load, and the five matched instructions are
            // then removed. Labels lying between them stay, so other jumps to them still land.
            target.instructions.insertBefore(start, replacement);
            for (AbstractInsnNode old : new AbstractInsnNode[]{start, belowBranch, xLoad, max, aboveBranch}) {
                target.instructions.remove(old);
            }
            return true;
        }
        return false;
    }

    /**
     * Only an ILOAD of the configured y slot counts, so both loads in the pattern must read y.
     */
    private boolean isLoad(AbstractInsnNode node) {
        return node instanceof VarInsnNode
                && node.getOpcode() == org.objectweb.asm.Opcodes.ILOAD
                && ((VarInsnNode) node).var == ySlot;
    }
}
