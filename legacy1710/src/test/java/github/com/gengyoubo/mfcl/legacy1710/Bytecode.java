/*
 * Test-side helpers around ASM. A Method record pairs an access mask, a name and a descriptor with
 * a callback that emits the body, and type turns such records into a Java 8 class. node, calls and
 * verify read the result back. Tests usually chain them: build the bytes with type, hand them to a
 * transformer or adapter, pass the output through verify, then assert on calls. define loads bytes
 * into a throwaway loader when a test has to run them.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicVerifier;

/** Builds the small classes the tests feed to transformers and adapters, and reads the results. */
public final class Bytecode {
    private Bytecode() {}

    /**
     * A null code callback means the method is written with no Code attribute, which natives
     * relies on.
     */
    public record Method(int access, String name, String desc, Consumer<MethodVisitor> code) {}

    public static Method method(int access, String name, String desc, Consumer<MethodVisitor> code) {
        return new Method(access, name, desc, code);
    }

    /** A public method that returns the default value of its return type. */
    public static Method stub(int access, String name, String desc) {
        return new Method(access, name, desc, code -> {
            // The zero constant matches the return sort, and Type.getOpcode picks the return
            // instruction for that sort. For "()Z", boolean falls to the default and gives
            // ICONST_0 then IRETURN. For "()V" nothing is pushed and getOpcode yields RETURN.
            Type result = Type.getReturnType(desc);
            switch (result.getSort()) {
                case Type.VOID -> { }
                case Type.OBJECT, Type.ARRAY -> code.visitInsn(ACONST_NULL);
                case Type.LONG -> code.visitInsn(LCONST_0);
                case Type.FLOAT -> code.visitInsn(FCONST_0);
                case Type.DOUBLE -> code.visitInsn(DCONST_0);
                default -> code.visitInsn(ICONST_0);
            }
            code.visitInsn(result.getOpcode(IRETURN));
        });
    }

    /** A native method: no code. */
    public static Method natives(int access, String name, String desc) {
        return new Method(access | ACC_NATIVE, name, desc, null);
    }

    public static byte[] type(String name, Method... methods) {
        return type(name, "java/lang/Object", methods);
    }

    public static byte[] type(String name, String superName, Method... methods) {
        // Version 1.8 classes need stack map frames, so frames are computed here. ASM's default
        // getCommonSuperClass would load the named classes, but the game classes these tests name
        // are not on the test class path, so every merge answers Object instead.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override protected String getCommonSuperClass(String first, String second) {
                return "java/lang/Object";
            }
        };
        writer.visit(V1_8, ACC_PUBLIC | ACC_SUPER, name, null, superName, null);
        for (Method method : methods) {
            MethodVisitor code = writer.visitMethod(method.access(), method.name(), method.desc(), null, null);
            // Without a callback no visitCode is issued and the method has no body, which is valid
            // only for native or abstract access.
            if (method.code() != null) {
                code.visitCode();
                method.code().accept(code);
                // The zero maximums are ignored, because COMPUTE_FRAMES also computes the stack
                // and local sizes.
                code.visitMaxs(0, 0);
            }
            code.visitEnd();
        }
        writer.visitEnd();
        return writer.toByteArray();
    }

    /** The constructor that calls the superclass's no-argument constructor. */
    public static Method constructor(String superName) {
        return method(ACC_PUBLIC, "<init>", "()V", code -> {
            code.visitVarInsn(ALOAD, 0);
            code.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
            code.visitInsn(RETURN);
        });
    }

    /** The class with one more field, without a value. */
    public static byte[] withField(byte[] bytes, int access, String name, String desc) {
        ClassNode node = node(bytes);
        node.fields.add(new FieldNode(access, name, desc, null, null));
        // Flags 0 keep the frames and sizes already in the node; these stay valid because only a
        // field is added.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    public static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /**
     * "owner.name" of every call and field access in the methods with this name, with this
     * project's package prefix cut off.
     */
    public static List<String> calls(byte[] bytes, String method) {
        List<String> calls = new ArrayList<>();
        for (MethodNode candidate : node(bytes).methods) {
            if (!candidate.name.equals(method)) continue;
            for (AbstractInsnNode instruction : candidate.instructions) {
                // Field accesses are collected as well, so tests can look for a field that a
                // rewritten method reads or writes. Entries keep instruction order, which tests
                // that compare whole lists rely on.
                if (instruction instanceof MethodInsnNode call) calls.add(shorten(call.owner) + "." + call.name);
                if (instruction instanceof FieldInsnNode field) calls.add(shorten(field.owner) + "." + field.name);
            }
        }
        return calls;
    }

    private static String shorten(String owner) {
        // Only the project prefix is cut, leaving forms such as "bridge/LegacyTravel" or
        // "legacy1710/ModernEnumSupport". Classes outside the project keep their full internal
        // name.
        return owner.replace("github/com/gengyoubo/mfcl/", "");
    }

    /** Fails when a method's stack or locals no longer add up. */
    public static byte[] verify(byte[] bytes) {
        ClassNode node = node(bytes);
        for (MethodNode method : node.methods) {
            // Native and abstract methods have no instructions for the analyzer to check.
            if ((method.access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) continue;
            try {
                new Analyzer<>(new BasicVerifier()).analyze(node.name, method);
            } catch (AnalyzerException failure) {
                // The message names the failing method with its descriptor, and the analyzer's
                // exception stays attached as the cause.
                throw new AssertionError(node.name + "." + method.name + method.desc + ": " + failure.getMessage(), failure);
            }
        }
        // Returning the input lets a test wrap a transform call and carry on with the same bytes.
        return bytes;
    }

    /** Defines the classes in a fresh loader below this one. */
    public static ClassLoader define(byte[]... classes) {
        // Each call makes a new loader, so a test can define a class name again after transforming
        // it. Names not defined here are looked up in the test's own loader.
        return new ClassLoader(Bytecode.class.getClassLoader()) {
            {
                for (byte[] bytes : classes) {
                    // Classes are defined in array order. Defining a subclass resolves its
                    // superclass through this loader, so a superclass must come earlier in the
                    // array.
                    defineClass(new ClassReader(bytes).getClassName().replace('/', '.'), bytes, 0, bytes.length);
                }
            }
        };
    }
}
