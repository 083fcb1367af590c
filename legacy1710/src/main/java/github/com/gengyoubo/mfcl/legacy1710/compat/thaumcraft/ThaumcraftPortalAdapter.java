package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Sends the eldritch portal's dimension travel through LegacyTravel: the player's server, its
 * configuration manager, the target world and the transfer itself become bridge statics that
 * take the same stack values.
 */
public final class ThaumcraftPortalAdapter implements LegacyBytecodeAdapter {
    private static final String TRAVEL="github/com/gengyoubo/mfcl/bridge/LegacyTravel";
    private static final String SERVER="net/minecraft/server/MinecraftServer";
    private static final String MANAGER="net/minecraft/server/management/ServerConfigurationManager";

    @Override public boolean targets(String logical){return logical.equals("thaumcraft.common.blocks.BlockEldritchPortal");}

    @Override public byte[] adapt(String logical,byte[] original){
        ClassNode type=BytecodePatches.read(original); int transfers=0;
        for(MethodNode method:type.methods){
            for(AbstractInsnNode instruction:method.instructions.toArray()){
                InsnList bridge=null;
                if(instruction instanceof FieldInsnNode field&&field.getOpcode()==Opcodes.GETFIELD
                        &&field.owner.equals("net/minecraft/entity/player/EntityPlayerMP")&&field.name.equals("field_71133_b")){
                    bridge=call("legacyServer","(Ljava/lang/Object;)Ljava/lang/Object;",SERVER);
                } else if(instruction instanceof MethodInsnNode call&&call.owner.equals(SERVER)&&call.name.equals("func_71203_ab")){
                    bridge=call("configurationManager","(Ljava/lang/Object;)Ljava/lang/Object;",MANAGER);
                } else if(instruction instanceof MethodInsnNode call&&call.owner.equals(SERVER)&&call.name.equals("func_71218_a")){
                    bridge=call("serverWorld","(Ljava/lang/Object;I)Ljava/lang/Object;","net/minecraft/world/WorldServer");
                } else if(instruction instanceof MethodInsnNode call&&call.owner.equals(MANAGER)&&call.name.equals("transferPlayerToDimension")){
                    // The manager receiver becomes the first bridge argument.
                    bridge=call("transferPlayer","(Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;)V",null);
                    transfers++;
                }
                if(bridge==null) continue;
                method.instructions.insert(instruction,bridge);
                method.instructions.remove(instruction);
            }
        }
        // Without a transfer call the portal would keep the legacy server's travel, so loading stops.
        if(transfers==0) throw new IllegalStateException("Cannot locate TC4 eldritch portal transfer");
        return BytecodePatches.write(type);
    }

    /** A bridge call with the replaced instruction's stack values; a non-null cast restores the type that follows. */
    private static InsnList call(String name,String desc,String cast){
        InsnList code=new InsnList();
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,TRAVEL,name,desc,false));
        if(cast!=null) code.add(new TypeInsnNode(Opcodes.CHECKCAST,cast));
        return code;
    }
}
