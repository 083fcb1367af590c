/*
 * Rewrites Thaumcraft's Utils class so that setBiomeAt, matched by name and full descriptor,
 * passes its four arguments to the static LegacyWorlds.setBiome bridge and returns instead of
 * running its own code. Other methods pass through the visitor unchanged, and the rewritten bytes
 * then go through LegacyReflectionTransformer.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.LegacyReflectionTransformer;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Replaces the body of Thaumcraft's biome setter with a call to the LegacyWorlds bridge. */
public final class ThaumcraftBiomeAdapter implements LegacyBytecodeAdapter {
    @Override
    public boolean targets(String logical) {
        return logical.equals("thaumcraft.common.lib.utils.Utils");
    }

    @Override
    public byte[] adapt(String logical, byte[] original) {
        // COMPUTE_MAXS lets the emitted body end with visitMaxs(0,0), because the writer works out
        // the stack and local sizes itself.
        ClassWriter writer=new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(original).accept(new ClassVisitor(Opcodes.ASM5,writer){
            @Override public MethodVisitor visitMethod(int access,String name,String desc,String signature,String[] exceptions){
                MethodVisitor method=super.visitMethod(access,name,desc,signature,exceptions);
                if(!name.equals("setBiomeAt")||!desc.equals("(Lnet/minecraft/world/World;IILnet/minecraft/world/biome/BiomeGenBase;)V")) return method;
                method.visitCode();
                // Slots 0 to 3 are pushed in descriptor order (World, int, int, biome), which
                // matches the parameters only when slot 0 holds no receiver.
                method.visitVarInsn(Opcodes.ALOAD,0);
                method.visitVarInsn(Opcodes.ILOAD,1);
                method.visitVarInsn(Opcodes.ILOAD,2);
                method.visitVarInsn(Opcodes.ALOAD,3);
                method.visitMethodInsn(Opcodes.INVOKESTATIC,"github/com/gengyoubo/mfcl/bridge/LegacyWorlds","setBiome","(Ljava/lang/Object;IILjava/lang/Object;)V",false);
                method.visitInsn(Opcodes.RETURN);
                method.visitMaxs(0,0);
                method.visitEnd();
                // Returning null makes the reader skip the original body, so only the injected
                // code is written for this method.
                return null;
            }
        },0);
        return new LegacyReflectionTransformer().transform(logical,logical,writer.toByteArray());
    }
}
