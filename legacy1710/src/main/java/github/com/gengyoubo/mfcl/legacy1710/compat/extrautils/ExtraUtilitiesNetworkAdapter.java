/*
 * Patches Extra Utilities' NetworkHandler as it loads: the class is read into an ASM tree with
 * BytecodePatches, each sendToAllAround(XUPacketBase, TargetPoint) gets a prefix built here and
 * handed to BytecodePatches.handledPrefix with the LegacyPackets.sendAround bridge, and the tree
 * is written back.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.extrautils;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ExtraUtilitiesNetworkAdapter implements LegacyBytecodeAdapter {
    /**
     * Used twice: as the dotted class name that targets compares against, and as a string argument
     * passed to the bridge.
     */
    private static final String HANDLER = "com.rwtema.extrautils.network.NetworkHandler";

    @Override
    public boolean targets(String name) {
        return name.equals(HANDLER);
    }

    @Override
    public byte[] adapt(String name, byte[] classfileBuffer) {
        ClassNode node = BytecodePatches.read(classfileBuffer);
        boolean handled = false;
        for (MethodNode method : node.methods) {
            if (BytecodePatches.matches(method, "sendToAllAround",
                    "(Lcom/rwtema/extrautils/network/XUPacketBase;Lcpw/mods/fml/common/network/NetworkRegistry$TargetPoint;)V")) {
                // The four values line up with the bridge's (Object, Object, String, String)
                // parameters: local slots 0 and 1, then the handler name and "sendPacketToPlayer".
                InsnList prefix = new InsnList();
                prefix.add(new VarInsnNode(Opcodes.ALOAD, 0));
                prefix.add(new VarInsnNode(Opcodes.ALOAD, 1));
                prefix.add(new LdcInsnNode(HANDLER));
                prefix.add(new LdcInsnNode("sendPacketToPlayer"));
                BytecodePatches.handledPrefix(method, prefix,
                        "github/com/gengyoubo/mfcl/bridge/LegacyPackets", "sendAround",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Z");
                handled = true;
            }
        }
        // Loading fails outright when the signature is absent, instead of returning the class
        // unpatched.
        if (!handled) throw new IllegalStateException("Cannot find XU NetworkHandler.sendToAllAround(XUPacketBase,TargetPoint)");
        return BytecodePatches.write(node);
    }
}
