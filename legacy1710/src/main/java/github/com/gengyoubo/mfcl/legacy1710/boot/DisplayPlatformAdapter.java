/*
 * Rewrites the LWJGL Display class as it is loaded so that no original method body survives.
 * Constructors are left alone, and the static initializer becomes an empty return. Ten fixed
 * getter signatures forward to the bridge's display state, and every other method throws
 * UnsupportedOperationException. LegacyLaunchLoader.findClass calls targets with the dotted class
 * name and, on a match, passes the raw bytes to adapt before defining the class.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Display facade: query methods delegate to the host display state, all other methods throw. */
public final class DisplayPlatformAdapter implements LegacyBytecodeAdapter {
    private static final String BRIDGE = "github/com/gengyoubo/mfcl/bridge/LegacyOpenGl";
    private static final String STATE = BRIDGE + "$DisplayState";

    @Override public boolean targets(String internalName) {
        return internalName.equals("org.lwjgl.opengl.Display");
    }

    @Override public byte[] adapt(String internalName, byte[] input) {
        ClassNode node = new ClassNode();
        new ClassReader(input).accept(node, 0);
        for (MethodNode method : node.methods) {
            if (method.name.equals("<init>")) {
                continue;
            }
            // A native or abstract method may not carry a body, so both flags are dropped before
            // code is added; if they were kept, the written class would be rejected.
            method.access &= ~(org.objectweb.asm.Opcodes.ACC_NATIVE | org.objectweb.asm.Opcodes.ACC_ABSTRACT);
            method.instructions.clear();
            // Handler ranges and the local variable table refer to labels of the discarded body,
            // so they go with it.
            method.tryCatchBlocks.clear();
            if (method.localVariables != null) {
                method.localVariables.clear();
            }
            InsnList code = method.instructions;
            // The static initializer gets a bare return, so none of Display's own static setup
            // runs.
            if (method.name.equals("<clinit>")) {
                code.add(new InsnNode(org.objectweb.asm.Opcodes.RETURN));
                continue;
            }
            String delegate = query(method.name + method.desc);
            if (delegate != null) {
                // The state object is obtained by passing the GL11 class constant to
                // LegacyOpenGl.displayState. The delegate is then called with the original
                // descriptor, which works because every listed signature takes no arguments.
                code.add(new LdcInsnNode(Type.getObjectType("org/lwjgl/opengl/GL11")));
                code.add(new MethodInsnNode(org.objectweb.asm.Opcodes.INVOKESTATIC, BRIDGE, "displayState",
                        "(Ljava/lang/Class;)L" + STATE + ";", false));
                code.add(new MethodInsnNode(org.objectweb.asm.Opcodes.INVOKEVIRTUAL, STATE, delegate, method.desc, false));
                // Picks the return opcode from the descriptor's return type; both int and boolean
                // results give IRETURN.
                code.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(org.objectweb.asm.Opcodes.IRETURN)));
            } else {
                code.add(new TypeInsnNode(org.objectweb.asm.Opcodes.NEW, "java/lang/UnsupportedOperationException"));
                code.add(new InsnNode(org.objectweb.asm.Opcodes.DUP));
                code.add(new LdcInsnNode("MFCL host owns the window and OpenGL context; unsupported legacy Display."
                        + method.name + method.desc));
                code.add(new MethodInsnNode(org.objectweb.asm.Opcodes.INVOKESPECIAL,
                        "java/lang/UnsupportedOperationException", "<init>", "(Ljava/lang/String;)V", false));
                code.add(new InsnNode(org.objectweb.asm.Opcodes.ATHROW));
            }
        }
        // COMPUTE_MAXS recomputes stack and local sizes. Each new body is straight-line, so no
        // stack map frames are needed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static String query(String method) {
        switch (method) {
            case "getWidth()I": return "width";
            case "getHeight()I": return "height";
            case "getX()I": return "x";
            case "getY()I": return "y";
            case "isCreated()Z": return "created";
            case "isActive()Z": return "active";
            case "isVisible()Z": return "visible";
            case "isFullscreen()Z": return "fullscreen";
            case "isCloseRequested()Z": return "closeRequested";
            case "isResizable()Z": return "resizable";
            default: return null;
        }
    }
}
