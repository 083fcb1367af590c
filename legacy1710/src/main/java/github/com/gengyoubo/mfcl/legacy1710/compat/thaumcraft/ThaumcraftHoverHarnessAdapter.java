/*
 * Prepends early-exit guards to three Thaumcraft hover harness methods so that they act only when
 * the harness sits at armor index 2 of a player. On ItemHoverHarness, getArmorModel returns null
 * for any armor slot other than 1, and onArmorTick returns unless the stack at index 2 matches the
 * ticking stack. On ModelHoverHarness, func_78088_a returns unless the entity is a player whose
 * index-2 item is an ItemHoverHarness. Each guard ends at a resume label placed just before the
 * original first instruction. The number of guards built is then checked against the class being
 * patched.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Guards the hover harness item and model hooks so they only act on a harness worn in the chest slot. */
public final class ThaumcraftHoverHarnessAdapter implements LegacyBytecodeAdapter {
    private static final String ITEM="thaumcraft/common/items/armor/ItemHoverHarness";
    private static final String MODEL="thaumcraft/client/renderers/models/gear/ModelHoverHarness";

    @Override public boolean targets(String logical){
        return logical.equals(ITEM.replace('/','.'))||logical.equals(MODEL.replace('/','.'));
    }

    @Override public byte[] adapt(String logical,byte[] original){
        ClassNode type=BytecodePatches.read(original); int patched=0;
        for(MethodNode method:type.methods){
            // Each method gets a fresh label and instruction list, and done records whether this
            // method got a guard.
            LabelNode resume=new LabelNode(); InsnList code=new InsnList(); boolean done=false;
            if(logical.equals(ITEM.replace('/','.'))&&BytecodePatches.matches(method,"getArmorModel","(Lnet/minecraft/entity/EntityLivingBase;Lnet/minecraft/item/ItemStack;I)Lnet/minecraft/client/model/ModelBiped;")){
                code.add(new VarInsnNode(Opcodes.ILOAD,3)); code.add(new InsnNode(Opcodes.ICONST_1));
                // A slot equal to 1 resumes the original code; any other slot, such as 0, pushes
                // null and returns it.
                code.add(new JumpInsnNode(Opcodes.IF_ICMPEQ,resume)); code.add(new InsnNode(Opcodes.ACONST_NULL));
                code.add(new InsnNode(Opcodes.ARETURN)); done=true;
            } else if(logical.equals(ITEM.replace('/','.'))&&BytecodePatches.matches(method,"onArmorTick","(Lnet/minecraft/world/World;Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/item/ItemStack;)V")){
                // The player is already in slot 2 as an EntityPlayer, so no cast is needed, and
                // slot 3 holds the ticking stack.
                chest(code,2,false); code.add(new VarInsnNode(Opcodes.ALOAD,3));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,"net/minecraft/item/ItemStack","func_77989_b","(Lnet/minecraft/item/ItemStack;Lnet/minecraft/item/ItemStack;)Z",false));
                // A nonzero comparison result means the stacks match, and the tick goes ahead.
                code.add(new JumpInsnNode(Opcodes.IFNE,resume)); code.add(new InsnNode(Opcodes.RETURN)); done=true;
            } else if(logical.equals(MODEL.replace('/','.'))&&BytecodePatches.matches(method,"func_78088_a","(Lnet/minecraft/entity/Entity;FFFFFF)V")){
                LabelNode skip=new LabelNode();
                code.add(new VarInsnNode(Opcodes.ALOAD,1)); code.add(new TypeInsnNode(Opcodes.INSTANCEOF,"net/minecraft/entity/player/EntityPlayer"));
                // Non-players jump to skip before any cast, so the CHECKCAST inside chest cannot
                // fail.
                code.add(new JumpInsnNode(Opcodes.IFEQ,skip)); chest(code,1,true);
                code.add(new JumpInsnNode(Opcodes.IFNULL,skip)); chest(code,1,true);
                code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,"net/minecraft/item/ItemStack","func_77973_b","()Lnet/minecraft/item/Item;",false));
                code.add(new TypeInsnNode(Opcodes.INSTANCEOF,"thaumcraft/common/items/armor/ItemHoverHarness"));
                code.add(new JumpInsnNode(Opcodes.IFNE,resume)); code.add(skip);
                // Both jumps to skip leave an empty stack, so the entry frame applies there.
                code.add(new FrameNode(Opcodes.F_SAME,0,null,0,null)); code.add(new InsnNode(Opcodes.RETURN)); done=true;
            }
            // Methods without a guard are left untouched; for the rest, resume falls straight into
            // the first original instruction after insertion.
            if(!done) continue; code.add(resume); code.add(new FrameNode(Opcodes.F_SAME,0,null,0,null));
            method.instructions.insert(code); patched++;
        }
        // The item class needs both of its guards, and the model class needs its single one.
        int expected=logical.equals(ITEM.replace('/','.'))?2:1;
        if(patched!=expected) throw new IllegalStateException("Unsupported TC4 hover harness layout: "+logical+" ("+patched+')');
        return BytecodePatches.write(type);
    }

    private static void chest(InsnList code,int entity,boolean cast){
        code.add(new VarInsnNode(Opcodes.ALOAD,entity));
        // The cast is added only when the slot is typed as a plain Entity.
        if(cast) code.add(new TypeInsnNode(Opcodes.CHECKCAST,"net/minecraft/entity/player/EntityPlayer"));
        code.add(new FieldInsnNode(Opcodes.GETFIELD,"net/minecraft/entity/player/EntityPlayer","field_71071_by","Lnet/minecraft/entity/player/InventoryPlayer;"));
        code.add(new InsnNode(Opcodes.ICONST_2));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,"net/minecraft/entity/player/InventoryPlayer","func_70440_f","(I)Lnet/minecraft/item/ItemStack;",false));
    }
}
