/*
 * Static ASM helpers that parse class bytes into a tree, find and rewrite methods, then serialise
 * the result. Callers read a class, locate a method with matches, optionally edit it with
 * handledPrefix, and hand the same ClassNode back to write.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Small ASM helpers for version-specific one-method patches.
 */
public final class BytecodePatches {
    private BytecodePatches() {
    }

    /**
     * Flags of 0 keep the existing stack map frames and debug info, which write then re-emits
     * unchanged.
     */
    public static ClassNode read(byte[] classBytes) {
        ClassNode classNode = new ClassNode(Opcodes.ASM5);
        new ClassReader(classBytes).accept(classNode, 0);
        return classNode;
    }

    public static byte[] write(ClassNode classNode) {
        // Only max stack and locals are recomputed, not frames, so any inserted branch target must
        // carry its own FrameNode.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }

    public static AbstractInsnNode next(AbstractInsnNode node) {
        if (node == null) {
            return null;
        }
        node = node.getNext();
        // Labels, line numbers and frames report an opcode of -1, so this returns the next real
        // instruction or null at the end.
        while (node != null && node.getOpcode() < 0) {
            node = node.getNext();
        }
        return node;
    }

    public static boolean matches(MethodNode method, String name, String desc) {
        return method.name.equals(name) && method.desc.equals(desc);
    }

    public static void handledPrefix(MethodNode method, InsnList preConditions, String bridgeOwner,
            String bridgeName, String bridgeDesc) {
        // Inserts a guard at the method start: preConditions push the bridge arguments, then a
        // non-zero bridge result returns early and zero falls through to the original body. ASM's
        // InsnList.add moves the nodes, leaving preConditions empty.
        Type returnType = Type.getReturnType(method.desc);
        LabelNode vanillaPath = new LabelNode();
        InsnList prefix = new InsnList();
        prefix.add(preConditions);
        prefix.add(new MethodInsnNode(Opcodes.INVOKESTATIC, bridgeOwner, bridgeName, bridgeDesc, false));
        prefix.add(new JumpInsnNode(Opcodes.IFEQ, vanillaPath));

        // For a boolean method, a bridge result of 1 makes it return true without running the
        // original code; a void method simply returns.
        if (returnType.equals(Type.BOOLEAN_TYPE)) {
            prefix.add(new InsnNode(Opcodes.ICONST_1));
            prefix.add(new InsnNode(Opcodes.IRETURN));
        } else if (returnType.equals(Type.VOID_TYPE)) {
            prefix.add(new InsnNode(Opcodes.RETURN));
        } else {
            // Thrown before insertion, so the method is left unchanged.
            throw new IllegalArgumentException("Handled prefix needs a boolean or void method: "
                    + method.name + method.desc);
        }

        prefix.add(vanillaPath);
        // F_SAME is valid because at the method start the stack is empty and the locals are only
        // the parameters, matching the implicit initial frame.
        prefix.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        method.instructions.insert(prefix);
    }
}
