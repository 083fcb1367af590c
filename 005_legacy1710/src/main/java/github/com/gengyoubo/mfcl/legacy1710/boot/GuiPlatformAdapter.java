/*
 * Rewrites a fixed set of LWJGL classes as they load. targets accepts six class names. adapt
 * parses the class, clears the body of every method except constructors, and emits a new body
 * chosen by method name and descriptor. Sys timing methods become System.nanoTime arithmetic.
 * Listed GL11, GL20 and GL30 methods box their arguments for a reflective invoker. GL11
 * display-list calls go to the list bridge, and other GL11 state and vertex calls may first be
 * offered to the list recorder before reaching the render, world or GUI bridge. Keyboard and Mouse
 * queries call the GUI bridge or return constants, and any method left unmatched gets a body that
 * reports its name and throws.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Replaces the bodies of 1.7.10 LWJGL GL, Sys and input classes with calls into the bridge classes. */
public final class GuiPlatformAdapter implements LegacyBytecodeAdapter {
    private static final String API = "github/com/gengyoubo/mfcl/bridge/LegacyGuiGraphics";
    private static final String LISTS = "github/com/gengyoubo/mfcl/bridge/LegacyDisplayLists";
    private static final String DISPATCH = "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge";
    private static final String WORLD = "github/com/gengyoubo/mfcl/bridge/LegacyWorldGraphics";
    /**
     * Entries are keyed as name plus descriptor, the same form adapt builds from method + desc. A
     * GL11 method found here is forwarded unchanged by routeWorld, which needs LegacyWorldGraphics
     * to declare a static method with the same name and descriptor.
     */
    private static final Set<String> WORLD_METHODS = new HashSet<String>(Arrays.asList(
        "glBegin(I)V", "glEnd()V", "glEnable(I)V", "glDisable(I)V", "glIsEnabled(I)Z", "glBlendFunc(II)V", "glDepthMask(Z)V",
        "glPushAttrib(I)V", "glPopAttrib()V", "glMatrixMode(I)V", "glTexGeni(III)V", "glTexGen(IILjava/nio/FloatBuffer;)V",
        "glVertex2f(FF)V", "glVertex2d(DD)V", "glVertex3f(FFF)V", "glVertex3d(DDD)V", "glTexCoord2f(FF)V",
        "glTexCoord2d(DD)V", "glNormal3f(FFF)V", "glNormal3d(DDD)V", "glColor3f(FFF)V", "glColor4f(FFFF)V",
        "glColor3d(DDD)V", "glColor4d(DDDD)V", "glColor3ub(BBB)V", "glColor4ub(BBBB)V", "glEnableClientState(I)V",
        "glDisableClientState(I)V", "glVertexPointer(IILjava/nio/FloatBuffer;)V", "glVertexPointer(IILjava/nio/DoubleBuffer;)V",
        "glTexCoordPointer(IILjava/nio/FloatBuffer;)V", "glTexCoordPointer(IILjava/nio/ShortBuffer;)V",
        "glColorPointer(IZILjava/nio/ByteBuffer;)V", "glColorPointer(IILjava/nio/FloatBuffer;)V",
        "glNormalPointer(ILjava/nio/ByteBuffer;)V", "glDrawArrays(III)V"));

    /**
     * Names arrive in dotted binary form. The endsWith suffix checks in adapt rely on these six
     * names having distinct suffixes.
     */
    public boolean targets(String name) {
        return name.equals("org.lwjgl.opengl.GL11") || name.equals("org.lwjgl.opengl.GL20")
            || name.equals("org.lwjgl.opengl.GL30") || name.equals("org.lwjgl.Sys")
            || name.equals("org.lwjgl.input.Keyboard") || name.equals("org.lwjgl.input.Mouse");
    }

    public byte[] adapt(String name, byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flags 0 read everything, including debug tables, which the loop below then clears for
        // each rewritten method.
        new ClassReader(bytes).accept(node, 0);
        for (MethodNode m : node.methods) {
            // Constructors keep their original code, so their superclass constructor call stays
            // intact.
            if (m.name.equals("<init>")) continue;
            // Clears ACC_NATIVE (0x100) and ACC_ABSTRACT (0x400) so the method may legally carry
            // the body generated below.
            m.access &= ~0x500;
            // The old try/catch ranges and local-variable entries point at labels in the removed
            // code, so they are dropped along with it.
            m.instructions.clear();
            m.tryCatchBlocks.clear();
            if (m.localVariables != null) m.localVariables.clear();
            String method = m.name, desc = m.desc;
            // None of the original static initialisation runs. Fields with a ConstantValue
            // attribute still get their value from the class file, and keyNames reads those
            // values.
            if (method.equals("<clinit>")) { m.instructions.add(new InsnNode(Opcodes.RETURN)); continue; }
            if (name.equals("org.lwjgl.Sys")) {
                // nanoTime divided by 1000 gives microsecond ticks. For example, 5,000,000,000 ns
                // becomes 5,000,000 ticks, which the resolution of 1,000,000 below turns back into
                // 5 seconds.
                if (method.equals("getTime") && desc.equals("()J")) {
                    m.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false));
                    m.instructions.add(new LdcInsnNode(1000L));
                    m.instructions.add(new InsnNode(Opcodes.LDIV));
                    m.instructions.add(new InsnNode(Opcodes.LRETURN));
                } else if (method.equals("getTimerResolution") && desc.equals("()J")) {
                    m.instructions.add(new LdcInsnNode(1000000L));
                    m.instructions.add(new InsnNode(Opcodes.LRETURN));
                } else if (method.equals("initialize") && desc.equals("()V")) m.instructions.add(new InsnNode(Opcodes.RETURN));
                else { unsupported(m, name + "." + method + desc); continue; }
                continue;
            }
            // Tried for every non-Sys class before the GL11 handling. A match produces a complete
            // body, so nothing else is appended to it.
            if (nativeGlMethod(name, m)) continue;
            if (name.endsWith("GL11")) {
                // Display-list methods also get a complete body, including its return.
                if (displayListMethod(m)) continue;
                // For matching names, this only prepends a recorder check when every argument is
                // primitive and the return type is void. If the recorder declines the call,
                // control falls through to the code that the branches below append.
                if (method.matches("gl(Begin|End|Vertex[234][fd]|TexCoord[234][fd]|Color[34][fd]|Normal3[fd]|Enable|Disable|BlendFunc|DepthMask|DepthFunc|ColorMask|ShadeModel|AlphaFunc|LineWidth|PushAttrib|PopAttrib|PushMatrix|PopMatrix|Translate[fd]|Scale[fd]|Rotate[fd])"))
                    recordDisplayList(m);
                if (method.equals("glPushMatrix")) call(m, DISPATCH, "push", "()V");
                else if (method.equals("glPopMatrix")) call(m, DISPATCH, "pop", "()V");
                else if (method.equals("glTranslatef") || method.equals("glScalef")) {
                    // The three float arguments occupy slots 0, 1 and 2, and each is widened to
                    // double to match the render bridge's (DDD)V signature.
                    for (int i = 0; i < 3; i++) { m.instructions.add(new VarInsnNode(Opcodes.FLOAD, i)); m.instructions.add(new InsnNode(Opcodes.F2D)); }
                    call(m, DISPATCH, method.equals("glTranslatef") ? "translate" : "scale", "(DDD)V");
                } else if (method.equals("glTranslated") || method.equals("glScaled")) {
                    // A double takes two local slots, so the three arguments sit in slots 0, 2 and
                    // 4.
                    for (int i = 0; i < 3; i++) m.instructions.add(new VarInsnNode(Opcodes.DLOAD, i * 2));
                    call(m, DISPATCH, method.equals("glTranslated") ? "translate" : "scale", "(DDD)V");
                } else if (method.equals("glRotatef")) {
                    // Preserve 1.7's axis-angle order by passing angle/x/y/z as doubles.
                    for (int i = 0; i < 4; i++) {
                        m.instructions.add(new VarInsnNode(Opcodes.FLOAD, i));
                        m.instructions.add(new InsnNode(Opcodes.F2D));
                    }
                    call(m, DISPATCH, "rotate", "(DDDD)V");
                } else if (method.equals("glRotated")) {
                    // Same scalar order as above, but each source argument is already a double.
                    for (int i = 0; i < 4; i++)
                        m.instructions.add(new VarInsnNode(Opcodes.DLOAD, i * 2));
                    call(m, DISPATCH, "rotate", "(DDDD)V");
                } else if (method.equals("glLoadIdentity")) call(m, DISPATCH, "loadIdentity", "()V");
                else if (method.equals("glClear") && desc.equals("(I)V")) { m.instructions.add(new VarInsnNode(Opcodes.ILOAD, 0)); call(m, DISPATCH, "clear", "(I)V"); }
                else if (method.equals("glOrtho") && desc.equals("(DDDDDD)V")) { for (int i = 0; i < 6; i++) m.instructions.add(new VarInsnNode(Opcodes.DLOAD, i * 2)); call(m, DISPATCH, "ortho", "(DDDDDD)V"); }
                else if (method.equals("glGetInteger") && desc.equals("(I)I")) { m.instructions.add(new VarInsnNode(Opcodes.ILOAD, 0)); call(m, DISPATCH, "integer", "(I)I"); }
                else if (WORLD_METHODS.contains(method + desc)) routeWorld(m);
                else if (method.matches("gl(Enable|Disable|BlendFunc|DepthMask|DepthFunc|ColorMask|ShadeModel|AlphaFunc|LineWidth|PushAttrib|PopAttrib|MatrixMode|ColorMaterial|DepthRange|Hint)")) {}
                else { unsupported(m, name + "." + method + desc); continue; }
            } else if (name.endsWith("Keyboard") && method.equals("isKeyDown")) { m.instructions.add(new VarInsnNode(Opcodes.ILOAD, 0)); call(m, "key", "(I)Z"); }
            else if (name.endsWith("Mouse") && method.equals("isButtonDown")) { m.instructions.add(new VarInsnNode(Opcodes.ILOAD, 0)); call(m, "button", "(I)Z"); }
            else if (name.endsWith("Mouse") && method.equals("getX")) call(m, "mouseX", "()I");
            else if (name.endsWith("Mouse") && method.equals("getY")) call(m, "mouseY", "()I");
            else if (name.endsWith("Mouse") && method.equals("getEventDWheel")) call(m, "eventWheel", "()I");
            else if (name.endsWith("Mouse") && method.equals("getEventX")) call(m, "mouseX", "()I");
            else if (name.endsWith("Mouse") && method.equals("getEventY")) call(m, "mouseY", "()I");
            else if (name.endsWith("Mouse") && method.equals("getEventButton")) m.instructions.add(new InsnNode(Opcodes.ICONST_M1));
            else if (name.endsWith("Mouse") && method.equals("getEventButtonState")) m.instructions.add(new InsnNode(Opcodes.ICONST_0));
            else if (method.equals("isCreated")) m.instructions.add(new InsnNode(Opcodes.ICONST_1));
            else if (name.endsWith("Keyboard") && (method.equals("getKeyName") || method.equals("getKeyIndex"))) {
                // keyNames emits its own returns, so the shared return is skipped.
                keyNames(node, m); continue;
            } else if (method.equals("getDWheel") || method.equals("next") || method.equals("isButtonDown")) m.instructions.add(new InsnNode(Opcodes.ICONST_0));
            else if (method.equals("enableRepeatEvents") || method.equals("setGrabbed")) {}
            else { unsupported(m, name + "." + method + desc); continue; }
            // The opcode is derived from the descriptor: RETURN for void, IRETURN for int or
            // boolean, ARETURN for references. It ends whatever value the chosen branch left on
            // the stack.
            m.instructions.add(new InsnNode(Type.getReturnType(desc).getOpcode(Opcodes.IRETURN)));
        }
        // COMPUTE_MAXS recalculates stack depth and local counts, because every rewritten body no
        // longer matches the sizes recorded in the class file.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS); node.accept(writer); return writer.toByteArray();
    }
    /**
     * Returns false without emitting anything unless owner and name+descriptor match one of the
     * fixed lists. On a match, it packs the Class, the key and the boxed arguments, calls
     * LegacyOpenGl.invoke, converts the Object result to the declared return type and emits the
     * return.
     */
    private static boolean nativeGlMethod(String owner, MethodNode method) {
        String key = method.name + method.desc;
        boolean supported = owner.endsWith("GL11") && Arrays.asList(
            "glGetString(I)Ljava/lang/String;", "glGetInteger(I)I", "glGenTextures()I", "glBindTexture(II)V",
            "glDeleteTextures(I)V", "glIsTexture(I)Z", "glTexParameteri(III)V", "glTexParameterf(IIF)V",
            "glTexEnvi(III)V", "glPixelStorei(II)V", "glGetTexLevelParameteri(III)I",
            "glGetTexParameteri(II)I", "glGetTexParameterf(II)F", "glTexImage2D(IIIIIIIILjava/nio/ByteBuffer;)V",
            "glTexImage2D(IIIIIIIILjava/nio/IntBuffer;)V", "glTexSubImage2D(IIIIIIIILjava/nio/ByteBuffer;)V",
            "glTexSubImage2D(IIIIIIIILjava/nio/IntBuffer;)V", "glGetTexImage(IIIILjava/nio/ByteBuffer;)V",
            "glGetTexImage(IIIILjava/nio/IntBuffer;)V").contains(key);
        supported |= owner.endsWith("GL20") && Arrays.asList(
            "glCreateProgram()I", "glCreateShader(I)I", "glShaderSource(ILjava/lang/CharSequence;)V",
            "glCompileShader(I)V", "glAttachShader(II)V", "glDetachShader(II)V", "glLinkProgram(I)V",
            "glUseProgram(I)V", "glGetShaderi(II)I", "glGetProgrami(II)I", "glGetShaderInfoLog(II)Ljava/lang/String;",
            "glGetProgramInfoLog(II)Ljava/lang/String;", "glGetUniformLocation(ILjava/lang/CharSequence;)I",
            "glUniform1i(II)V", "glUniform1f(IF)V", "glUniform2f(IFF)V", "glUniform3f(IFFF)V", "glUniform4f(IFFFF)V",
            "glDeleteShader(I)V", "glDeleteProgram(I)V").contains(key);
        supported |= owner.endsWith("GL30") && key.equals("glGenerateMipmap(I)V");
        if (!supported) return false;

        InsnList code = method.instructions;
        // The owner comes in dotted form, so it is converted to an internal name before being
        // pushed as a Class constant.
        code.add(new LdcInsnNode(Type.getObjectType(owner.replace('.', '/'))));
        code.add(new LdcInsnNode(key));
        Type[] args = Type.getArgumentTypes(method.desc);
        code.add(new LdcInsnNode(args.length));
        // Pack the arguments into an Object[] for reflective dispatch, boxing ints and floats.
        code.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
        // These methods are static, so arguments start at slot 0. The slot counter advances by
        // each type's size rather than by the argument index.
        int local = 0;
        for (int i = 0; i < args.length; i++) {
            Type type = args[i];
            code.add(new InsnNode(Opcodes.DUP));
            code.add(new LdcInsnNode(i));
            code.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), local));
            local += type.getSize();
            // Every descriptor in the lists above uses only int, float or reference parameters.
            // Ints and floats are boxed here, and references are stored into the array unchanged.
            if (type.getSort() == Type.INT) code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false));
            else if (type.getSort() == Type.FLOAT) code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false));
            code.add(new InsnNode(Opcodes.AASTORE));
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "github/com/gengyoubo/mfcl/bridge/LegacyOpenGl", "invoke",
            "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", false));
        Type result = Type.getReturnType(method.desc);
        // invoke always returns an Object; for void methods it is discarded so the stack is empty
        // at RETURN.
        if (result.getSort() == Type.VOID) code.add(new InsnNode(Opcodes.POP));
        else if (result.getSort() == Type.INT || result.getSort() == Type.BOOLEAN) {
            String box = result.getSort() == Type.INT ? "java/lang/Integer" : "java/lang/Boolean";
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, box));
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, box,
                result.getSort() == Type.INT ? "intValue" : "booleanValue", "()" + result.getDescriptor(), false));
        } else if (result.getSort() == Type.FLOAT || result.getSort() == Type.DOUBLE) {
            boolean single = result.getSort() == Type.FLOAT;
            String box = single ? "java/lang/Float" : "java/lang/Double";
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, box));
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, box,
                single ? "floatValue" : "doubleValue", "()" + result.getDescriptor(), false));
        }
        else code.add(new TypeInsnNode(Opcodes.CHECKCAST, result.getInternalName()));
        code.add(new InsnNode(result.getOpcode(Opcodes.IRETURN)));
        return true;
    }
    /**
     * Maps six GL11 display-list methods to LegacyDisplayLists and passes the GL11 Class first.
     * The bridge descriptor is the original with a Class parameter prepended, so glNewList(II)V
     * becomes begin(Ljava/lang/Class;II)V.
     */
    private static boolean displayListMethod(MethodNode method) {
        String target = null;
        if (method.name.equals("glGenLists") && method.desc.equals("(I)I")) target = "generate";
        else if (method.name.equals("glNewList") && method.desc.equals("(II)V")) target = "begin";
        else if (method.name.equals("glEndList") && method.desc.equals("()V")) target = "end";
        else if (method.name.equals("glCallList") && method.desc.equals("(I)V")) target = "call";
        else if (method.name.equals("glIsList") && method.desc.equals("(I)Z")) target = "exists";
        else if (method.name.equals("glDeleteLists") && method.desc.equals("(II)V")) target = "delete";
        if (target == null) return false;
        method.instructions.add(new LdcInsnNode(Type.getObjectType("org/lwjgl/opengl/GL11")));
        Type[] args = Type.getArgumentTypes(method.desc);
        // Every matched descriptor takes only ints, so argument i sits in slot i.
        for (int i = 0; i < args.length; i++) method.instructions.add(new VarInsnNode(Opcodes.ILOAD, i));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, LISTS, target,
            "(Ljava/lang/Class;" + method.desc.substring(1), false));
        method.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
        return true;
    }

    /**
     * Prepends a call to LegacyDisplayLists.record carrying the method key and every argument
     * widened to double. The rest of the generated body runs only when record returns false.
     */
    private static void recordDisplayList(MethodNode method) {
        Type[] arguments = Type.getArgumentTypes(method.desc);
        for (Type argument : arguments) {
            // ASM numbers the primitive sorts from BOOLEAN to DOUBLE, so one reference or array
            // argument leaves the method without a recording prefix.
            if (argument.getSort() < Type.BOOLEAN || argument.getSort() > Type.DOUBLE) return;
        }
        // Only void methods are recorded, because the early RETURN below carries no value.
        if (!Type.getReturnType(method.desc).equals(Type.VOID_TYPE)) return;
        InsnList code = method.instructions;
        code.add(new LdcInsnNode(Type.getObjectType("org/lwjgl/opengl/GL11")));
        code.add(new LdcInsnNode(method.name + method.desc));
        code.add(new LdcInsnNode(arguments.length));
        // All arguments are stored in a single double[] whatever their declared type.
        code.add(new IntInsnNode(Opcodes.NEWARRAY, Opcodes.T_DOUBLE));
        int local = 0;
        for (int i = 0; i < arguments.length; i++) {
            Type type = arguments[i];
            code.add(new InsnNode(Opcodes.DUP));
            code.add(new LdcInsnNode(i));
            code.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), local));
            // boolean, byte, char, short and int are all loaded with ILOAD and converted by I2D,
            // so glDepthMask(true) records 1.0.
            if (type.getSort() == Type.FLOAT) code.add(new InsnNode(Opcodes.F2D));
            else if (type.getSort() == Type.LONG) code.add(new InsnNode(Opcodes.L2D));
            else if (type.getSort() != Type.DOUBLE) code.add(new InsnNode(Opcodes.I2D));
            code.add(new InsnNode(Opcodes.DASTORE));
            local += type.getSize();
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, LISTS, "record",
            "(Ljava/lang/Class;Ljava/lang/String;[D)Z", false));
        // A recorded call returns at once; otherwise execution continues to the immediate path.
        LabelNode immediate = new LabelNode();
        // IFEQ jumps over the return when record yields false, continuing into the immediate path.
        code.add(new JumpInsnNode(Opcodes.IFEQ, immediate));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(immediate);
    }

    /**
     * Builds a linear chain of tests from the class's KEY_ fields that hold an Integer constant,
     * in field order. getKeyName compares the key code and returns the name without the
     * four-character prefix, so a field KEY_X with value 7 answers 7 with "X". getKeyIndex
     * reverses this. When values are duplicated, the first field wins. If nothing matches, the
     * method returns null or 0.
     */
    private static void keyNames(ClassNode node, MethodNode method) {
        for (FieldNode field : node.fields) if (field.name.startsWith("KEY_") && field.value instanceof Integer) {
            LabelNode next = new LabelNode();
            if (method.name.equals("getKeyName")) {
                method.instructions.add(new VarInsnNode(Opcodes.ILOAD, 0));
                method.instructions.add(new LdcInsnNode(field.value)); method.instructions.add(new JumpInsnNode(Opcodes.IF_ICMPNE, next));
                method.instructions.add(new LdcInsnNode(field.name.substring(4))); method.instructions.add(new InsnNode(Opcodes.ARETURN));
            } else {
                // The constant name is the receiver of equals, so a null argument simply fails the
                // comparison instead of throwing.
                method.instructions.add(new LdcInsnNode(field.name.substring(4))); method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                method.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false));
                method.instructions.add(new JumpInsnNode(Opcodes.IFEQ, next));
                method.instructions.add(new LdcInsnNode(field.value)); method.instructions.add(new InsnNode(Opcodes.IRETURN));
            }
            method.instructions.add(next);
        }
        method.instructions.add(new InsnNode(method.name.equals("getKeyName") ? Opcodes.ACONST_NULL : Opcodes.ICONST_0));
        method.instructions.add(new InsnNode(method.name.equals("getKeyName") ? Opcodes.ARETURN : Opcodes.IRETURN));
    }
    /**
     * The three-argument form defaults the owner to LegacyGuiGraphics.
     */
    private static void call(MethodNode m, String name, String desc) { call(m, API, name, desc); }
    private static void call(MethodNode m, String owner, String name, String desc) { m.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, owner, name, desc, false)); }
    private static void routeWorld(MethodNode m) {
        // Forward the original arguments to the same-named world graphics method.
        Type[] arguments = Type.getArgumentTypes(m.desc);
        InsnList code = m.instructions;
        int local = 0;
        // Each argument is loaded with its own opcode, and the slot advances by its size, so
        // double pairs such as glVertex2d(DD)V use slots 0 and 2.
        for (Type argument : arguments) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
            local += argument.getSize();
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, WORLD, m.name, m.desc, false));
        code.add(new InsnNode(Type.getReturnType(m.desc).getOpcode(Opcodes.IRETURN)));
    }
    /**
     * Passes the owner, method and descriptor to the GUI bridge's unsupported method. Throwing
     * null ends the body without any return instruction, so the same sequence fits every return
     * type.
     */
    private static void unsupported(MethodNode m, String name) {
        m.instructions.add(new LdcInsnNode(name)); call(m, "unsupported", "(Ljava/lang/String;)V");
        m.instructions.add(new InsnNode(Opcodes.ACONST_NULL));
        m.instructions.add(new InsnNode(Opcodes.ATHROW));
    }
}
