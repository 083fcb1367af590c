package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Lets a primal arrow fly past a player its shooter may not attack: the entities it gathers as
 * hit candidates are filtered through ThaumcraftArrowTargets before the arrow looks at them.
 */
public final class ThaumcraftPrimalArrowAdapter implements LegacyBytecodeAdapter {
    private static final String TARGETS="github/com/gengyoubo/mfcl/legacy1710/compat/thaumcraft/ThaumcraftArrowTargets";

    @Override public boolean targets(String logical){return logical.equals("thaumcraft.common.entities.projectile.EntityPrimalArrow");}

    @Override public byte[] adapt(String logical,byte[] original){
        ClassNode type=BytecodePatches.read(original); int patched=0;
        for(MethodNode method:type.methods){
            if((method.access&Opcodes.ACC_STATIC)!=0) continue;
            for(AbstractInsnNode instruction:method.instructions.toArray()){
                if(!(instruction instanceof MethodInsnNode call)||!call.name.equals("func_72839_b")
                        ||!call.desc.equals("(Lnet/minecraft/entity/Entity;Lnet/minecraft/util/AxisAlignedBB;)Ljava/util/List;")) continue;
                // The list on the stack and the arrow in slot 0 go in; a list of the same type
                // comes out, so the code after the call is unchanged and needs no new frame.
                InsnList filter=new InsnList();
                filter.add(new VarInsnNode(Opcodes.ALOAD,0));
                filter.add(new MethodInsnNode(Opcodes.INVOKESTATIC,TARGETS,"attackable","(Ljava/util/List;Ljava/lang/Object;)Ljava/util/List;",false));
                method.instructions.insert(call,filter); patched++;
            }
        }
        if(patched==0) throw new IllegalStateException("Cannot locate TC4 primal arrow hit search");
        return BytecodePatches.write(type);
    }
}
