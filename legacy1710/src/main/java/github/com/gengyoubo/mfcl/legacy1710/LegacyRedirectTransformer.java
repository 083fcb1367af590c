/*
 * Rewrites chosen method calls inside loaded classes so they go through the static
 * LegacyRedirects.dispatch instead of their original target. The site table comes once from
 * LegacyRedirects.sites(); each row holds a class-name prefix for callers, then the call's owner,
 * name and descriptor in internal form. transform first does a cheap byte-level scan and parses
 * only candidate classes. It then swaps each matching call for code built by replacement and
 * rewrites the class only if something changed.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import java.nio.charset.StandardCharsets;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class LegacyRedirectTransformer implements IClassTransformer {
    private static final String BRIDGE = "github/com/gengyoubo/mfcl/bridge/LegacyRedirects";
    /**
     * Cached site table, null until the first transform reads it; a row's index in it is the id
     * passed to dispatch.
     */
    private String[][] sites;

    private String[][] sites() {
        if (sites == null) {
            try {
                sites = (String[][]) Class.forName(BRIDGE.replace('/', '.'),
                        true, getClass().getClassLoader()).getMethod("sites").invoke(null);
            } catch (ReflectiveOperationException err) {
                throw new IllegalStateException("Cannot read legacy redirect sites", err);
            }
        }
        return sites;
    }

    @Override
    public byte[] transform(String name, String transformed, byte[] data) {
        // Classes of this project and of the launch wrapper are never rewritten, which also keeps
        // the bridge itself from being redirected.
        if (data == null || transformed.startsWith("github.com.gengyoubo.mfcl.")
                || transformed.startsWith("net.minecraft.launchwrapper.")) return data;
        String[][] active = sites();
        if (active.length == 0) return data;
        // ISO-8859-1 maps each byte to one char, so ASCII owner and method names from the constant
        // pool show up verbatim; a class lacking both strings for every applicable row is returned
        // without being parsed.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        boolean candidate = false;
        for (String[] site : active) {
            if (transformed.startsWith(site[0]) && text.contains(site[2]) && text.contains(site[1])) {
                candidate = true;
                break;
            }
        }
        if (!candidate) return data;
        ClassNode node = new ClassNode(Opcodes.ASM5);
        new ClassReader(data).accept(node, 0);
        // The major version sits in the low 16 bits; the replacement loads a class constant with
        // ldc, which needs version 49 or later.
        if ((node.version & 65535) < 49) return data;
        boolean changed = false;
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode current = method.instructions.getFirst();
                    current != null; current = current.getNext()) {
                // invokespecial calls, such as constructor and super calls, are left untouched.
                if (!(current instanceof MethodInsnNode) || current.getOpcode() == Opcodes.INVOKESPECIAL) continue;
                MethodInsnNode call = (MethodInsnNode) current;
                for (int id = 0; id < active.length; id++) {
                    String[] site = active[id];
                    if (transformed.startsWith(site[0]) && call.owner.equals(site[1])
                            && call.name.equals(site[2]) && call.desc.equals(site[3])) {
                        // The replacement goes after the call, and then the call is removed;
                        // resuming from its last node means the newly added dispatch call is not
                        // checked again against the sites.
                        InsnList replacement = replacement(method, call, id, node.name);
                        AbstractInsnNode last = replacement.getLast();
                        method.instructions.insert(call, replacement);
                        method.instructions.remove(call);
                        current = last;
                        changed = true;
                        break;
                    }
                }
            }
        }
        if (!changed) return data;
        // COMPUTE_MAXS recomputes max stack and locals for the grown methods.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Builds code that takes the call's operands off the stack into fresh locals above maxLocals,
     * packs them into an Object array (receiver first for non-static calls), and calls dispatch
     * with the site id and the caller class. Example: a virtual call on Foo with descriptor (IJ)Z,
     * in a method with maxLocals 5, gets locals 5, 6 and 7 (the long uses 7 and 8), emits lstore
     * 7, istore 6, astore 5, fills a three-element array, and unboxes a Boolean result.
     */
    private static InsnList replacement(MethodNode method, MethodInsnNode call, int id, String caller) {
        Type[] arguments = Type.getArgumentTypes(call.desc);
        boolean instance = call.getOpcode() != Opcodes.INVOKESTATIC;
        int count = arguments.length + (instance ? 1 : 0);
        Type[] types = new Type[count];
        int[] locals = new int[count];
        if (instance) types[0] = Type.getObjectType(call.owner);
        System.arraycopy(arguments, 0, types, instance ? 1 : 0, arguments.length);
        int next = method.maxLocals;
        for (int index = 0; index < count; index++) {
            locals[index] = next;
            next += types[index].getSize();
        }
        method.maxLocals = next;
        InsnList list = new InsnList();
        // Stores run from the last operand to the first because the last argument is on top of the
        // stack.
        for (int index = count - 1; index >= 0; index--) {
            list.add(new VarInsnNode(types[index].getOpcode(Opcodes.ISTORE), locals[index]));
        }
        list.add(new LdcInsnNode(Integer.valueOf(id)));
        list.add(new LdcInsnNode(Type.getObjectType(caller)));
        list.add(new LdcInsnNode(Integer.valueOf(count)));
        list.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
        for (int index = 0; index < count; index++) {
            list.add(new InsnNode(Opcodes.DUP));
            list.add(new LdcInsnNode(Integer.valueOf(index)));
            list.add(new VarInsnNode(types[index].getOpcode(Opcodes.ILOAD), locals[index]));
            box(list, types[index]);
            list.add(new InsnNode(Opcodes.AASTORE));
        }
        list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "dispatch",
                "(ILjava/lang/Class;[Ljava/lang/Object;)Ljava/lang/Object;", false));
        unbox(list, Type.getReturnType(call.desc));
        return list;
    }

    /**
     * Primitives are wrapped with the matching valueOf; references and arrays go into the array as
     * they are.
     */
    private static void box(InsnList list, Type type) {
        String owner = boxed(type);
        if (owner != null) {
            list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, owner, "valueOf",
                    "(" + type.getDescriptor() + ")L" + owner + ";", false));
        }
    }

    /**
     * Turns dispatch's Object back into the call's return type. A void call pops it, numeric
     * primitives go through Number so any Number subclass is accepted, and boolean and char need
     * their exact wrappers.
     */
    private static void unbox(InsnList list, Type type) {
        switch (type.getSort()) {
            case Type.VOID: list.add(new InsnNode(Opcodes.POP)); break;
            case Type.BOOLEAN: unbox(list, "java/lang/Boolean", "booleanValue", "()Z"); break;
            case Type.CHAR: unbox(list, "java/lang/Character", "charValue", "()C"); break;
            case Type.BYTE: unbox(list, "java/lang/Number", "byteValue", "()B"); break;
            case Type.SHORT: unbox(list, "java/lang/Number", "shortValue", "()S"); break;
            case Type.INT: unbox(list, "java/lang/Number", "intValue", "()I"); break;
            case Type.FLOAT: unbox(list, "java/lang/Number", "floatValue", "()F"); break;
            case Type.LONG: unbox(list, "java/lang/Number", "longValue", "()J"); break;
            case Type.DOUBLE: unbox(list, "java/lang/Number", "doubleValue", "()D"); break;
            default:
                // Arrays are cast by descriptor, other objects by internal name.
                list.add(new TypeInsnNode(Opcodes.CHECKCAST,
                        type.getSort() == Type.ARRAY ? type.getDescriptor() : type.getInternalName()));
        }
    }

    private static void unbox(InsnList list, String owner, String method, String desc) {
        list.add(new TypeInsnNode(Opcodes.CHECKCAST, owner));
        list.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner, method, desc, false));
    }

    private static String boxed(Type type) {
        switch (type.getSort()) {
            case Type.BOOLEAN: return "java/lang/Boolean";
            case Type.CHAR: return "java/lang/Character";
            case Type.BYTE: return "java/lang/Byte";
            case Type.SHORT: return "java/lang/Short";
            case Type.INT: return "java/lang/Integer";
            case Type.FLOAT: return "java/lang/Float";
            case Type.LONG: return "java/lang/Long";
            case Type.DOUBLE: return "java/lang/Double";
            default: return null;
        }
    }
}
