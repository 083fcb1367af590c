/*
 * Rewrites registered string constants so that each is replaced at run time by
 * LegacyText.translate(key, text). Subclasses fill keys through key(), and adapt then streams the
 * class through ASM, checking every string LDC against the entries for its class and method. The
 * load fails if any entry is never met. Subclasses may also target extra classes, wrap each
 * method's visitor through extend, and check the outcome in verify.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Wraps registered string literals in calls to LegacyText.translate. */
public abstract class LiteralTranslationAdapter implements LegacyBytecodeAdapter {
    protected static final String TEXT = "github/com/gengyoubo/mfcl/bridge/LegacyText";
    /**
     * Maps each class to a map from "method text" to translation key; for example, key("C", "run",
     * "Hello", "k") stores "run Hello" -> "k", and a later call with the same method and text
     * overwrites it.
     */
    private final Map<String, Map<String, String>> keys = new HashMap<String, Map<String, String>>();

    protected final void key(String cls, String method, String text, String key) {
        Map<String, String> entries = keys.get(cls);
        if (entries == null) keys.put(cls, entries = new HashMap<String, String>());
        entries.put(method + " " + text, key);
    }

    protected boolean extraTarget(String cls) { return false; }
    protected MethodVisitor extend(String cls, String method, MethodVisitor parent) { return parent; }
    protected void verify(String cls) {}

    @Override public boolean targets(String cls) { return keys.containsKey(cls) || extraTarget(cls); }

    @Override public byte[] adapt(String name, byte[] bytes) {
        final String owner = name;
        final Map<String, String> entries = keys.containsKey(owner) ? keys.get(owner) : Collections.<String, String>emptyMap();
        // Entries are struck off as they match, and whatever is left at the end is reported.
        final Set<String> missing = new HashSet<String>(entries.keySet());
        // COMPUTE_MAXS covers the extra stack slot that pushing the key needs.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM5, writer) {
            @Override public MethodVisitor visitMethod(int access, final String method, String desc, String signature, String[] exceptions) {
                // The visitor returned by extend sits between this one and the writer, so it sees
                // the code with the translation calls already inserted.
                MethodVisitor parent = LiteralTranslationAdapter.this.extend(owner, method, super.visitMethod(access, method, desc, signature, exceptions));
                return new MethodVisitor(Opcodes.ASM5, parent) {
                    @Override public void visitLdcInsn(Object value) {
                        super.visitLdcInsn(value);
                        if (!(value instanceof String)) return;
                        // Matching uses the method name only, so overloads share entries and every
                        // matching occurrence is wrapped.
                        String target = method + " " + value, key = entries.get(target);
                        if (key == null) return;
                        // The stack goes from text, to text key, to key text after SWAP; translate
                        // then consumes both and leaves one String.
                        super.visitLdcInsn(key);
                        super.visitInsn(Opcodes.SWAP);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, TEXT, "translate",
                            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", false);
                        missing.remove(target);
                    }
                };
            }
        }, 0);
        if (!missing.isEmpty()) throw new IllegalStateException("Cannot find original text in " + owner + ": " + missing);
        verify(owner);
        return writer.toByteArray();
    }
}
