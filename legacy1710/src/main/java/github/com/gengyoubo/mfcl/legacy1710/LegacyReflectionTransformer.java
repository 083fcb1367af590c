/*
 * Sends four kinds of reflective calls in loaded classes to static methods of LegacyReflection.
 * transform first skips classes whose raw bytes do not contain any of the routed method names. It
 * then streams the class through ASM. Each method instruction goes to target, which picks a
 * replacement name, and descriptor gives that name a static signature with the receiver as the
 * first parameter. A shared flag records whether anything was replaced, and only then is the
 * rewritten array returned.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import java.nio.charset.StandardCharsets;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Routes the reflective calls of legacy code to the static methods of LegacyReflection with the
 * same stack shape: the receiver becomes the first argument. Classes without such calls come back
 * as the same array.
 */
public final class LegacyReflectionTransformer implements IClassTransformer {
    /**
     * Internal name, as INVOKESTATIC expects, not a dotted class name.
     */
    private static final String FACADE = "github/com/gengyoubo/mfcl/legacy1710/LegacyReflection";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // LegacyReflection itself makes these calls, so this mod's classes are never routed.
        if (bytes == null || transformedName.startsWith("github.com.gengyoubo.mfcl.")) return bytes;
        // A class whose constant pool names none of the routed methods is passed on unparsed.
        String constants = new String(bytes, StandardCharsets.ISO_8859_1);
        // ISO_8859_1 maps each byte to exactly one char, so ASCII names stored in the constant
        // pool show up as substrings. A loose hit such as "invoke" inside another name only costs
        // a parse, because target checks the exact call.
        if (!constants.contains("getDeclaredField") && !constants.contains("findField")
                && !constants.contains("setAccessible") && !constants.contains("invoke")) return bytes;
        // A one-element array so the anonymous visitors can set it from inside.
        final boolean[] changed = {false};
        // Only max stack and locals are recomputed. Each replacement pops the same values and
        // pushes the same return type, so the stack map frames copied from the reader stay valid.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM5, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM5, super.visitMethod(access, method, desc, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String called, String calledDesc, boolean itf) {
                        String target = target(opcode, owner, called, calledDesc);
                        if (target == null) {
                            super.visitMethodInsn(opcode, owner, called, calledDesc, itf);
                            return;
                        }
                        changed[0] = true;
                        // Example: clazz.getDeclaredField("x") leaves [Class, String] on the
                        // stack, and INVOKESTATIC declaredField(Class, String) consumes exactly
                        // those.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, FACADE, target, descriptor(target), false);
                    }
                };
            }
        }, 0);
        // An unchanged class comes back as the very same array it arrived in.
        return changed[0] ? writer.toByteArray() : bytes;
    }

    /** The LegacyReflection method that takes over the call, or null for any other call. */
    private static String target(int opcode, String owner, String name, String desc) {
        if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals("java/lang/Class") && name.equals("getDeclaredField")
                && desc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;")) return "declaredField";
        // findField is already static, so only its owner changes and the descriptor stays the
        // same.
        if (opcode == Opcodes.INVOKESTATIC && owner.equals("cpw/mods/fml/relauncher/ReflectionHelper")
                && name.equals("findField") && desc.equals("(Ljava/lang/Class;[Ljava/lang/String;)Ljava/lang/reflect/Field;")) return "findField";
        // The owner is the receiver's compile-time type, so all four spellings are matched, and
        // each is passed on as an AccessibleObject.
        if (opcode == Opcodes.INVOKEVIRTUAL && name.equals("setAccessible") && desc.equals("(Z)V")
                && (owner.equals("java/lang/reflect/AccessibleObject") || owner.equals("java/lang/reflect/Field")
                || owner.equals("java/lang/reflect/Method") || owner.equals("java/lang/reflect/Constructor"))) return "accessible";
        if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals("java/lang/reflect/Method") && name.equals("invoke")
                && desc.equals("(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;")) return "invoke";
        return null;
    }

    private static String descriptor(String target) {
        switch (target) {
            case "declaredField": return "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;";
            case "findField": return "(Ljava/lang/Class;[Ljava/lang/String;)Ljava/lang/reflect/Field;";
            case "accessible": return "(Ljava/lang/reflect/AccessibleObject;Z)V";
            // Covers "invoke", the only other name target can return.
            default: return "(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
        }
    }
}
