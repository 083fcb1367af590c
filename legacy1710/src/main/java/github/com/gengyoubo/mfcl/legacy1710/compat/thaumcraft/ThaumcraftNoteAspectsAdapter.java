/*
 * Lets a research item supply a separate aspect list for notes. ResearchItem gains a public
 * mfcl$noteAspects field and a mfcl$getNoteAspects method, which returns that field when it is
 * non-null and the original tags otherwise. Reads of ResearchItem.tags in getResearchPrimaryTag
 * and throughout ResearchManager are replaced by calls to that method. Each class must yield an
 * exact count of rewritten reads, four and seven, or the adapter throws.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.BytecodePatches;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ThaumcraftNoteAspectsAdapter implements LegacyBytecodeAdapter {
    private static final String ITEM="thaumcraft/api/research/ResearchItem";
    private static final String MANAGER="thaumcraft/common/lib/research/ResearchManager";
    private static final String ASPECTS="Lthaumcraft/api/aspects/AspectList;";

    @Override public boolean targets(String logical){
        return logical.equals(ITEM.replace('/','.'))||logical.equals(MANAGER.replace('/','.'));
    }

    @Override public byte[] adapt(String logical,byte[] original){
        ClassNode type=BytecodePatches.read(original);
        // targets accepts only the two classes, so any name other than ResearchItem here is the
        // manager.
        if(type.name.equals(ITEM)){
            // A new field with no initializer starts out null, so the getter returns tags until
            // something assigns it.
            type.fields.add(new FieldNode(Opcodes.ACC_PUBLIC,"mfcl$noteAspects",ASPECTS,null,null));
            int primary=0;
            for(MethodNode method:type.methods){
                if(method.name.equals("getResearchPrimaryTag")){
                    // toArray takes a snapshot, so replacing nodes inside the loop does not
                    // disturb the iteration.
                    for(AbstractInsnNode instruction:method.instructions.toArray()){
                        if(instruction instanceof FieldInsnNode field&&field.getOpcode()==Opcodes.GETFIELD
                                &&field.owner.equals(ITEM)&&field.name.equals("tags")&&field.desc.equals(ASPECTS)){
                            // GETFIELD and the no-argument virtual call both pop the item
                            // reference and push an AspectList, so the stack around the site stays
                            // the same.
                            method.instructions.set(field,new MethodInsnNode(Opcodes.INVOKEVIRTUAL,ITEM,
                                    "mfcl$getNoteAspects","()"+ASPECTS,false));
                            primary++;
                        }
                    }
                }
            }
            if(primary!=4) throw new IllegalStateException("Cannot locate TC4 research primary aspect: "+primary);
            MethodNode fallback=new MethodNode(Opcodes.ACC_PUBLIC,"mfcl$getNoteAspects","()"+ASPECTS,null,null);
            LabelNode empty=new LabelNode();
            fallback.instructions.add(new VarInsnNode(Opcodes.ALOAD,0));
            fallback.instructions.add(new FieldInsnNode(Opcodes.GETFIELD,ITEM,"mfcl$noteAspects",ASPECTS));
            // A null field jumps to empty, which falls back to the original tags.
            fallback.instructions.add(new JumpInsnNode(Opcodes.IFNULL,empty));
            fallback.instructions.add(new VarInsnNode(Opcodes.ALOAD,0));
            fallback.instructions.add(new FieldInsnNode(Opcodes.GETFIELD,ITEM,"mfcl$noteAspects",ASPECTS));
            fallback.instructions.add(new InsnNode(Opcodes.ARETURN));
            fallback.instructions.add(empty);
            // This point is reached only by the jump, with an empty stack and the entry locals.
            fallback.instructions.add(new FrameNode(Opcodes.F_SAME,0,null,0,null));
            fallback.instructions.add(new VarInsnNode(Opcodes.ALOAD,0));
            fallback.instructions.add(new FieldInsnNode(Opcodes.GETFIELD,ITEM,"tags",ASPECTS));
            fallback.instructions.add(new InsnNode(Opcodes.ARETURN));
            type.methods.add(fallback);
        } else {
            int note=0;
            for(MethodNode method:type.methods){
                // Every method of the manager is scanned, not only methods with certain names.
                for(AbstractInsnNode tail:method.instructions.toArray()){
                    if(tail instanceof FieldInsnNode field&&field.getOpcode()==Opcodes.GETFIELD
                            &&field.owner.equals(ITEM)&&field.name.equals("tags")&&field.desc.equals(ASPECTS)){
                        method.instructions.set(field,new MethodInsnNode(Opcodes.INVOKEVIRTUAL,ITEM,
                                "mfcl$getNoteAspects","()"+ASPECTS,false));
                        note++;
                    }
                }
            }
            // Any other count, higher or lower, aborts the patch.
            if(note!=7) throw new IllegalStateException("Cannot locate TC4 research note and discovery aspects: "+note);
        }
        return BytecodePatches.write(type);
    }
}
