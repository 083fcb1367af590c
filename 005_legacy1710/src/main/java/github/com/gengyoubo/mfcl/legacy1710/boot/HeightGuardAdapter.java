/*
 * Rewrites one method of one class so that a hard-coded y-range check becomes a call to
 * LegacyWorlds.validPosition. adapt visits every method whose name and descriptor prefix match. In
 * each, replaceGuard looks for the run "load y, IFLT, load y, push 256, compare-and-jump", splices
 * the runtime call in its place and reports whether it did. Subclasses supply only the class, the
 * method and the local slots that the pattern and the new call use.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Replaces inlined build-height tests with a runtime query. */
public abstract class HeightGuardAdapter implements LegacyBytecodeAdapter {
    private final String owner, method, descriptorPrefix;
    private final int worldSlot, xSlot, ySlot, zSlot;

    protected HeightGuardAdapter(String owner, String method, String descriptorPrefix, int worldSlot, int xSlot, int ySlot, int zSlot) {
        this.owner = owner; this.method = method; this.descriptorPrefix = descriptorPrefix;
        this.worldSlot = worldSlot; this.xSlot = xSlot; this.ySlot = ySlot; this.zSlot = zSlot;
    }

    @Override public boolean targets(String cls) { return cls.equals(owner); }

    @Override public byte[] adapt(String name, byte[] bytes) {
        ClassNode node = BytecodePatches.read(bytes);
        boolean changed = false;
        for (MethodNode candidate : node.methods)
            if (candidate.name.equals(method) && candidate.desc.startsWith(descriptorPrefix)) changed |= replaceGuard(candidate);
        // If no matching method yields a rewrite, the class load aborts rather than keeping the
        // unpatched check.
        if (!changed) throw new IllegalStateException("Cannot find original height guard in " + owner + "." + method);
        return BytecodePatches.write(node);
    }

    private boolean replaceGuard(MethodNode target) {
        // The loop walks a snapshot array, so the removals below do not disturb it, and the return
        // after a splice means at most one guard per method is replaced.
        for (AbstractInsnNode first : target.instructions.toArray()) {
            if (!isLoad(first)) continue;
            AbstractInsnNode low = BytecodePatches.next(first), load = BytecodePatches.next(low),
                limit = BytecodePatches.next(load), high = BytecodePatches.next(limit);
            if (low == null || low.getOpcode() != Opcodes.IFLT || !isLoad(load) || !(limit instanceof IntInsnNode) || ((IntInsnNode)limit).operand != 256 || high == null)
                continue;
            // Two shapes are accepted. With IF_ICMPLT, the second jump leads to the in-range path,
            // so the new call jumps there on true (IFNE). With IF_ICMPGE aimed at the IFLT's own
            // label, both jumps lead to the out-of-range path, so the new call jumps there on
            // false (IFEQ). Any other shape leaves -1 and the run is skipped.
            int accept = high.getOpcode() == Opcodes.IF_ICMPLT ? Opcodes.IFNE
                : (high.getOpcode() == Opcodes.IF_ICMPGE && ((JumpInsnNode)high).label == ((JumpInsnNode)low).label ? Opcodes.IFEQ : -1);
            if (accept < 0) continue;
            InsnList replacement = new InsnList();
            replacement.add(new VarInsnNode(Opcodes.ALOAD, worldSlot));
            for (int slot : new int[]{xSlot, ySlot, zSlot}) replacement.add(new VarInsnNode(Opcodes.ILOAD, slot));
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "github/com/gengyoubo/mfcl/bridge/LegacyWorlds",
                "validPosition", "(Ljava/lang/Object;III)Z", false));
            replacement.add(new JumpInsnNode(accept, ((JumpInsnNode)high).label));
            target.instructions.insertBefore(first, replacement);
            for (AbstractInsnNode old : new AbstractInsnNode[]{first, load, limit, high, low}) target.instructions.remove(old);
            return true;
        }
        return false;
    }

    /**
     * Only an int load of the y slot qualifies, which ties both loads in the pattern to the same
     * variable.
     */
    private boolean isLoad(AbstractInsnNode node) { return node instanceof VarInsnNode && node.getOpcode() == Opcodes.ILOAD && ((VarInsnNode)node).var == ySlot; }
}
