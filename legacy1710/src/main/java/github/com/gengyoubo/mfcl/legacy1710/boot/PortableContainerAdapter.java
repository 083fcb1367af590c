/*
 * Rewrites the bytecode of one named container class so a hidden public field holds what
 * PortableContainerHooks.remember returns at the end of each constructor. Slot clicks are first
 * checked by clickAllowed and saved on return, closing saves after the base Container logic, and
 * the interaction check is handed to valid. The constructor registers the policy before any class
 * is adapted. adapt counts the methods it rewrote and rejects any class where that count is not
 * four.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * PortableContainerAdapter patches a container class so its contents are remembered, clicks are guarded,
 * and contents are saved through PortableContainerHooks.
 * 中文：它修补容器类：构造时记录内容，点击前检查，关闭和点击后通过 PortableContainerHooks 保存。
 */
public abstract class PortableContainerAdapter implements LegacyBytecodeAdapter {
	/**
	 * OWNER is the internal slash-separated class name, used as the PUTFIELD owner.
	 * authoritativeSlots decides whether the slot setter is also rewritten.
	 */
	private final String OWNER; private final boolean authoritativeSlots;
	private static final String BRIDGE="github/com/gengyoubo/mfcl/legacy1710/boot/PortableContainerHooks";
	/**
	 * The policy is registered under the dotted class name, the same form that targets compares
	 * against.
	 */
	protected PortableContainerAdapter(String owner,PortableContainerHooks.Policy policy,boolean authoritativeSlots){OWNER=owner;this.authoritativeSlots=authoritativeSlots;PortableContainerHooks.register(owner.replace('/','.'),policy);}
	@Override public boolean targets(String name){return name.equals(OWNER.replace('/','.'));}
	@Override public byte[] adapt(String name,byte[] bytes){
		ClassNode node=BytecodePatches.read(bytes);int patched=0;
		node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC,"mfcl$portableContents","Ljava/lang/Object;",null,null));
		// Every RETURN in every constructor gets this.mfcl$portableContents = remember(this)
		// inserted before it, so each exit path stores the value. Each constructor adds one to the
		// count.
		for(MethodNode method:node.methods){if(method.name.equals("<init>")){for(AbstractInsnNode instruction:method.instructions.toArray()){if(instruction.getOpcode()==Opcodes.RETURN){InsnList remember=new InsnList();remember.add(new VarInsnNode(Opcodes.ALOAD,0));remember.add(new VarInsnNode(Opcodes.ALOAD,0));remember.add(new MethodInsnNode(Opcodes.INVOKESTATIC,BRIDGE,"remember","(Ljava/lang/Object;)Ljava/lang/Object;",false));remember.add(new FieldInsnNode(Opcodes.PUTFIELD,OWNER,"mfcl$portableContents","Ljava/lang/Object;"));method.instructions.insertBefore(instruction,remember);}}patched++;continue;}
		// The guard goes at the start of the click method and passes this, the three int arguments
		// and the player to clickAllowed. A zero result returns null, and any other result jumps
		// to the original body. The F_SAME frame gives the jump target a stack map entry. Because
		// the guard is inserted before the ARETURN scan, its own null return also gets save, so a
		// refused click still saves.
		if(BytecodePatches.matches(method,"func_75144_a","(IIILnet/minecraft/entity/player/EntityPlayer;)Lnet/minecraft/item/ItemStack;")){LabelNode original=new LabelNode();InsnList guard=new InsnList();guard.add(new VarInsnNode(Opcodes.ALOAD,0));for(int index=1;index<=3;index++)guard.add(new VarInsnNode(Opcodes.ILOAD,index));guard.add(new VarInsnNode(Opcodes.ALOAD,4));guard.add(new MethodInsnNode(Opcodes.INVOKESTATIC,BRIDGE,"clickAllowed","(Ljava/lang/Object;IIILjava/lang/Object;)Z",false));guard.add(new JumpInsnNode(Opcodes.IFNE,original));guard.add(new InsnNode(Opcodes.ACONST_NULL));guard.add(new InsnNode(Opcodes.ARETURN));guard.add(original);guard.add(new FrameNode(Opcodes.F_SAME,0,null,0,null));method.instructions.insert(guard);for(AbstractInsnNode instruction:method.instructions.toArray())if(instruction.getOpcode()==Opcodes.ARETURN)method.instructions.insertBefore(instruction,save());patched++;continue;}
		// The close method's body is replaced by a direct call to Container's version followed by
		// save. Any logic the subclass had there is dropped.
		if(BytecodePatches.matches(method,"func_75134_a","(Lnet/minecraft/entity/player/EntityPlayer;)V")){clear(method);method.instructions.add(new VarInsnNode(Opcodes.ALOAD,0));method.instructions.add(new VarInsnNode(Opcodes.ALOAD,1));method.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,"net/minecraft/inventory/Container",method.name,method.desc,false));method.instructions.add(save());method.instructions.add(new InsnNode(Opcodes.RETURN));patched++;continue;}
		// The interaction check now returns only what valid(this, player) decides.
		if(BytecodePatches.matches(method,"func_75145_c","(Lnet/minecraft/entity/player/EntityPlayer;)Z")){clear(method);method.instructions.add(new VarInsnNode(Opcodes.ALOAD,0));method.instructions.add(new VarInsnNode(Opcodes.ALOAD,1));method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,BRIDGE,"valid","(Ljava/lang/Object;Ljava/lang/Object;)Z",false));method.instructions.add(new InsnNode(Opcodes.IRETURN));patched++;continue;}
		// This rewrite forwards slot puts to Container's implementation. It is not counted, so the
		// expected total stays four with or without it.
		if(authoritativeSlots&&BytecodePatches.matches(method,"func_75141_a","(ILnet/minecraft/item/ItemStack;)V")){clear(method);method.instructions.add(new VarInsnNode(Opcodes.ALOAD,0));method.instructions.add(new VarInsnNode(Opcodes.ILOAD,1));method.instructions.add(new VarInsnNode(Opcodes.ALOAD,2));method.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,"net/minecraft/inventory/Container",method.name,method.desc,false));method.instructions.add(new InsnNode(Opcodes.RETURN));}}
		// Four means one constructor plus the click, close and interaction methods. A second
		// constructor or a missing method changes the count and aborts the patch.
		if(patched!=4)throw new IllegalStateException("Unsupported portable container layout: "+name+" ("+patched+")");return BytecodePatches.write(node);}
	private static InsnList save(){InsnList code=new InsnList();code.add(new VarInsnNode(Opcodes.ALOAD,0));code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,BRIDGE,"save","(Ljava/lang/Object;)V",false));return code;}
	/**
	 * Try/catch blocks and local-variable entries are cleared along with the code, so none of them
	 * point at labels that no longer exist.
	 */
	private static void clear(MethodNode method){method.instructions.clear();method.tryCatchBlocks.clear();if(method.localVariables!=null)method.localVariables.clear();}
}
