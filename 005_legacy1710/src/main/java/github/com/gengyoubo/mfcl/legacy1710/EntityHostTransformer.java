/*
 * Rewrites loaded classes so that selected instance methods first ask a static hooks class whether
 * it claims the entity; if it does, the method forwards its receiver and arguments to a matching
 * hook and returns that result instead of running its own body. transform scans the raw bytes for
 * the target method names, parses only classes that match into a tree, patches each matching
 * method, and writes new bytes only when something changed. In func_71038_i it also swaps calls to
 * EntityTracker.func_151247_a for a static animation hook. needsFrame decides whether the inserted
 * branch target needs a stack map frame.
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

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Cheap pre-check on the raw constant pool before parsing the class.
        final String constants = new String(bytes, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps every byte to exactly one char, so ASCII names stored in the constant
        // pool show up as plain substrings. If none of the six names appears, the original array
        // is returned untouched.
        if (!constants.contains("func_70097_a") && !constants.contains("func_70015_d")
                && !constants.contains("func_70690_d") && !constants.contains("func_71038_i")
                && !constants.contains("func_96122_a") && !constants.contains("func_70893_e")) {
            return bytes;
        }

        final ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (final MethodNode method : node.methods) {
            // Static methods have no receiver in slot 0 to pass to the hooks, and native or
            // abstract methods have no body to prepend to.
            if ((method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) {
                continue;
            }

            if (method.name.equals("func_71038_i") && method.desc.equals("()V")) {
                // toArray takes a snapshot, so replacing nodes inside the loop does not disturb
                // the iteration.
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (instruction instanceof MethodInsnNode) {
                        MethodInsnNode call = (MethodInsnNode) instruction;
                        if (call.owner.equals("net/minecraft/entity/EntityTracker")
                                && call.name.equals("func_151247_a")) {
                            // The replacement is swapped in place and consumes three object
                            // references from the operand stack where the original call was.
                            method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                                    "animation", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false));
                            changed = true;
                        }
                    }
                }
            }

            // Prepend: if the hook claims this entity, delegate to it and return; otherwise run the original body.
            final InsnList code = new InsnList();
            final LabelNode original = new LabelNode();
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // For func_96122_a the guard is hasServerHost rather than intercepts, and the claimed
            // path returns canAttackPlayer's boolean with the player argument.
            final boolean playerRule = method.name.equals("func_96122_a")
                    && method.desc.equals("(Lnet/minecraft/entity/player/EntityPlayer;)Z");
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                    playerRule ? "hasServerHost" : "intercepts", "(Ljava/lang/Object;)Z", false));
            // When the guard returns false (0), control jumps past the prologue into the untouched
            // original body.
            code.add(new JumpInsnNode(Opcodes.IFEQ, original));
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            if (playerRule) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "canAttackPlayer",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
                code.add(new InsnNode(Opcodes.IRETURN));
            } else if (method.name.equals("func_70097_a") && method.desc.equals("(Lnet/minecraft/util/DamageSource;F)Z")) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new VarInsnNode(Opcodes.FLOAD, 2));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "attack",
                        "(Ljava/lang/Object;Ljava/lang/Object;F)Z", false));
                code.add(new InsnNode(Opcodes.IRETURN));
            } else if (method.name.equals("func_70015_d") && method.desc.equals("(I)V")) {
                code.add(new VarInsnNode(Opcodes.ILOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "ignite", "(Ljava/lang/Object;I)V", false));
                code.add(new InsnNode(Opcodes.RETURN));
            } else if (method.name.equals("func_70690_d") && method.desc.equals("(Lnet/minecraft/potion/PotionEffect;)V")) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "effect",
                        "(Ljava/lang/Object;Ljava/lang/Object;)V", false));
                code.add(new InsnNode(Opcodes.RETURN));
            } else if (method.name.equals("func_70893_e") && method.desc.equals("(Z)V")) {
                code.add(new VarInsnNode(Opcodes.ILOAD, 1));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "sheared",
                        "(Ljava/lang/Object;Z)V", false));
                code.add(new InsnNode(Opcodes.RETURN));
            } else {
                // Methods with no matching name and descriptor get no prologue, so func_71038_i
                // keeps only its call replacement from above.
                continue;
            }
            // The label ends the prologue, so after the insertion it sits directly before the
            // original first instruction.
            code.add(original);
            if (needsFrame(node, method)) {
                // F_SAME fits here because the prologue leaves the stack empty at the jump and
                // changes no locals.
                code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            }
            // insert with a list places the whole prologue at the very start of the method.
            method.instructions.insert(code);
            changed = true;
        }
        // A class can pass the text scan without being patched, for example when it only calls one
        // of these methods.
        if (!changed) {
            return bytes;
        }
        // COMPUTE_MAXS recalculates max stack, which the prologue can raise to three slots (this,
        // DamageSource, float). Frames are not computed, which is why the frame above is added by
        // hand.
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    // A frame is needed at the jump target unless the method already starts with one,
    // and only if the method uses frames or the class version requires them.
    private static boolean needsFrame(ClassNode node, MethodNode method) {
        boolean frames = false;
        for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
            if (instruction instanceof FrameNode) {
                frames = true;
            }
        }
        for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
            if (instruction instanceof FrameNode) return false;
            // Labels, line numbers and frames report opcode -1. Only the pseudo-instructions
            // before the first real opcode are checked, since a frame already there would put two
            // frames at the same offset.
            if (instruction.getOpcode() >= 0) break;
        }
        // The major version sits in the low 16 bits, and 51 is where stack map frames are
        // required. For example, version 50 with no existing frames gives false.
        return frames || (node.version & 0xffff) >= 51;
    }
}
