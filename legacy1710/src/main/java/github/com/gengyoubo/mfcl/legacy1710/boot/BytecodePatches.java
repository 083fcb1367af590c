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

/** Small ASM helpers shared by the dedicated legacy bytecode adapters. */
public final class BytecodePatches {
    private BytecodePatches() {}

    /**
     * Parses with no reader flags, so existing frames, line numbers and local variable tables stay
     * in the tree.
     */
    public static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode(Opcodes.ASM5);
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    public static byte[] write(ClassNode node) {
        // COMPUTE_MAXS recomputes only stack and local sizes, not frames, so any frame a patch
        // needs must already be in the instruction list.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Returns the next real instruction after node, skipping labels, line numbers and frames
     * (opcode -1). Returns null when node is null or nothing follows.
     */
    public static AbstractInsnNode next(AbstractInsnNode node) {
        if (node == null) {
            return null;
        }
        node = node.getNext();
        while (node != null && node.getOpcode() < 0) {
            node = node.getNext();
        }
        return node;
    }

    public static boolean matches(MethodNode method, String name, String descriptor) {
        return method.name.equals(name) && method.desc.equals(descriptor);
    }


    /**
     * Adds a short-circuit in front of the method body. The original body remains intact
     * (preserving its exception handlers); when the supplied static predicate returns true the
     * method returns early (with true for boolean methods) instead of running it.
     */
    public static void handledPrefix(MethodNode method, InsnList arguments, String owner, String stubName,
                                     String stubDescriptor) {
        // The stub must leave an int on the stack. Zero falls through to the original body; any
        // other value returns early.
        Type returnType = Type.getReturnType(method.desc);
        LabelNode continueLabel = new LabelNode();
        InsnList code = new InsnList();
        // Adding an InsnList moves its instructions, so the caller's arguments list is left empty
        // and cannot be reused.
        code.add(arguments);
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, owner, stubName, stubDescriptor, false));
        code.add(new JumpInsnNode(Opcodes.IFEQ, continueLabel));
        if (returnType.equals(Type.BOOLEAN_TYPE)) {
            code.add(new InsnNode(Opcodes.ICONST_1));
            code.add(new InsnNode(Opcodes.IRETURN));
        } else if (returnType.equals(Type.VOID_TYPE)) {
            code.add(new InsnNode(Opcodes.RETURN));
        } else {
            // Thrown before anything is inserted, so the method is left unchanged.
            throw new IllegalArgumentException("Handled prefix needs a boolean or void method: " + method.name + method.desc);
        }
        code.add(continueLabel);
        // The inserted edges target the same empty frame as the original code.
        code.add(new FrameNode(org.objectweb.asm.Opcodes.F_SAME, 0, null, 0, null));
        // insert places the prefix at the very start, ahead of every existing instruction and
        // label.
        method.instructions.insert(code);
    }
}
