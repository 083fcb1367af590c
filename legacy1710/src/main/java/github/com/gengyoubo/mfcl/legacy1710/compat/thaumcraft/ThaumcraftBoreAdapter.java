/*
 * Patches Thaumcraft's TileArcaneBore in two places so that tools LegacyHostTools supports are
 * checked and worn through that bridge. areItemsValid gets a prefix: for a supported stack from
 * slot 1 it returns hasFocus AND LegacyHostTools.usable, and otherwise it falls through to the
 * original test. Every InventoryUtils.damageItem call with the matching descriptor in any method
 * is redirected to an added static method, mfcl$damagePickaxe. That method sends supported stacks
 * to LegacyHostTools.damage and all others back to damageItem. If either hook cannot be found, the
 * patch throws instead of writing a half-patched class.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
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

/** Routes the arcane bore's pickaxe validity check and wear through LegacyHostTools for supported tools. */
public final class ThaumcraftBoreAdapter implements LegacyBytecodeAdapter {
    private static final String OWNER="thaumcraft/common/tiles/TileArcaneBore";
    private static final String HOST="github/com/gengyoubo/mfcl/bridge/LegacyHostTools";
    private static final String STACK="Lnet/minecraft/item/ItemStack;";
    private static final String DAMAGE="(ILnet/minecraft/item/ItemStack;Lnet/minecraft/world/World;)"+STACK;

    @Override public boolean targets(String logical){return logical.equals(OWNER.replace('/','.'));}

    @Override public byte[] adapt(String logical,byte[] original){
        ClassNode type=BytecodePatches.read(original);
        // Each flag is set once its hook is applied, and both must be true or adapt throws.
        boolean valid=false,wear=false;
        for(MethodNode method:type.methods){
            if(BytecodePatches.matches(method,"areItemsValid","()Z")){
                InsnList code=new InsnList(); LabelNode current=new LabelNode();
                pick(code); code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,HOST,"supports","(Ljava/lang/Object;)Z",false));
                // When supports returns 0, control jumps to current, where the untouched original
                // body begins.
                code.add(new JumpInsnNode(Opcodes.IFEQ,current));
                code.add(new VarInsnNode(Opcodes.ALOAD,0));
                code.add(new FieldInsnNode(Opcodes.GETFIELD,OWNER,"hasFocus","Z"));
                pick(code); code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,HOST,"usable","(Ljava/lang/Object;)Z",false));
                // Both operands are 0 or 1, so IAND works as a logical and: hasFocus 1 with usable
                // 0 gives 0.
                code.add(new InsnNode(Opcodes.IAND)); code.add(new InsnNode(Opcodes.IRETURN));
                // F_SAME holds here because the jump arrives with an empty stack and the entry
                // locals, the same state as the original first instruction.
                code.add(current); code.add(new FrameNode(Opcodes.F_SAME,0,null,0,null));
                method.instructions.insert(code); valid=true;
            }
            for(AbstractInsnNode tail=method.instructions.getFirst();tail!=null;){
                AbstractInsnNode next=tail.getNext();
                // The redirect keeps the descriptor, so the arguments already on the stack fit the
                // new target unchanged.
                if(tail instanceof MethodInsnNode call && call.owner.equals("thaumcraft/common/lib/utils/InventoryUtils")&&call.name.equals("damageItem")&&call.desc.equals(DAMAGE)){
                    call.owner=OWNER; call.name="mfcl$damagePickaxe"; wear=true;
                }
                tail=next;
            }
        }
        if(!valid||!wear) throw new IllegalStateException("Cannot locate TC4 bore validity/wear hooks");
        MethodNode delegate=new MethodNode(Opcodes.ACC_PRIVATE|Opcodes.ACC_STATIC,"mfcl$damagePickaxe",DAMAGE,null,null);
        InsnList code=delegate.instructions; LabelNode fallback=new LabelNode();
        // Slot 1 is the ItemStack parameter of the (int, ItemStack, World) descriptor.
        code.add(new VarInsnNode(Opcodes.ALOAD,1)); code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,HOST,"supports","(Ljava/lang/Object;)Z",false));
        code.add(new JumpInsnNode(Opcodes.IFEQ,fallback)); arguments(code);
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,HOST,"damage","(ILjava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",false));
        // The bridge returns Object, so the cast is needed for ARETURN to meet the ItemStack
        // return type.
        code.add(new TypeInsnNode(Opcodes.CHECKCAST,"net/minecraft/item/ItemStack")); code.add(new InsnNode(Opcodes.ARETURN));
        // Unsupported stacks reach the original damageItem with the same three arguments.
        code.add(fallback); code.add(new FrameNode(Opcodes.F_SAME,0,null,0,null)); arguments(code);
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,"thaumcraft/common/lib/utils/InventoryUtils","damageItem",DAMAGE,false));
        code.add(new InsnNode(Opcodes.ARETURN)); type.methods.add(delegate);
        return BytecodePatches.write(type);
    }

    /**
     * Pushes the result of func_70301_a(1) on this tile, the stack that both bridge calls test.
     */
    private static void pick(InsnList code){
        code.add(new VarInsnNode(Opcodes.ALOAD,0)); code.add(new InsnNode(Opcodes.ICONST_1));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,OWNER,"func_70301_a","(I)Lnet/minecraft/item/ItemStack;",false));
    }
    private static void arguments(InsnList code){
        code.add(new VarInsnNode(Opcodes.ILOAD,0)); code.add(new VarInsnNode(Opcodes.ALOAD,1));
        code.add(new VarInsnNode(Opcodes.ALOAD,2));
    }
}
