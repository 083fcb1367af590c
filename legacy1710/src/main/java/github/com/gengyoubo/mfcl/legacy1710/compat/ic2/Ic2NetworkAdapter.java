/*
 * Patches IC2's NetworkManager in three stages on one ASM tree. First, initiateExplosionEffect
 * gets a LegacyWorlds.explosionEffect prefix; then sendPacket goes to
 * NetworkPatches.addressedPayload; then each getPlayersInRange goes to
 * NetworkPatches.hostViewDistance. Each stage throws IllegalStateException when it finds nothing,
 * so the class is written back only after all three succeed.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.ic2;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;
import github.com.gengyoubo.mfcl.legacy1710.boot.NetworkPatches;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class Ic2NetworkAdapter implements LegacyBytecodeAdapter {
    @Override
    public boolean targets(String name) {
        return name.equals("ic2.core.network.NetworkManager");
    }

    @Override
    public byte[] adapt(String name, byte[] classfileBuffer) {
        ClassNode node = BytecodePatches.read(classfileBuffer);
        boolean handledExplosion = false;
        for (MethodNode method : node.methods) {
            if (BytecodePatches.matches(method, "initiateExplosionEffect", "(Lnet/minecraft/world/World;DDD)V")) {
                InsnList args = new InsnList();
                args.add(new VarInsnNode(Opcodes.ALOAD, 1));
                // Slot 1 holds the World and the doubles start at slots 2, 4 and 6, because each
                // double takes two slots; the loop stops once i reaches 8. This layout holds for
                // an instance method, with the receiver in slot 0.
                for (int i = 2; i <= 6; i += 2) {
                    args.add(new VarInsnNode(Opcodes.DLOAD, i));
                }
                BytecodePatches.handledPrefix(method, args,
                        "github/com/gengyoubo/mfcl/bridge/LegacyWorlds", "explosionEffect",
                        "(Ljava/lang/Object;DDD)Z");
                handledExplosion = true;
            }
        }
        if (!handledExplosion) throw new IllegalStateException("Unsupported IC2 explosion packet layout");

        if (!NetworkPatches.addressedPayload(node, "sendPacket", "([BLnet/minecraft/entity/player/EntityPlayerMP;)V",
                "mfcl:ic2", 1, 2)) {
            throw new IllegalStateException("Unsupported IC2 addressed packet layout");
        }

        boolean handledRange = false;
        for (MethodNode method : node.methods) {
            if (method.name.equals("getPlayersInRange")) {
                // The |= runs hostViewDistance on every method with that name, whatever its
                // descriptor, and one success is enough.
                handledRange |= NetworkPatches.hostViewDistance(method, 0);
            }
        }
        if (!handledRange) {
            throw new IllegalStateException("Unsupported IC2 player range method");
        }
        return BytecodePatches.write(node);
    }
}
