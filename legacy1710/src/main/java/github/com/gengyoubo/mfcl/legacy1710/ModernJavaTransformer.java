/*
 * Patches a fixed list of nine FML, Forge and game classes, picked by their untransformed name;
 * every other class is returned unchanged. Each method of a matched class is visited once, and
 * name checks decide which edits apply. Id and name lookups are redirected through wrappers into
 * LegacyHostRegistry, and registration calls first run LegacyRegistrationSeal.check. Version
 * checking and classpath mod discovery become empty, and EnumHelper and ObjectHolderRef field
 * writes are routed to ModernEnumSupport. Wrappers are collected in a list and added after the
 * loop, because adding to node.methods while iterating it would break the iteration.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ModernJavaTransformer implements IClassTransformer {
    @Override
    public byte[] transform(String name, String transformed, byte[] data) {
        if (data==null) return null;
        if (!name.equals("cpw.mods.fml.common.Loader")
                && !name.equals("net.minecraftforge.common.util.EnumHelper")
                && !name.equals("cpw.mods.fml.common.registry.ObjectHolderRef")
                && !name.equals("cpw.mods.fml.common.discovery.ModDiscoverer")
                && !name.equals("net.minecraftforge.common.ForgeVersion")
                && !name.equals("cpw.mods.fml.common.registry.GameData")
                && !name.equals("net.minecraft.item.Item")
                && !name.equals("net.minecraft.block.Block")
                && !name.equals("net.minecraft.potion.Potion")) return data;
        ClassNode node = new ClassNode();
        new ClassReader(data).accept(node, 0);
        // The static Potion[] field field_76425_a loses ACC_FINAL so a new array can be stored in
        // it; a missing field aborts the transform with an exception.
        if (name.equals("net.minecraft.potion.Potion")) {
            boolean found = false;
            for (FieldNode field : node.fields) {
                if (field.name.equals("field_76425_a") && field.desc.equals("[Lnet/minecraft/potion/Potion;")
                        && (field.access & Opcodes.ACC_STATIC)!=0) {
                    field.access &= ~Opcodes.ACC_FINAL;
                    found = true;
                    break;
                }
            }
            if (!found) throw new IllegalStateException("Missing legacy Potion.field_76425_a registry array");
        }
        List<MethodNode> wrappers = new ArrayList<>();
        for (MethodNode method : node.methods) {
            String bridge = null;
            if (name.equals("net.minecraft.item.Item")) {
                if (method.name.equals("func_150891_b")) bridge = "itemId";
                if (method.name.equals("func_150899_d")) bridge = "itemById";
                if (method.name.equals("func_150898_a")) bridge = "itemFromBlock";
            } else if (name.equals("net.minecraft.block.Block")) {
                if (method.name.equals("func_149682_b")) bridge = "blockId";
                if (method.name.equals("func_149729_e")) bridge = "blockById";
            } else if (name.equals("cpw.mods.fml.common.registry.GameData")
                    && method.name.equals("getUniqueName")) {
                // getUniqueName overloads whose first parameter is Item go to uniqueItemName; any
                // other overload goes to uniqueBlockName.
                bridge = method.desc.startsWith("(Lnet/minecraft/item/Item;") ? "uniqueItemName" : "uniqueBlockName";
            }
            if (bridge!=null) {
                // The wrapper keeps the original's access, name and descriptor and forwards only
                // the first parameter, read from slot 0, which fits a static method. Ints stay int
                // in the bridge descriptor and anything else becomes Object: for
                // (I)Lnet/minecraft/item/Item; the wrapper calls itemById(Class, int) returning
                // Object, casts the result to Item and returns it.
                MethodNode wrapper = new MethodNode(method.access, method.name, method.desc, method.signature, null);
                Type argument = Type.getArgumentTypes(method.desc)[0];
                Type result = Type.getReturnType(method.desc);
                wrapper.instructions.add(new LdcInsnNode(Type.getObjectType(node.name)));
                wrapper.instructions.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), 0));
                wrapper.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyHostRegistry", bridge,
                        "(Ljava/lang/Class;" + (argument.getSort()==Type.INT ? "I" : "Ljava/lang/Object;") + ")"
                                + (result.getSort()==Type.INT ? "I" : "Ljava/lang/Object;"), false));
                if (result.getSort()==Type.OBJECT) wrapper.instructions.add(new TypeInsnNode(Opcodes.CHECKCAST,
                        result.getInternalName()));
                wrapper.instructions.add(new InsnNode(result.getOpcode(Opcodes.IRETURN)));
                // The original body stays in the class under the mfcl$original$ prefix so the
                // wrapper can take its name.
                method.name = "mfcl$original$" + method.name;
                wrappers.add(wrapper);
            }
            if (name.equals("cpw.mods.fml.common.registry.GameData")
                    && (method.name.equals("registerItem") || method.name.equals("registerBlock"))) {
                // Inserted at the start of the body, so check runs before any registration work.
                method.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/legacy1710/LegacyRegistrationSeal",
                        "check", "()V", false));
            }
            if (name.equals("net.minecraftforge.common.ForgeVersion")
                    && method.name.equals("startVersionCheck")) {
                // A bare RETURN turns the method into a no-op, which only verifies for a void
                // method.
                method.instructions.clear();
                method.tryCatchBlocks.clear();
                if (method.localVariables!=null) method.localVariables.clear();
                method.instructions.add(new InsnNode(Opcodes.RETURN));
            }
            if (name.equals("cpw.mods.fml.common.discovery.ModDiscoverer")
                    && method.name.equals("findClasspathMods")) {
                method.instructions.clear();
                method.tryCatchBlocks.clear();
                if (method.localVariables!=null) method.localVariables.clear();
                method.instructions.add(new InsnNode(Opcodes.RETURN));
            }
            if (name.equals("cpw.mods.fml.common.Loader") && method.name.equals("identifyMods")) {
                // toArray is a snapshot, so the list can be edited while walking it.
                for (AbstractInsnNode insn : method.instructions.toArray()) {
                    if (insn instanceof MethodInsnNode) {
                        MethodInsnNode call = (MethodInsnNode)insn;
                        if (call.owner.equals("java/io/File") && call.name.equals("isDirectory")) {
                            // Every File.isDirectory check answers false
                            method.instructions.insertBefore(call, new InsnNode(Opcodes.POP));
                            // POP drops the File receiver and ICONST_0 pushes false, leaving the
                            // stack as isDirectory would.
                            method.instructions.set(call, new InsnNode(Opcodes.ICONST_0));
                        }
                    }
                }
            }
            if (name.equals("cpw.mods.fml.common.registry.ObjectHolderRef")) {
                if (method.name.equals("makeWritable")) {
                    method.instructions.clear();
                    method.tryCatchBlocks.clear();
                    if (method.localVariables!=null) method.localVariables.clear();
                    method.instructions.add(new InsnNode(Opcodes.RETURN));
                } else if (method.name.equals("apply")) {
                    // Everything from the first access of the newFieldAccessor field to the end of
                    // the body is dropped, and the method ends with
                    // ModernEnumSupport.setFailsafeFieldValue(this.field, null, argument 1)
                    // instead; a body with no such access is rejected.
                    boolean tail = false;
                    for (AbstractInsnNode insn : method.instructions.toArray()) {
                        if (insn instanceof FieldInsnNode && ((FieldInsnNode)insn).name.equals("newFieldAccessor")) tail=true;
                        if (tail) method.instructions.remove(insn);
                    }
                    if (!tail) throw new IllegalStateException("Unrecognized ObjectHolderRef layout");
                    // Handlers and local variable entries may point into the removed tail, so they
                    // are cleared.
                    method.tryCatchBlocks.clear();
                    if (method.localVariables!=null) method.localVariables.clear();
                    method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    method.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, "field",
                            "Ljava/lang/reflect/Field;"));
                    method.instructions.add(new InsnNode(Opcodes.ACONST_NULL));
                    method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "github/com/gengyoubo/mfcl/legacy1710/ModernEnumSupport", "setFailsafeFieldValue",
                            "(Ljava/lang/reflect/Field;Ljava/lang/Object;Ljava/lang/Object;)V", false));
                    method.instructions.add(new InsnNode(Opcodes.RETURN));
                }
            }
            if (name.equals("cpw.mods.fml.common.Loader") && method.name.equals("initializeLoader")) {
                for (AbstractInsnNode insn : method.instructions.toArray()) {
                    // Every ldc of the string mods in initializeLoader is replaced, redirecting
                    // that directory name.
                    if (insn instanceof LdcInsnNode && "mods".equals(((LdcInsnNode)insn).cst)) {
                        ((LdcInsnNode)insn).cst = "mfcl/legacy-fml-mods";
                    }
                }
            }
            // Everything below applies to EnumHelper only.
            if (!name.equals("net.minecraftforge.common.util.EnumHelper")) continue;
            if (method.name.equals("setup")) {
                method.instructions.clear();
                method.tryCatchBlocks.clear();
                if (method.localVariables!=null) method.localVariables.clear();
                // setup does nothing but set the static isSetup flag to true.
                method.instructions.add(new InsnNode(Opcodes.ICONST_1));
                method.instructions.add(new FieldInsnNode(Opcodes.PUTSTATIC, node.name, "isSetup", "Z"));
                method.instructions.add(new InsnNode(Opcodes.RETURN));
                continue;
            }
            if (!method.name.equals("makeEnum") && !method.name.equals("setFailsafeFieldValue")
                    && !method.name.equals("cleanEnumCache")) continue;
            // makeEnum, setFailsafeFieldValue and cleanEnumCache keep their descriptors but become
            // forwarders to the ModernEnumSupport method of the same name and descriptor.
            // Arguments load from slot 0, so these are treated as static; a long or double takes
            // two slots, so (Ljava/lang/Object;JI)V would load aload 0, lload 1, iload 3.
            method.instructions.clear();
            method.tryCatchBlocks.clear();
            if (method.localVariables!=null) method.localVariables.clear();
            Type[] args = Type.getArgumentTypes(method.desc);
            int slot = 0;
            for (Type arg : args) {
                method.instructions.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                slot += arg.getSize();
            }
            method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                    "github/com/gengyoubo/mfcl/legacy1710/ModernEnumSupport", method.name, method.desc, false));
            method.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
        }
        node.methods.addAll(wrappers);
        // COMPUTE_MAXS recomputes max stack and locals for the rewritten and added methods.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}
