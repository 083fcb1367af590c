/*
 * Replaces the body of Forge's FakePlayerFactory.get(WorldServer, GameProfile) with a call to
 * LegacyTiles.fakePlayer and casts its Object result back to FakePlayer; other methods of the
 * class are left untouched.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class FakePlayerAdapter implements LegacyBytecodeAdapter {
    private static final String GET =
            "(Lnet/minecraft/world/WorldServer;Lcom/mojang/authlib/GameProfile;)Lnet/minecraftforge/common/util/FakePlayer;";

    @Override public boolean targets(String className) {
        return className.equals("net.minecraftforge.common.util.FakePlayerFactory");
    }

    @Override public byte[] adapt(String className, byte[] source) {
        ClassNode node = BytecodePatches.read(source);
        boolean found = false;
        for (MethodNode method : node.methods) {
            if (BytecodePatches.matches(method, "get", GET)) {
                InsnList replacement = new InsnList();
                // Local slots 0 and 1 are passed as the world and the profile, which is the layout
                // of a static method with these two parameters.
                replacement.add(new VarInsnNode(org.objectweb.asm.Opcodes.ALOAD, 0));
                replacement.add(new VarInsnNode(org.objectweb.asm.Opcodes.ALOAD, 1));
                replacement.add(new MethodInsnNode(org.objectweb.asm.Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyTiles", "fakePlayer",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false));
                // The bridge returns Object, so the cast restores the declared type; a result of
                // another type fails here with ClassCastException.
                replacement.add(new TypeInsnNode(org.objectweb.asm.Opcodes.CHECKCAST,
                        "net/minecraftforge/common/util/FakePlayer"));
                replacement.add(new InsnNode(org.objectweb.asm.Opcodes.ARETURN));
                method.instructions = replacement;
                // Handlers and variable entries point at labels of the old body, so they are
                // cleared along with it.
                method.tryCatchBlocks.clear();
                method.localVariables = null;
                found = true;
            }
        }
        // Loading fails fast when no method matches the exact name and descriptor, instead of
        // defining an unpatched factory.
        if (!found) throw new IllegalStateException("Cannot find FakePlayerFactory.get(WorldServer,GameProfile)");
        return BytecodePatches.write(node);
    }
}
