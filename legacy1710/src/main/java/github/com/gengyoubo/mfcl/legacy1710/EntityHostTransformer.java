/*
 * Rewrites the bytecode of entity classes as they load so that selected game methods first consult
 * static hooks in LegacyEntityHooks. For most matched methods it adds a prologue that asks the
 * hooks whether to intercept; if so, the hook runs and the method returns, otherwise the body runs
 * unchanged. One method gets a call site replaced, one gets a hook call prepended, and EntityItem
 * gets a new override added. Classes that need no change are returned as the same byte array.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import java.nio.charset.StandardCharsets;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class EntityHostTransformer implements IClassTransformer {
    private static final String HOOKS = "github/com/gengyoubo/mfcl/bridge/LegacyEntityHooks";

    @Override public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null) return null;
        // ISO-8859-1 maps each byte to exactly one char, so ASCII method names in the constant
        // pool appear verbatim; a class naming none of them skips parsing entirely, and a false
        // match only costs a parse.
        String constants = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!constants.contains("func_70097_a") && !constants.contains("func_70015_d") &&
                !constants.contains("func_70690_d") && !constants.contains("func_70691_i") &&
                !constants.contains("func_70618_n") && !constants.contains("func_82170_o") &&
                !constants.contains("func_70674_bp") && !constants.contains("func_71038_i") &&
                !constants.contains("func_96122_a") && !constants.contains("func_70893_e") &&
                !constants.contains("func_92059_d")) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode m : node.methods) {
            // Abstract and native methods have no body to patch, and static methods have no
            // receiver in slot 0 for the hooks to load.
            if ((m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0) continue;
            if (m.name.equals("func_71038_i") && m.desc.equals("()V")) {
                for (org.objectweb.asm.tree.AbstractInsnNode instruction : m.instructions.toArray())
                    if (instruction instanceof MethodInsnNode) {
                        MethodInsnNode call = (MethodInsnNode) instruction;
                        if (call.owner.equals("net/minecraft/entity/EntityTracker") &&
                                call.name.equals("func_151247_a")) {
                            // The replacement takes three Object arguments, so it consumes the
                            // same stack values the tracker call received, receiver first.
                            m.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                                    "animation", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false));
                            changed = true;
                        }
                    }
            }
            // The hook is prepended and the body still runs; continue skips the interception
            // prologue below.
            if (m.name.equals("func_92059_d") && m.desc.equals("()Lnet/minecraft/item/ItemStack;")) {
                m.instructions.insert(droppedItemHook());
                changed = true;
                continue;
            }
            // The prologue is built as: if intercepts(this) is false, jump to original; otherwise
            // load arguments, call the hook and return its result.
            InsnList code = new InsnList();
            LabelNode original = new LabelNode();
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // For this method the gate is hasServerHost instead of intercepts, and the boolean
            // from canAttackPlayer becomes the method's return value.
            boolean playerRule = m.name.equals("func_96122_a") &&
                    m.desc.equals("(Lnet/minecraft/entity/player/EntityPlayer;)Z");
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                    playerRule ? "hasServerHost" : "intercepts",
                    "(Ljava/lang/Object;)Z", false));
            code.add(new JumpInsnNode(Opcodes.IFEQ, original));
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            if (playerRule) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "canAttackPlayer",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
                code.add(new InsnNode(Opcodes.IRETURN));
            } else if (m.name.equals("func_70097_a") && m.desc.equals("(Lnet/minecraft/util/DamageSource;F)Z")) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new VarInsnNode(Opcodes.FLOAD, 2));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "attack",
                        "(Ljava/lang/Object;Ljava/lang/Object;F)Z", false));
                code.add(new InsnNode(Opcodes.IRETURN));
            } else if (m.name.equals("func_70015_d") && m.desc.equals("(I)V")) {
                code.add(new VarInsnNode(Opcodes.ILOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "ignite", "(Ljava/lang/Object;I)V", false));
                code.add(new InsnNode(Opcodes.RETURN));
            } else if (m.name.equals("func_70690_d") && m.desc.equals("(Lnet/minecraft/potion/PotionEffect;)V")) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "effect",
                        "(Ljava/lang/Object;Ljava/lang/Object;)V", false));
                code.add(new InsnNode(Opcodes.RETURN));
            } else if (m.name.equals("func_70691_i") && m.desc.equals("(F)V")) {
                code.add(new VarInsnNode(Opcodes.FLOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "heal", "(Ljava/lang/Object;F)V", false));
                code.add(new InsnNode(Opcodes.RETURN));
            } else if ((m.name.equals("func_70618_n") || m.name.equals("func_82170_o")) && m.desc.equals("(I)V") ||
                    m.name.equals("func_70674_bp") && m.desc.equals("()V")) {
                // The no-argument variant passes -1 as the effect id; the int variants forward
                // their own argument from slot 1.
                if (m.desc.equals("()V")) code.add(new InsnNode(Opcodes.ICONST_M1));
                else code.add(new VarInsnNode(Opcodes.ILOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "removeEffect",
                        "(Ljava/lang/Object;I)V", false));
                code.add(new InsnNode(Opcodes.RETURN));
            } else if (m.name.equals("func_70893_e") && m.desc.equals("(Z)V")) {
                code.add(new VarInsnNode(Opcodes.ILOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "sheared",
                        "(Ljava/lang/Object;Z)V", false));
                code.add(new InsnNode(Opcodes.RETURN));
            } else continue;
            // The label sits after the hook's return, so a false gate falls through into the
            // unchanged original body.
            code.add(original);
            // F_SAME fits because at this point the locals are the method's entry locals and the
            // stack is empty.
            if (needsFrame(node, m)) code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            m.instructions.insert(code);
            changed = true;
        }
        if (node.name.equals("net/minecraft/entity/item/EntityItem")) {
            // The added override calls droppedItem on every call, then returns the superclass
            // result via INVOKESPECIAL on node.superName.
            MethodNode alive = new MethodNode(Opcodes.ACC_PUBLIC, "func_70089_S", "()Z", null, null);
            alive.instructions.add(droppedItemHook());
            alive.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            alive.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, node.superName,
                    "func_70089_S", "()Z", false));
            alive.instructions.add(new InsnNode(Opcodes.IRETURN));
            node.methods.add(alive);
            changed = true;
        }
        if (!changed) return bytes;
        // COMPUTE_MAXS recomputes stack and local sizes but not frames, which is why transform
        // adds the frame node itself.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
    private static InsnList droppedItemHook() {
        InsnList code = new InsnList();
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "droppedItem", "(Ljava/lang/Object;)V", false));
        return code;
    }
    /**
     * Returns false when a frame already sits before the first real instruction, since the
     * prologue is inserted there and the existing frame then describes the same entry state.
     * Otherwise a frame is required if the method already has frames or the major version in the
     * low 16 bits is high enough. For example, a class with major version 50 and no frames returns
     * false.
     */
    private static boolean needsFrame(ClassNode node, MethodNode m) {
        boolean frames = false;
        for (org.objectweb.asm.tree.AbstractInsnNode instruction = m.instructions.getFirst();
             instruction != null; instruction = instruction.getNext())
            frames |= instruction instanceof FrameNode;
        for (org.objectweb.asm.tree.AbstractInsnNode instruction = m.instructions.getFirst();
             instruction != null; instruction = instruction.getNext()) {
            if (instruction instanceof FrameNode) return false;
            // Labels, line numbers and frames report opcode -1, so the scan stops at the first
            // actual instruction.
            if (instruction.getOpcode() >= 0) break;
        }
        // A frame is needed at the jump target when the method already carries frames
        // or the class version is 51 (Java 7) or later.
        return frames || (node.version & 0xffff) >= 51;
    }
}
