package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * TC4's damage sources override DamageSource's flag setters to write private fields of their own,
 * which DamageSource's getters never read. Each such setter now also runs the inherited setter.
 */
public final class ThaumcraftDamageSourceAdapter implements LegacyBytecodeAdapter {
    private static final String API="thaumcraft.api.damagesource.";
    /**
     * Armor bypass, fire, creative, projectile, magic, explosion and absolute: the setters the
     * bridge's LegacyPlayerEvents sets flags through.
     */
    private static final List<String> SETTERS=Arrays.asList("func_76348_h","func_76361_j","func_76359_i",
            "func_76349_b","func_82726_p","func_94540_d","func_151518_m");

    @Override public boolean targets(String logical){
        return logical.equals(API+"DamageSourceThaumcraft")||logical.equals(API+"DamageSourceIndirectThaumcraftEntity");
    }

    @Override public byte[] adapt(String logical,byte[] original){
        ClassNode type=BytecodePatches.read(original); int patched=0;
        for(MethodNode method:type.methods){
            if(!SETTERS.contains(method.name)||!method.desc.startsWith("()L")||(method.access&Opcodes.ACC_STATIC)!=0) continue;
            // invokespecial on the direct superclass resolves upwards to DamageSource's own
            // setter; its result (this) is dropped and the original body runs as before. No
            // branch is added, so the frames stay valid.
            InsnList inherited=new InsnList();
            inherited.add(new VarInsnNode(Opcodes.ALOAD,0));
            inherited.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,type.superName,method.name,"()Lnet/minecraft/util/DamageSource;",false));
            inherited.add(new InsnNode(Opcodes.POP));
            method.instructions.insert(inherited); patched++;
        }
        if(patched==0) throw new IllegalStateException("Cannot find TC4 damage source flag setters in "+logical);
        return BytecodePatches.write(type);
    }
}
