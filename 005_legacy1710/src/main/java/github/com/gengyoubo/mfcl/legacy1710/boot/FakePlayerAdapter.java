/*
 * Rewrites one class so that a two-argument factory method forwards both arguments to a static
 * bridge and returns its result cast back. adapt parses the class, replaces every matching method
 * body, and fails loudly if none matched, then reserialises through BytecodePatches.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces the body of FakePlayerFactory.get(WorldServer, GameProfile) with a
 * call into the MFCL bridge.
 */
public final class FakePlayerAdapter implements LegacyBytecodeAdapter {
    /**
     * Descriptor of get taking WorldServer and GameProfile and returning FakePlayer.
     */
    private static final String GET =
            "(Lnet/minecraft/world/WorldServer;Lcom/mojang/authlib/GameProfile;)Lnet/minecraftforge/common/util/FakePlayer;";

    @Override
    public boolean targets(String internalClassName) {
        // Compared against the dot-separated name, so a slash-separated name would not match.
        return internalClassName.equals("net.minecraftforge.common.util.FakePlayerFactory");
    }

    @Override
    public byte[] adapt(String internalClassName, byte[] classBytes) {
        ClassNode classNode = BytecodePatches.read(classBytes);
        boolean found = false;

        for (MethodNode method : classNode.methods) {
            if (BytecodePatches.matches(method, "get", GET)) {
                InsnList code = new InsnList();
                code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyTiles",
                        "fakePlayer",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                        false));
                // The bridge returns Object, so without this cast ARETURN would not satisfy the
                // declared FakePlayer return type and the verifier would reject the method.
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, "net/minecraftforge/common/util/FakePlayer"));
                code.add(new InsnNode(Opcodes.ARETURN));
                method.instructions = code;
                // Old handlers and local variable entries point at labels from the discarded
                // instruction list, so they are dropped along with it.
                method.tryCatchBlocks.clear();
                method.localVariables = null;
                found = true;
            }
        }

        // Throwing here stops a changed target class from loading silently unpatched.
        if (!found) {
            throw new IllegalStateException("Cannot find FakePlayerFactory.get(WorldServer,GameProfile)");
        }
        return BytecodePatches.write(classNode);
    }
}
