/*
 * Rewrites genResearchBackground(IIF)V in one GUI class so that a stretch of its drawing runs
 * between researchClip(true) and researchClip(false) calls on the LegacyGuiGraphics bridge. The
 * stretch starts right after the first PUTFIELD of currentHighlight of type ResearchItem. It ends
 * right before the next GETSTATIC of ResearchCategories.researchCategories. Every other class
 * passes through unchanged. For the target class, a missing method or anchor throws
 * IllegalStateException instead of returning the original bytes.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Brackets TC4's research node drawing pass with researchClip calls.
 */
public final class ThaumcraftResearchClipTransformer
        implements IClassTransformer {
    @Override
    public byte[] transform(String name, String transformedName,
                               byte[] bytes) {
        if (bytes == null
                || !"thaumcraft.client.gui.GuiResearchBrowser".equals(name)) {
            return bytes;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        // found stays false if no method matches both name and descriptor, which aborts the class
        // load below.
        boolean found = false;
        for (MethodNode method : node.methods) {
            if (!method.name.equals("genResearchBackground")
                    || !method.desc.equals("(IIF)V")) {
                continue;
            }
            FieldInsnNode start = null;
            FieldInsnNode end = null;
            // The end anchor is searched for only after the start is found, so a
            // researchCategories read earlier in the method is ignored. The break keeps the first
            // read after the start.
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (!(instruction instanceof FieldInsnNode)) {
                    continue;
                }
                FieldInsnNode field = (FieldInsnNode) instruction;
                if (start == null
                        && field.getOpcode() == Opcodes.PUTFIELD
                        && field.name.equals("currentHighlight")
                        && field.desc.equals(
                                "Lthaumcraft/api/research/ResearchItem;")) {
                    start = field;
                } else if (start != null
                        && field.getOpcode() == Opcodes.GETSTATIC
                        && field.owner.equals(
                                "thaumcraft/api/research/ResearchCategories")
                        && field.name.equals("researchCategories")) {
                    end = field;
                    break;
                }
            }
            // For example, a matching method with no currentHighlight store, or with no later
            // researchCategories read, is rejected here.
            if (start == null || end == null) {
                throw new IllegalStateException(
                        "Unrecognized TC4 research-node drawing pass");
            }
            // insert places the enable call right after the store. insertBefore places the disable
            // call just ahead of the static read, so that read is outside the clipped stretch.
            method.instructions.insert(start, marker(true));
            method.instructions.insertBefore(end, marker(false));
            found = true;
        }
        if (!found) {
            throw new IllegalStateException(
                    "Missing TC4 research background renderer");
        }
        // COMPUTE_MAXS suffices because each marker pushes one int and the call consumes it,
        // adding no branches that would need new frames.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Builds ICONST_1 or ICONST_0 followed by a static researchClip(boolean) call. A new list is
     * needed for each insertion because inserting a list empties it.
     */
    private static InsnList marker(boolean enabled) {
        InsnList code = new InsnList();
        code.add(new org.objectweb.asm.tree.InsnNode(
                enabled ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "github/com/gengyoubo/mfcl/bridge/LegacyGuiGraphics",
                "researchClip", "(Z)V", false));
        return code;
    }
}
