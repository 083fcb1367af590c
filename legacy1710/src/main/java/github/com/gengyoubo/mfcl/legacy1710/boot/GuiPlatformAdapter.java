/*
 * Rewrites LWJGL classes as they load, giving every method except constructors a new body that
 * forwards to static bridge classes, returns a fixed value or throws. targets picks the classes by
 * name and adapt does the work. adapt reads the class into an ASM tree, strips each method's old
 * body and picks a route from the owner name, method name and descriptor. Helpers append the
 * instructions, and most of them also append their own return; the others fall through to one
 * shared return at the end of the loop. GL11 calls that can go in a display list get a recording
 * prefix first, and then take their normal route.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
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

public final class GuiPlatformAdapter implements LegacyBytecodeAdapter {
   private static final String API = "github/com/gengyoubo/mfcl/bridge/LegacyGuiGraphics";
   private static final String LISTS = "github/com/gengyoubo/mfcl/bridge/LegacyDisplayLists";
   private static final String DISPATCH = "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge";
   private static final String WORLD = "github/com/gengyoubo/mfcl/bridge/LegacyWorldGraphics";
   /**
    * Entries are method name plus descriptor. A GL11 method that is in this set and was not
    * matched by an earlier branch is passed unchanged, with the same name and descriptor, to
    * LegacyWorldGraphics.
    */
   private static final Set<String> WORLD_METHODS = new HashSet<String>(Arrays.asList("glBegin(I)V", "glEnd()V", "glLineWidth(F)V", "glEnable(I)V", "glDisable(I)V", "glIsEnabled(I)Z", "glBlendFunc(II)V", "glDepthMask(Z)V", "glPushAttrib(I)V", "glPopAttrib()V", "glMatrixMode(I)V", "glTexGeni(III)V", "glTexGen(IILjava/nio/FloatBuffer;)V", "glVertex2f(FF)V", "glVertex2d(DD)V", "glVertex3f(FFF)V", "glVertex3d(DDD)V", "glTexCoord2f(FF)V", "glTexCoord2d(DD)V", "glNormal3f(FFF)V", "glNormal3d(DDD)V", "glColor3f(FFF)V", "glColor4f(FFFF)V", "glColor3d(DDD)V", "glColor4d(DDDD)V", "glColor3ub(BBB)V", "glColor4ub(BBBB)V", "glEnableClientState(I)V", "glDisableClientState(I)V", "glVertexPointer(IILjava/nio/FloatBuffer;)V", "glVertexPointer(IILjava/nio/DoubleBuffer;)V", "glTexCoordPointer(IILjava/nio/FloatBuffer;)V", "glTexCoordPointer(IILjava/nio/ShortBuffer;)V", "glColorPointer(IZILjava/nio/ByteBuffer;)V", "glColorPointer(IILjava/nio/FloatBuffer;)V", "glNormalPointer(ILjava/nio/ByteBuffer;)V", "glNormalPointer(ILjava/nio/FloatBuffer;)V", "glDrawArrays(III)V"));
   private static final String BUFFERS = "github/com/gengyoubo/mfcl/bridge/LegacyBufferObjects";
   private static final String GL15 = "org/lwjgl/opengl/GL15";
   /**
    * These are the GL11 pointer overloads that take a long offset instead of a buffer. They go to
    * the buffer-object bridge rather than the world bridge.
    */
   private static final Set<String> OFFSET_POINTERS = new HashSet<String>(Arrays.asList("glVertexPointer(IIIJ)V", "glTexCoordPointer(IIIJ)V", "glNormalPointer(IIJ)V", "glColorPointer(IIIJ)V"));
   /**
    * Only GL15 methods found in this set are forwarded. Every other GL15 method gets a body that
    * throws.
    */
   private static final Set<String> BUFFER_METHODS = new HashSet<String>(Arrays.asList("glGenBuffers()I", "glGenBuffers(Ljava/nio/IntBuffer;)V", "glBindBuffer(II)V", "glIsBuffer(I)Z", "glDeleteBuffers(I)V", "glDeleteBuffers(Ljava/nio/IntBuffer;)V", "glGetBufferParameteri(II)I", "glBufferData(IJI)V", "glBufferData(ILjava/nio/ByteBuffer;I)V", "glBufferData(ILjava/nio/ShortBuffer;I)V", "glBufferData(ILjava/nio/IntBuffer;I)V", "glBufferData(ILjava/nio/FloatBuffer;I)V", "glBufferData(ILjava/nio/DoubleBuffer;I)V", "glBufferSubData(IJLjava/nio/ByteBuffer;)V", "glBufferSubData(IJLjava/nio/ShortBuffer;)V", "glBufferSubData(IJLjava/nio/IntBuffer;)V", "glBufferSubData(IJLjava/nio/FloatBuffer;)V", "glBufferSubData(IJLjava/nio/DoubleBuffer;)V"));

   /**
    * Matches exact dotted binary names. adapt later tells the owners apart by suffix, for example
    * endsWith("GL11").
    */
   @Override
   public boolean targets(String name) {
      return name.equals("org.lwjgl.opengl.GL11") || name.equals("org.lwjgl.opengl.GL20") || name.equals("org.lwjgl.opengl.GL30") || name.equals("org.lwjgl.opengl.GL15") || name.equals("org.lwjgl.Sys") || name.equals("org.lwjgl.input.Keyboard") || name.equals("org.lwjgl.input.Mouse");
   }

   /**
    * Returns new class bytes in which each non-constructor method has a replaced body. Class
    * shape, fields and constant values stay as they were.
    */
   @Override
   public byte[] adapt(String name, byte[] bytes) {
      ClassNode node = new ClassNode();
      new ClassReader(bytes).accept(node, 0);

      for(MethodNode m : node.methods) {
         // Constructors keep their original code.
         if (m.name.equals("<init>")) {
            continue;
         }

         // drop the native and abstract flags so the replaced bodies are valid
         m.access &= -1281;
         // Local-variable and try/catch entries point at labels in the old instruction list, so
         // leaving them would produce an invalid method once the list is cleared.
         m.instructions.clear();
         m.tryCatchBlocks.clear();
         if (m.localVariables != null) {
            m.localVariables.clear();
         }

         String method = m.name;
         String desc = m.desc;
         // The static initializer becomes a bare return, so none of the original static setup
         // runs. Constant fields keep their ConstantValue attributes, which keyNames relies on.
         if (method.equals("<clinit>")) {
            m.instructions.add(new InsnNode(177));
            continue;
         }

         if (name.equals("org.lwjgl.Sys")) {
            // Divides nanoTime by 1000 to get microseconds. This matches the resolution of
            // 1,000,000 ticks per second returned just below, so 5,000,000 ns reads as 5000 ticks,
            // or 5 ms.
            if (method.equals("getTime") && desc.equals("()J")) {
               m.instructions.add(new MethodInsnNode(184, "java/lang/System", "nanoTime", "()J", false));
               m.instructions.add(new LdcInsnNode(1000L));
               m.instructions.add(new InsnNode(109));
               m.instructions.add(new InsnNode(173));
               continue;
            }

            if (method.equals("getTimerResolution") && desc.equals("()J")) {
               m.instructions.add(new LdcInsnNode(1000000L));
               m.instructions.add(new InsnNode(173));
               continue;
            }

            if (method.equals("initialize") && desc.equals("()V")) {
               m.instructions.add(new InsnNode(177));
               continue;
            }

            // Any other Sys method throws when called.
            unsupported(m, name + "." + method + desc);
            continue;
         }

         // The forwarded-native lists are checked before the per-owner branches, so an entry there
         // takes precedence over any later route for the same method.
         if (nativeGlMethod(name, m)) {
            continue;
         }

         if (name.endsWith("GL15")) {
            if (BUFFER_METHODS.contains(method + desc)) {
               routeBuffers(m);
               continue;
            }

            unsupported(m, name + "." + method + desc);
            continue;
         }

         if (name.endsWith("GL11")) {
            // Display-list entry points are replaced whole and never get the recording prefix.
            if (displayListMethod(m)) {
               continue;
            }

            if (OFFSET_POINTERS.contains(method + desc)) {
               routeBuffers(m);
               continue;
            }

            // Only the name is matched here. recordDisplayList itself skips overloads that have
            // non-primitive arguments or a return value. A matched method with no later route
            // still records into an open list and throws only when it runs immediately.
            if (method.matches("gl(Begin|End|Vertex[234][fd]|TexCoord[234][fd]|Color[34][fd]|Normal3[fd]|Enable|Disable|BlendFunc|DepthMask|DepthFunc|ColorMask|ShadeModel|AlphaFunc|LineWidth|PushAttrib|PopAttrib|PushMatrix|PopMatrix|Translate[fd]|Scale[fd]|Rotate[fd])")) {
               recordDisplayList(m);
            }

            if (method.equals("glPushMatrix")) {
               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", "push", "()V");
            } else if (method.equals("glPopMatrix")) {
               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", "pop", "()V");
            } else if (method.equals("glTranslatef") || method.equals("glScalef")) {
               // Static methods start their parameters at slot 0. Floats take one slot each, so x,
               // y and z are slots 0, 1 and 2, and F2D widens each one to fit the bridge's (DDD)V.
               for(int i = 0; i < 3; ++i) {
                  m.instructions.add(new VarInsnNode(23, i));
                  m.instructions.add(new InsnNode(141));
               }

               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", method.equals("glTranslatef") ? "translate" : "scale", "(DDD)V");
            } else if (method.equals("glTranslated") || method.equals("glScaled")) {
               // A double takes two slots, so the three arguments sit at slots 0, 2 and 4.
               for(int i = 0; i < 3; ++i) {
                  m.instructions.add(new VarInsnNode(24, i * 2));
               }

               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", method.equals("glTranslated") ? "translate" : "scale", "(DDD)V");
            } else if (method.equals("glRotatef")) {
               for(int i = 0; i < 4; ++i) {
                  m.instructions.add(new VarInsnNode(23, i));
                  m.instructions.add(new InsnNode(141));
               }

               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", "rotate", "(DDDD)V");
            } else if (method.equals("glRotated")) {
               for(int i = 0; i < 4; ++i) {
                  m.instructions.add(new VarInsnNode(24, i * 2));
               }

               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", "rotate", "(DDDD)V");
            } else if (method.equals("glLoadIdentity")) {
               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", "loadIdentity", "()V");
            } else if (method.equals("glClear") && desc.equals("(I)V")) {
               m.instructions.add(new VarInsnNode(21, 0));
               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", "clear", "(I)V");
            } else if (method.equals("glOrtho") && desc.equals("(DDDDDD)V")) {
               // The six doubles of glOrtho sit at slots 0, 2, 4, 6, 8 and 10.
               for(int i = 0; i < 6; ++i) {
                  m.instructions.add(new VarInsnNode(24, i * 2));
               }

               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", "ortho", "(DDDDDD)V");
            } else if (method.equals("glGetInteger") && desc.equals("(I)I")) {
               m.instructions.add(new VarInsnNode(21, 0));
               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyRenderBridge", "integer", "(I)I");
            } else if (WORLD_METHODS.contains(method + desc)) {
               routeWorld(m);
            } else if (!method.matches("gl(Enable|Disable|BlendFunc|DepthMask|DepthFunc|ColorMask|ShadeModel|AlphaFunc|LineWidth|PushAttrib|PopAttrib|MatrixMode|ColorMaterial|DepthRange|Hint)")) {
               unsupported(m, name + "." + method + desc);
               continue;
            }
         } else if (name.endsWith("Keyboard") && method.equals("isKeyDown")) {
            // Keyboard and mouse state is read from LegacyGuiGraphics through the two-argument
            // call overload.
            m.instructions.add(new VarInsnNode(21, 0));
            call(m, "key", "(I)Z");
         } else if (name.endsWith("Mouse") && method.equals("isButtonDown")) {
            m.instructions.add(new VarInsnNode(21, 0));
            call(m, "button", "(I)Z");
         } else if (name.endsWith("Mouse") && method.equals("getX")) {
            call(m, "mouseX", "()I");
         } else if (name.endsWith("Mouse") && method.equals("getY")) {
            call(m, "mouseY", "()I");
         } else if (name.endsWith("Mouse") && method.equals("getEventDWheel")) {
            call(m, "eventWheel", "()I");
         } else if (name.endsWith("Mouse") && method.equals("getEventX")) {
            // Event coordinates report the current mouse position, read from the same source as
            // getX and getY.
            call(m, "mouseX", "()I");
         } else if (name.endsWith("Mouse") && method.equals("getEventY")) {
            call(m, "mouseY", "()I");
         } else if (name.endsWith("Mouse") && method.equals("getEventButton")) {
            // ICONST_M1: the event button is always -1.
            m.instructions.add(new InsnNode(2));
         } else if (name.endsWith("Mouse") && method.equals("getEventButtonState")) {
            // ICONST_0: the event button state is always false.
            m.instructions.add(new InsnNode(3));
         } else if (method.equals("isCreated")) {
            m.instructions.add(new InsnNode(4));
         } else {
            // keyNames emits its own returns, so the shared return is skipped.
            if (name.endsWith("Keyboard") && (method.equals("getKeyName") || method.equals("getKeyIndex"))) {
               keyNames(node, m);
               continue;
            }

            if (name.endsWith("Keyboard") && method.equals("getEventKey") && desc.equals("()I")) {
               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyKeyboard", "eventKey", "()I");
            } else if (name.endsWith("Keyboard") && method.equals("getEventKeyState") && desc.equals("()Z")) {
               call(m, "github/com/gengyoubo/mfcl/bridge/LegacyKeyboard", "eventKeyState", "()Z");
            } else if (name.endsWith("Keyboard") && (method.equals("getEventCharacter") && desc.equals("()C") || method.equals("isRepeatEvent") && desc.equals("()Z"))) {
               m.instructions.add(new InsnNode(3));
            } else if (name.endsWith("Keyboard") && method.equals("getEventNanoseconds") && desc.equals("()J")) {
               m.instructions.add(new MethodInsnNode(184, "java/lang/System", "nanoTime", "()J", false));
            } else if (!method.equals("getDWheel") && !method.equals("next") && !method.equals("isButtonDown")) {
               if (name.endsWith("Mouse") && desc.equals("()I") && (method.equals("getDX") || method.equals("getDY") || method.equals("getEventDX") || method.equals("getEventDY"))) {
                  m.instructions.add(new InsnNode(3));
               } else if (name.endsWith("Mouse") && method.equals("getEventNanoseconds") && desc.equals("()J")) {
                  m.instructions.add(new MethodInsnNode(184, "java/lang/System", "nanoTime", "()J", false));
               } else if (!method.equals("enableRepeatEvents") && !method.equals("setGrabbed")) {
                  unsupported(m, name + "." + method + desc);
                  continue;
               }
            } else {
               m.instructions.add(new InsnNode(3));
            }
         }

         // getOpcode(IRETURN) turns the descriptor's return type into the matching return
         // instruction: IRETURN, LRETURN, FRETURN, DRETURN, ARETURN, or RETURN for void.
         m.instructions.add(new InsnNode(Type.getReturnType(desc).getOpcode(172)));
      }

      // Flag 1 is COMPUTE_MAXS. Maximum stack and locals are recomputed for the new bodies, but
      // stack map frames are not.
      ClassWriter writer = new ClassWriter(1);
      node.accept(writer);
      return writer.toByteArray();
   }

   /**
    * Returns false without touching the method unless owner plus key is listed. For a listed
    * method it builds an Object[] of the arguments, calls LegacyOpenGl.invoke with the owner class
    * and key, then casts or unboxes the result. For example, glUniform2f(IFF)V builds a
    * three-element array holding an Integer from slot 0 and Floats from slots 1 and 2, calls
    * invoke, drops the result with POP and returns.
    */
   private static boolean nativeGlMethod(String owner, MethodNode method) {
      String key = method.name + method.desc;
      boolean supported = owner.endsWith("GL11") && Arrays.asList("glGetString(I)Ljava/lang/String;", "glGetInteger(I)I", "glGenTextures()I", "glBindTexture(II)V", "glDeleteTextures(I)V", "glIsTexture(I)Z", "glTexParameteri(III)V", "glTexParameterf(IIF)V", "glTexEnvi(III)V", "glPixelStorei(II)V", "glGetTexLevelParameteri(III)I", "glGetTexParameteri(II)I", "glGetTexParameterf(II)F", "glTexImage2D(IIIIIIIILjava/nio/ByteBuffer;)V", "glTexImage2D(IIIIIIIILjava/nio/IntBuffer;)V", "glTexSubImage2D(IIIIIIIILjava/nio/ByteBuffer;)V", "glTexSubImage2D(IIIIIIIILjava/nio/IntBuffer;)V", "glGetTexImage(IIIILjava/nio/ByteBuffer;)V", "glGetTexImage(IIIILjava/nio/IntBuffer;)V").contains(key);
      supported |= owner.endsWith("GL20") && Arrays.asList("glCreateProgram()I", "glCreateShader(I)I", "glShaderSource(ILjava/lang/CharSequence;)V", "glCompileShader(I)V", "glAttachShader(II)V", "glDetachShader(II)V", "glLinkProgram(I)V", "glUseProgram(I)V", "glGetShaderi(II)I", "glGetProgrami(II)I", "glGetShaderInfoLog(II)Ljava/lang/String;", "glGetProgramInfoLog(II)Ljava/lang/String;", "glGetUniformLocation(ILjava/lang/CharSequence;)I", "glUniform1i(II)V", "glUniform1f(IF)V", "glUniform2f(IFF)V", "glUniform3f(IFFF)V", "glUniform4f(IFFFF)V", "glDeleteShader(I)V", "glDeleteProgram(I)V").contains(key);
      supported |= owner.endsWith("GL30") && key.equals("glGenerateMipmap(I)V");
      if (!supported) {
         return false;
      } else {
         InsnList code = method.instructions;
         code.add(new LdcInsnNode(Type.getObjectType(owner.replace('.', '/'))));
         code.add(new LdcInsnNode(key));
         Type[] args = Type.getArgumentTypes(method.desc);
         code.add(new LdcInsnNode(args.length));
         code.add(new TypeInsnNode(189, "java/lang/Object"));
         int local = 0;

         for(int i = 0; i < args.length; ++i) {
            Type type = args[i];
            code.add(new InsnNode(89));
            code.add(new LdcInsnNode(i));
            // The load opcode follows the type, and the slot advances by the type's size. Ints and
            // floats are boxed. Any other argument, such as a buffer or CharSequence, is stored as
            // it is.
            code.add(new VarInsnNode(type.getOpcode(21), local));
            local += type.getSize();
            if (type.getSort() == 5) {
               code.add(new MethodInsnNode(184, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false));
            } else if (type.getSort() == 6) {
               code.add(new MethodInsnNode(184, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false));
            }

            code.add(new InsnNode(83));
         }

         code.add(new MethodInsnNode(184, "github/com/gengyoubo/mfcl/bridge/LegacyOpenGl", "invoke", "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", false));
         Type result = Type.getReturnType(method.desc);
         // A void method discards whatever invoke returned.
         if (result.getSort() == 0) {
            code.add(new InsnNode(87));
         } else if (result.getSort() == 5 || result.getSort() == 1) {
            String boxed = result.getSort() == 5 ? "java/lang/Integer" : "java/lang/Boolean";
            code.add(new TypeInsnNode(192, boxed));
            code.add(new MethodInsnNode(182, boxed, result.getSort() == 5 ? "intValue" : "booleanValue", "()" + result.getDescriptor(), false));
         } else if (result.getSort() == 6 || result.getSort() == 8) {
            boolean single = result.getSort() == 6;
            String boxed = single ? "java/lang/Float" : "java/lang/Double";
            code.add(new TypeInsnNode(192, boxed));
            code.add(new MethodInsnNode(182, boxed, single ? "floatValue" : "doubleValue", "()" + result.getDescriptor(), false));
         } else {
            // Reference results such as String from glGetString are only cast.
            code.add(new TypeInsnNode(192, result.getInternalName()));
         }

         code.add(new InsnNode(result.getOpcode(172)));
         return true;
      }
   }

   /**
    * Maps the six GL11 display-list calls to LegacyDisplayLists methods of the same name target,
    * with GL11's class literal added as the first parameter. For example, glNewList(II)V becomes
    * begin(Ljava/lang/Class;II)V. It returns false for any other method.
    */
   private static boolean displayListMethod(MethodNode method) {
      String target = null;
      if (method.name.equals("glGenLists") && method.desc.equals("(I)I")) {
         target = "generate";
      } else if (method.name.equals("glNewList") && method.desc.equals("(II)V")) {
         target = "begin";
      } else if (method.name.equals("glEndList") && method.desc.equals("()V")) {
         target = "end";
      } else if (method.name.equals("glCallList") && method.desc.equals("(I)V")) {
         target = "call";
      } else if (method.name.equals("glIsList") && method.desc.equals("(I)Z")) {
         target = "exists";
      } else if (method.name.equals("glDeleteLists") && method.desc.equals("(II)V")) {
         target = "delete";
      }

      if (target == null) {
         return false;
      } else {
         method.instructions.add(new LdcInsnNode(Type.getObjectType("org/lwjgl/opengl/GL11")));
         Type[] args = Type.getArgumentTypes(method.desc);

         for(int i = 0; i < args.length; ++i) {
            // All six descriptors take only ints, so argument i sits in slot i.
            method.instructions.add(new VarInsnNode(21, i));
         }

         // The target descriptor is the original one with a leading Class parameter spliced in
         // after the opening parenthesis.
         method.instructions.add(new MethodInsnNode(184, "github/com/gengyoubo/mfcl/bridge/LegacyDisplayLists", target, "(Ljava/lang/Class;" + method.desc.substring(1), false));
         method.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(172)));
         return true;
      }
   }

   /**
    * Adds a prefix only to void methods whose arguments are all primitive; any other method is
    * left unchanged. The arguments are packed into a double[] and passed with the class literal
    * and name+descriptor key to LegacyDisplayLists.record. If record returns true the method
    * returns; otherwise execution jumps to the label and the routed body that follows runs. For
    * example, glTranslatef(1.5f, 2f, 3f) sends {1.5, 2.0, 3.0}.
    */
   private static void recordDisplayList(MethodNode method) {
      Type[] arguments = Type.getArgumentTypes(method.desc);

      for(Type argument : arguments) {
         // ASM sorts 1 to 8 are boolean through double, which are the primitive kinds.
         if (argument.getSort() < 1 || argument.getSort() > 8) {
            return;
         }
      }

      if (!Type.getReturnType(method.desc).equals(Type.VOID_TYPE)) {
         return;
      }

      InsnList code = method.instructions;
      code.add(new LdcInsnNode(Type.getObjectType("org/lwjgl/opengl/GL11")));
      code.add(new LdcInsnNode(method.name + method.desc));
      code.add(new LdcInsnNode(arguments.length));
      code.add(new IntInsnNode(188, 7));
      int local = 0;

      for(int i = 0; i < arguments.length; ++i) {
         Type type = arguments[i];
         code.add(new InsnNode(89));
         code.add(new LdcInsnNode(i));
         // Floats widen with F2D and longs with L2D. Doubles are stored unchanged. Boolean, char,
         // byte, short and int values widen with I2D.
         code.add(new VarInsnNode(type.getOpcode(21), local));
         if (type.getSort() == 6) {
            code.add(new InsnNode(141));
         } else if (type.getSort() == 7) {
            code.add(new InsnNode(138));
         } else if (type.getSort() != 8) {
            code.add(new InsnNode(135));
         }

         code.add(new InsnNode(82));
         local += type.getSize();
      }

      // IFEQ takes the jump when record returns false, which continues into the normal body.
      code.add(new MethodInsnNode(184, LISTS, "record", "(Ljava/lang/Class;Ljava/lang/String;[D)Z", false));
      // return early while a display list is being recorded
      LabelNode immediate = new LabelNode();
      code.add(new JumpInsnNode(153, immediate));
      code.add(new InsnNode(177));
      code.add(immediate);
   }

   /**
    * Builds a linear chain of comparisons, one for each integer KEY_ constant field in declaration
    * order. getKeyName(int) returns the field name without "KEY_" for the first field whose value
    * matches, so duplicate values resolve to the earliest field. getKeyIndex(String) returns the
    * value of the field whose suffix equals the argument.
    */
   private static void keyNames(ClassNode node, MethodNode method) {
      for(FieldNode field : node.fields) {
         if (field.name.startsWith("KEY_") && field.value instanceof Integer) {
            LabelNode next = new LabelNode();
            // Loads the argument and the field's value, then IF_ICMPNE skips to the next
            // comparison when they differ.
            if (method.name.equals("getKeyName")) {
               method.instructions.add(new VarInsnNode(21, 0));
               method.instructions.add(new LdcInsnNode(field.value));
               method.instructions.add(new JumpInsnNode(160, next));
               method.instructions.add(new LdcInsnNode(field.name.substring(4)));
               method.instructions.add(new InsnNode(176));
            } else {
               // The constant string is the receiver of equals, so a null argument compares false
               // and ends at the fallback instead of failing.
               method.instructions.add(new LdcInsnNode(field.name.substring(4)));
               method.instructions.add(new VarInsnNode(25, 0));
               method.instructions.add(new MethodInsnNode(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false));
               method.instructions.add(new JumpInsnNode(153, next));
               method.instructions.add(new LdcInsnNode(field.value));
               method.instructions.add(new InsnNode(172));
            }

            method.instructions.add(next);
         }
      }

      // With no match, getKeyName returns null and getKeyIndex returns 0.
      method.instructions.add(new InsnNode(method.name.equals("getKeyName") ? 1 : 3));
      method.instructions.add(new InsnNode(method.name.equals("getKeyName") ? 176 : 172));
   }

   /**
    * Calls into LegacyGuiGraphics; the arguments must already be on the stack.
    */
   private static void call(MethodNode m, String name, String desc) {
      call(m, "github/com/gengyoubo/mfcl/bridge/LegacyGuiGraphics", name, desc);
   }

   /**
    * Emits only an INVOKESTATIC. Loading the arguments and returning are left to the caller.
    */
   private static void call(MethodNode m, String owner, String name, String desc) {
      m.instructions.add(new MethodInsnNode(184, owner, name, desc, false));
   }

   /**
    * Loads every argument with its typed opcode, advancing two slots for long and double. It then
    * calls the LegacyWorldGraphics method with the same name and descriptor and returns its
    * result. For example, glColor4d(DDDD)V loads slots 0, 2, 4 and 6.
    */
   private static void routeWorld(MethodNode m) {
      Type[] arguments = Type.getArgumentTypes(m.desc);
      InsnList code = m.instructions;
      int local = 0;

      for(Type argument : arguments) {
         code.add(new VarInsnNode(argument.getOpcode(21), local));
         local += argument.getSize();
      }

      code.add(new MethodInsnNode(184, "github/com/gengyoubo/mfcl/bridge/LegacyWorldGraphics", m.name, m.desc, false));
      code.add(new InsnNode(Type.getReturnType(m.desc).getOpcode(172)));
   }

   /**
    * Forwards to the LegacyBufferObjects method of the same name, with GL15's class literal
    * prepended. The GL11 offset pointers also pass GL15's class here.
    */
   private static void routeBuffers(MethodNode m) {
      Type[] arguments = Type.getArgumentTypes(m.desc);
      boolean data = m.name.equals("glBufferData") || m.name.equals("glBufferSubData");
      InsnList code = m.instructions;
      code.add(new LdcInsnNode(Type.getObjectType("org/lwjgl/opengl/GL15")));
      StringBuilder desc = new StringBuilder("(Ljava/lang/Class;");
      int local = 0;

      for(Type argument : arguments) {
         code.add(new VarInsnNode(argument.getOpcode(21), local));
         local += argument.getSize();
         desc.append(data && argument.getSort() == 10 ? "Ljava/nio/Buffer;" : argument.getDescriptor());
      }

      Type result = Type.getReturnType(m.desc);
      desc.append(')').append(result.getDescriptor());
      code.add(new MethodInsnNode(184, "github/com/gengyoubo/mfcl/bridge/LegacyBufferObjects", m.name, desc.toString(), false));
      code.add(new InsnNode(result.getOpcode(172)));
   }

   /**
    * Passes the qualified "owner.method+descriptor" name to LegacyGuiGraphics.unsupported. The
    * body ends in a throw, which is why callers skip the shared return.
    */
   private static void unsupported(MethodNode m, String name) {
      m.instructions.add(new LdcInsnNode(name));
      call(m, "unsupported", "(Ljava/lang/String;)V");
      // Throwing null raises a NullPointerException whenever the bridge call returns normally, so
      // the method never returns a value.
      m.instructions.add(new InsnNode(1));
      m.instructions.add(new InsnNode(191));
   }
}
