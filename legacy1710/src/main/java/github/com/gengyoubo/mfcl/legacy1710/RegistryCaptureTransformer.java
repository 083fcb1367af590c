/*
 * Rewrites the bytecode of six named registry classes so that chosen methods call a static method
 * on the LegacyRegistrations bridge just before they return, passing the registered object and,
 * for some methods, further arguments. Each transform call reads the class into an ASM tree and
 * walks every method. It picks a bridge method by class and method name, and sometimes by
 * descriptor, and inserts a short load-and-call sequence before each matching return. Classes
 * outside the list, and classes where nothing matched, are returned as the input bytes. Otherwise
 * the tree is written out again with max stack and locals recomputed.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import java.util.HashMap;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Inserts registration callbacks before the returns of selected registry methods.
 */
public final class RegistryCaptureTransformer implements IClassTransformer {
    /**
     * Internal, slash-separated name of the class that every inserted INVOKESTATIC targets. The
     * bridge must declare each callback with exactly the descriptor built below, or the rewritten
     * method throws NoSuchMethodError when the hook runs.
     */
    private static final String HOOK =
            "github/com/gengyoubo/mfcl/bridge/LegacyRegistrations";

    @Override
    public byte[] transform(String name, String transformedName,
                               byte[] bytes) {
        // Matching uses the untransformed name argument, not transformedName. A null byte array is
        // passed through untouched.
        if (bytes == null || (!name.equals("net.minecraft.stats.StatBase")
                && !name.equals("net.minecraft.entity.ai.attributes.RangedAttribute")
                && !name.equals("net.minecraft.entity.ai.attributes.BaseAttributeMap")
                && !name.equals("cpw.mods.fml.common.registry.VillagerRegistry")
                && !name.equals("cpw.mods.fml.common.registry.EntityRegistry")
                && !name.equals("net.minecraftforge.common.ChestGenHooks"))) {
            return bytes;
        }
        ClassNode node = new ClassNode();
        // Reading with flags 0 keeps the existing stack map frames. The inserted sequences add no
        // labels or branches, so those frames stay valid and the writer only needs COMPUTE_MAXS.
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            // callback names the bridge method for this method. integer marks the one case that
            // also passes an int read from local slot 1.
            String callback = null;
            boolean integer = false;
            if (name.endsWith("StatBase") && method.name.equals("func_75971_g")) {
                callback = "statistic";
            }
            // Every RangedAttribute constructor matches, whatever its descriptor.
            if (name.endsWith("RangedAttribute") && method.name.equals("<init>")) {
                callback = "attribute";
            }
            if (name.endsWith("BaseAttributeMap") && method.name.equals("func_111150_b")) {
                callback = "attribute";
            }
            if (name.endsWith("VillagerRegistry")
                    && method.name.equals("registerVillagerId")) {
                callback = "profession";
                integer = true;
            }
            // The descriptor check limits the hook to the addItem and removeItem overloads that
            // take a WeightedRandomChestContent or an ItemStack, so other overloads are left
            // alone.
            if (name.endsWith("ChestGenHooks") && method.name.equals("addItem")
                    && method.desc.equals("(Lnet/minecraft/util/WeightedRandomChestContent;)V")) {
                callback = "loot";
            }
            if (name.endsWith("ChestGenHooks") && method.name.equals("removeItem")
                    && method.desc.equals("(Lnet/minecraft/item/ItemStack;)V")) {
                callback = "removeLoot";
            }
            if (callback != null) {
                // toArray takes a snapshot, so inserting nodes does not disturb the loop. Only
                // RETURN and ARETURN are hooked, so IRETURN or other typed returns get no call.
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (instruction.getOpcode() != Opcodes.RETURN
                            && instruction.getOpcode() != Opcodes.ARETURN) {
                        continue;
                    }
                    InsnList hook = new InsnList();
                    //BaseAttributeMap passes its first argument; the other hooks pass this.
                    hook.add(new VarInsnNode(Opcodes.ALOAD,
                            name.endsWith("BaseAttributeMap") ? 1 : 0));
                    // Example: VillagerRegistry.registerVillagerId gets ALOAD 0, ILOAD 1 and a
                    // call to profession(Object,int). ChestGenHooks.addItem gets ALOAD 0, ALOAD 1
                    // and a call to loot(Object,Object).
                    String desc = "(Ljava/lang/Object;)V";
                    if (integer) {
                        hook.add(new VarInsnNode(Opcodes.ILOAD, 1));
                        desc = "(Ljava/lang/Object;I)V";
                    }
                    if (callback.equals("loot") || callback.equals("removeLoot")) {
                        hook.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        desc = "(Ljava/lang/Object;Ljava/lang/Object;)V";
                    }
                    hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, callback, desc, false));
                    // A fresh list is built for each return because inserting an InsnList moves
                    // its nodes into the method and leaves the list empty.
                    method.instructions.insertBefore(instruction, hook);
                    changed = true;
                }
            }
            // addSpawn overloads whose first parameter is a Class pass slots 0 through 5 to
            // spawn(Class,int,int,int,Object,Object[]). Those six slots must hold values of
            // exactly those types.
            if (name.endsWith("EntityRegistry")
                    && method.name.equals("addSpawn")
                    && method.desc.startsWith("(Ljava/lang/Class;")) {
                InsnList hook = new InsnList();
                hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
                for (int i = 1; i <= 3; i++) {
                    hook.add(new VarInsnNode(Opcodes.ILOAD, i));
                }
                hook.add(new VarInsnNode(Opcodes.ALOAD, 4));
                hook.add(new VarInsnNode(Opcodes.ALOAD, 5));
                hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK,
                        "spawn",
                        "(Ljava/lang/Class;IIILjava/lang/Object;[Ljava/lang/Object;)V",
                        false));
                // The template list is never inserted itself. Each void RETURN gets its own clone,
                // because an inserted list is emptied.
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (instruction.getOpcode() == Opcodes.RETURN) {
                        method.instructions.insertBefore(instruction, cloneHook(hook));
                    }
                }
                // changed is set once the overload matches, even if it has no RETURN. That only
                // costs rewriting the class.
                changed = true;
            }
            if (name.endsWith("EntityRegistry")
                    && method.name.equals("removeSpawn")
                    && method.desc.startsWith("(Ljava/lang/Class;")) {
                // removeSpawn overloads pass slots 0 to 2 as Class, Object and Object[] to
                // removeSpawn on the bridge.
                InsnList hook = new InsnList();
                hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
                hook.add(new VarInsnNode(Opcodes.ALOAD, 1));
                hook.add(new VarInsnNode(Opcodes.ALOAD, 2));
                hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK,
                        "removeSpawn",
                        "(Ljava/lang/Class;Ljava/lang/Object;[Ljava/lang/Object;)V", false));
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (instruction.getOpcode() == Opcodes.RETURN) {
                        method.instructions.insertBefore(instruction, cloneHook(hook));
                    }
                }
                changed = true;
            }
        }
        // Leaving an untouched class as its original bytes avoids re-serialising it.
        if (!changed) {
            return bytes;
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Deep-copies a hook list node by node. The hook lists contain no labels or jumps, so an empty
     * label map is enough for clone.
     */
    private static InsnList cloneHook(InsnList source) {
        InsnList copy = new InsnList();
        for (AbstractInsnNode instruction : source.toArray()) {
            copy.add(instruction.clone(new HashMap<LabelNode, LabelNode>()));
        }
        return copy;
    }
}
