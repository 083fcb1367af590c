/*
 * Bytecode adapter that targets exactly one class, named by a subclass through the constructor.
 * adapt uses BytecodePatches to prepend to every method matching the configured name and
 * descriptor a call to LegacyDeviceContainers.openProvider. That call receives the provider string
 * and the references held in two local-variable slots. If no method matches, adapt throws
 * IllegalStateException instead of returning unchanged bytes.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Base for adapters that route a 1.7.10 GUI opening method to a device container provider. */
public abstract class GuiProviderAdapter implements LegacyBytecodeAdapter {
    private final String owner; private final String method; private final String descriptor;
    /**
     * playerSlot and sourceSlot are local-variable indices inside the target method. Both are
     * loaded with ALOAD, so they must hold references at method entry.
     */
    private final String provider; private final int playerSlot; private final int sourceSlot;
    protected GuiProviderAdapter(String owner, String method, String descriptor, String provider, int playerSlot, int sourceSlot) {
        this.owner = owner; this.method = method; this.descriptor = descriptor;
        this.provider = provider; this.playerSlot = playerSlot; this.sourceSlot = sourceSlot;
    }

    public boolean targets(String name) { return name.equals(owner); }

    public byte[] adapt(String name, byte[] bytes) {
        ClassNode node = BytecodePatches.read(bytes); boolean patched = false;
        for (MethodNode candidate : node.methods) {
            // Several methods may match, and each one receives its own prefix.
            if (!BytecodePatches.matches(candidate, method, descriptor)) continue;
            InsnList arguments = new InsnList();
            arguments.add(new LdcInsnNode(provider));
            arguments.add(new VarInsnNode(Opcodes.ALOAD, playerSlot));
            arguments.add(new VarInsnNode(Opcodes.ALOAD, sourceSlot));
            BytecodePatches.handledPrefix(candidate, arguments, "github/com/gengyoubo/mfcl/bridge/LegacyDeviceContainers",
                "openProvider", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Z");
            patched = true;
        }
        // The message names the provider and the expected owner, method and descriptor, so a
        // mismatch in class layout fails when the class loads.
        if (!patched) throw new IllegalStateException("Unsupported " + provider + " GUI layout: " + owner + "." + method + descriptor);
        return BytecodePatches.write(node);
    }
}
