/*
 * Rewrites the bytecode of a fixed set of game and FML classes as launchwrapper loads them, so
 * that chosen methods call static methods on bridge classes. transform first checks the class name
 * against its list, parses the class into an ASM tree, and walks each method through a chain of
 * name-and-descriptor tests where the first matching rule usually ends that method's handling with
 * continue. Rules take one of four forms: a guard prepended to the method that returns early when
 * the bridge answers true, a call added without changing the original flow, a call inserted before
 * each return, or a body replaced entirely by a forwarder. The class is then written back with
 * maximum stack and locals recomputed, but frames are not, so any rule that adds a branch also
 * supplies its own stack map frame.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Launchwrapper hands every loaded class to transform; unlisted classes come back as the same
 * array, untouched.
 */
public final class GuiCaptureTransformer implements IClassTransformer {
    /**
     * Internal name of the bridge class that receives the GUI forwarders (rect, gradient, texture,
     * fontText, bind, item, showScreen, clickSound, sound) and the tooltip hook.
     */
    private static final String API = "github/com/gengyoubo/mfcl/bridge/LegacyGuiGraphics";

    @Override
    public byte[] transform(final String name, final String transformed, final byte[] original) {
        // A null array means there are no bytes for this class, so there is nothing to parse and
        // null is passed on.
        if (original == null) {
            return null;
        }
        // Only names on this list are parsed. Later rules that test with endsWith therefore only
        // ever see these names; for example, endsWith(".Gui") can match only the plain Gui class
        // here.
        if (!name.equals("net.minecraft.client.gui.Gui")
                && !name.equals("net.minecraft.client.gui.GuiScreen")
                && !name.equals("net.minecraft.client.gui.FontRenderer")
                && !name.equals("net.minecraft.client.renderer.entity.RenderItem")
                && !name.equals("net.minecraft.client.renderer.texture.TextureManager")
                && !name.equals("net.minecraft.client.Minecraft")
                && !name.equals("net.minecraft.client.entity.AbstractClientPlayer")
                && !name.equals("net.minecraft.entity.player.EntityPlayer")
                && !name.equals("net.minecraft.client.entity.EntityPlayerSP")
                && !name.equals("net.minecraft.client.entity.EntityClientPlayerMP")
                && !name.equals("net.minecraft.entity.player.EntityPlayerMP")
                && !name.equals("net.minecraft.network.NetHandlerPlayServer")
                && !name.equals("net.minecraft.tileentity.MobSpawnerBaseLogic")
                && !name.equals("net.minecraft.client.gui.GuiButton")
                && !name.equals("net.minecraft.client.gui.GuiNewChat")
                && !name.equals("net.minecraft.client.gui.inventory.GuiContainer")
                && !name.equals("net.minecraft.client.multiplayer.PlayerControllerMP")
                && !name.equals(
                        "cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper")
                && !name.equals(
                        "cpw.mods.fml.common.network.FMLOutboundHandler")
                && !name.equals("net.minecraft.client.audio.SoundHandler")
                && !name.equals("net.minecraft.client.renderer.RenderHelper")
                && !name.equals("net.minecraft.client.renderer.OpenGlHelper")
                && !name.equals("cpw.mods.fml.common.eventhandler.EventBus")) {
            return original;
        }
        final ClassNode node = new ClassNode();
        // Flags 0 keep the original stack map frames. Because the writer below does not compute
        // frames, each inserted label needs an explicit FrameNode to match them.
        new ClassReader(original).accept(node, 0);
        for (final MethodNode method : node.methods) {
            // Guard pattern used by many rules: a bridge call returning boolean is prepended, IFEQ
            // jumps past a bare RETURN when the answer is false, and otherwise the void method
            // exits before its original code runs.
            if (name.equals("net.minecraft.client.entity.EntityClientPlayerMP")
                    && method.name.equals("func_71053_j")
                    && method.desc.equals("()V")) {
                final InsnList close = new InsnList();
                final LabelNode allowed = new LabelNode();
                close.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyDeviceInput",
                        "closeContainer", "()Z", false));
                close.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                close.add(new InsnNode(Opcodes.RETURN));
                close.add(allowed);
                // F_SAME at the method's entry declares the locals implied by the descriptor and
                // an empty stack, which is exactly the state at the label because nothing has been
                // pushed or stored yet.
                close.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(close);
                continue;
            }
            if (name.equals("net.minecraft.entity.player.EntityPlayerMP")
                    && method.name.equals("func_71112_a")
                    && method.desc.equals("(Lnet/minecraft/inventory/Container;II)V")) {
                // Hands this, the Container and both int arguments to the progress bridge; a true
                // result suppresses the original method.
                final InsnList progress = new InsnList();
                final LabelNode allowed = new LabelNode();
                progress.add(new VarInsnNode(Opcodes.ALOAD, 0));
                progress.add(new VarInsnNode(Opcodes.ALOAD, 1));
                progress.add(new VarInsnNode(Opcodes.ILOAD, 2));
                progress.add(new VarInsnNode(Opcodes.ILOAD, 3));
                progress.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyContainerProgress",
                        "send", "(Ljava/lang/Object;Ljava/lang/Object;II)Z", false));
                progress.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                progress.add(new InsnNode(Opcodes.RETURN));
                progress.add(allowed);
                progress.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(progress);
                continue;
            }
            if (name.equals("net.minecraft.client.gui.GuiNewChat")
                    && method.name.equals("func_146242_c") && method.desc.equals("(I)V")) {
                // Both chat methods are fully replaced rather than guarded. Try/catch entries and
                // local variable entries point at labels in the old list, so they are cleared
                // along with it.
                method.instructions.clear();
                method.tryCatchBlocks.clear();
                if (method.localVariables != null) {
                    method.localVariables.clear();
                }
                method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                method.instructions.add(new VarInsnNode(Opcodes.ILOAD, 1));
                method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyClientChat",
                        "delete", "(Ljava/lang/Object;I)V", false));
                method.instructions.add(new InsnNode(Opcodes.RETURN));
                continue;
            }
            if (name.equals("net.minecraft.client.gui.GuiNewChat")
                    && method.name.equals("func_146234_a")
                    && method.desc.equals("(Lnet/minecraft/util/IChatComponent;I)V")) {
                method.instructions.clear();
                method.tryCatchBlocks.clear();
                if (method.localVariables != null) {
                    method.localVariables.clear();
                }
                // Unlike delete, message does not receive this; only the chat component and the
                // int argument are passed.
                method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
                method.instructions.add(new VarInsnNode(Opcodes.ILOAD, 2));
                method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyClientChat",
                        "message", "(Ljava/lang/Object;I)V", false));
                method.instructions.add(new InsnNode(Opcodes.RETURN));
                continue;
            }
            if (name.equals("net.minecraft.entity.player.EntityPlayerMP")
                    && method.name.equals("func_71016_p") && method.desc.equals("()V")) {
                // There is no continue here, so the remaining rules are still checked for this
                // method. None of the later names match it, so nothing more is added.
                final InsnList sync = new InsnList();
                sync.add(new VarInsnNode(Opcodes.ALOAD, 0));
                sync.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyPlayerFlight",
                        "send", "(Ljava/lang/Object;)V", false));
                method.instructions.insert(sync);
            }
            if (name.equals("net.minecraft.tileentity.MobSpawnerBaseLogic")
                    && method.name.equals("func_98272_a")
                    && method.desc.equals("(Ljava/lang/String;)V")) {
                // toArray takes a snapshot, so inserting before one RETURN does not disturb the
                // iteration. Every RETURN gets its own call, so each normal exit reports the new
                // string, while exits by a thrown exception do not.
                for (final AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (instruction.getOpcode() == Opcodes.RETURN) {
                        final InsnList update = new InsnList();
                        update.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        update.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        update.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                                "github/com/gengyoubo/mfcl/bridge/LegacyWorlds",
                                "spawnerType", "(Ljava/lang/Object;Ljava/lang/String;)V",
                                false));
                        method.instructions.insertBefore(instruction, update);
                    }
                }
            }
            // Matches every method named write, whatever its descriptor, and passes its first
            // three argument slots as objects. Returning with a bare RETURN assumes the method is
            // void.
            if (name.endsWith(".FMLOutboundHandler") && method.name.equals("write")) {
                final InsnList send = new InsnList();
                final LabelNode allowed = new LabelNode();
                load(send, Opcodes.ALOAD, 1, 3);
                send.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyEmbeddedPackets",
                        "send",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z",
                        false));
                send.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                send.add(new InsnNode(Opcodes.RETURN));
                send.add(allowed);
                send.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(send);
                continue;
            }
            // Every EventBus method ends here, including those other than post, so no later rule
            // can touch EventBus.
            if (name.equals("cpw.mods.fml.common.eventhandler.EventBus")) {
                if (method.name.equals("post")
                        && method.desc.equals("(Lcpw/mods/fml/common/eventhandler/Event;)Z")) {
                    final InsnList posted = new InsnList();
                    posted.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    posted.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "github/com/gengyoubo/mfcl/bridge/LegacyDiagnostics",
                            "posted", "(Ljava/lang/Object;)V", false));
                    // The diagnostics hook runs before any original code in post, so it sees each
                    // event even when the bus would go on to cancel or ignore it.
                    method.instructions.insert(posted);
                    try {
                        // Initializes the diagnostics class through this transformer's class
                        // loader and calls its static eventTrackingInstalled to signal that the
                        // hook was inserted. Any reflection or linkage failure is swallowed, so
                        // patching EventBus never fails on it.
                        Class.forName("github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics",
                                true, getClass().getClassLoader())
                                .getMethod("eventTrackingInstalled")
                                .invoke(null);
                    } catch (final ReflectiveOperationException | LinkageError ignored) {
                    }
                }
                continue;
            }
            if (name.endsWith(".SimpleNetworkWrapper")) {
                final String packetApi = "github/com/gengyoubo/mfcl/bridge/LegacyPackets";
                // Every constructor gets the channel call before each of its returns, after the
                // object is built. Slot 1 is passed as the channel name string.
                if (method.name.equals("<init>")) {
                    for (final AbstractInsnNode instruction : method.instructions.toArray()) {
                        if (instruction.getOpcode() == Opcodes.RETURN) {
                            final InsnList register = new InsnList();
                            register.add(new VarInsnNode(Opcodes.ALOAD, 0));
                            register.add(new VarInsnNode(Opcodes.ALOAD, 1));
                            register.add(new MethodInsnNode(Opcodes.INVOKESTATIC, packetApi,
                                    "channel", "(Ljava/lang/Object;Ljava/lang/String;)V",
                                    false));
                            method.instructions.insertBefore(instruction, register);
                        }
                    }
                } else if (method.name.equals("registerMessage")
                        && method.desc.startsWith(
                                "(Lcpw/mods/fml/common/network/simpleimpl/IMessageHandler;")) {
                    // Registration is only observed: no guard is added, so the original
                    // registerMessage always runs after the bridge call. Slot 3 is the int
                    // discriminator and the other slots are objects.
                    final InsnList register = new InsnList();
                    register.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    register.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    register.add(new VarInsnNode(Opcodes.ALOAD, 2));
                    register.add(new VarInsnNode(Opcodes.ILOAD, 3));
                    register.add(new VarInsnNode(Opcodes.ALOAD, 4));
                    register.add(new MethodInsnNode(Opcodes.INVOKESTATIC, packetApi,
                            "register",
                            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Class;"
                                    + "ILjava/lang/Object;)V",
                            false));
                    method.instructions.insert(register);
                } else if (method.name.equals("sendToServer")) {
                    final InsnList send = new InsnList();
                    final LabelNode allowed = new LabelNode();
                    send.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    send.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    send.add(new MethodInsnNode(Opcodes.INVOKESTATIC, packetApi,
                            "sendToServer", "(Ljava/lang/Object;Ljava/lang/Object;)Z",
                            false));
                    send.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                    send.add(new InsnNode(Opcodes.RETURN));
                    send.add(allowed);
                    send.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                    method.instructions.insert(send);
                } else if (method.name.equals("sendTo")) {
                    final InsnList send = new InsnList();
                    final LabelNode allowed = new LabelNode();
                    send.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    send.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    send.add(new VarInsnNode(Opcodes.ALOAD, 2));
                    send.add(new MethodInsnNode(Opcodes.INVOKESTATIC, packetApi, "sendTo",
                            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z",
                            false));
                    send.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                    send.add(new InsnNode(Opcodes.RETURN));
                    send.add(allowed);
                    send.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                    method.instructions.insert(send);
                } else if (method.name.equals("sendToAll") || method.name.equals("sendToDimension")
                        || method.name.equals("sendToAllAround")) {
                    // distribute takes the point and a mode: 0 with no point for every player, 1
                    // with the boxed dimension id, 2 with the TargetPoint.
                    final int mode = method.name.equals("sendToAll") ? 0
                            : method.name.equals("sendToDimension") ? 1 : 2;
                    final InsnList send = new InsnList();
                    final LabelNode allowed = new LabelNode();
                    send.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    send.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    if (mode == 0) {
                        send.add(new InsnNode(Opcodes.ACONST_NULL));
                    } else if (mode == 1) {
                        send.add(new VarInsnNode(Opcodes.ILOAD, 2));
                        send.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Integer",
                                "valueOf", "(I)Ljava/lang/Integer;", false));
                    } else {
                        send.add(new VarInsnNode(Opcodes.ALOAD, 2));
                    }
                    // This sum relies on ICONST_0, ICONST_1 and ICONST_2 being consecutive
                    // opcodes, which limits mode to the range 0 to 2.
                    send.add(new InsnNode(Opcodes.ICONST_0 + mode));
                    send.add(new MethodInsnNode(Opcodes.INVOKESTATIC, packetApi, "distribute",
                            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)Z", false));
                    send.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                    send.add(new InsnNode(Opcodes.RETURN));
                    send.add(allowed);
                    send.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                    method.instructions.insert(send);
                }
                continue;
            }
            if (name.endsWith(".PlayerControllerMP") && method.name.equals("func_78756_a")) {
                final InsnList button = new InsnList();
                final LabelNode allowed = new LabelNode();
                // The two int arguments go to the device input bridge; true skips the original
                // method.
                button.add(new VarInsnNode(Opcodes.ILOAD, 1));
                button.add(new VarInsnNode(Opcodes.ILOAD, 2));
                button.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyDeviceInput",
                        "sendButton", "(II)Z", false));
                button.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                button.add(new InsnNode(Opcodes.RETURN));
                button.add(allowed);
                button.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(button);
                continue;
            }
            if (name.endsWith(".GuiContainer")
                    && (method.name.equals("func_73864_a")
                            || method.name.equals("func_146286_b"))) {
                // This guard is inverted compared with the others: when active() is false the
                // original handler runs. When it is true, the same-named method of GuiScreen is
                // called through INVOKESPECIAL, skipping GuiContainer's own override, and then the
                // method returns.
                final InsnList input = new InsnList();
                final LabelNode allowed = new LabelNode();
                input.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyDeviceInput", "active",
                        "()Z", false));
                input.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                input.add(new VarInsnNode(Opcodes.ALOAD, 0));
                // Loads slots 1 to 3 as ints and reuses this method's own descriptor for the
                // GuiScreen call, which only fits if both methods take exactly three int
                // parameters.
                load(input, Opcodes.ILOAD, 1, 3);
                input.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                        "net/minecraft/client/gui/GuiScreen", method.name, method.desc,
                        false));
                input.add(new InsnNode(Opcodes.RETURN));
                input.add(allowed);
                input.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(input);
                continue;
            }
            if (name.endsWith(".GuiScreen") && method.name.equals("drawHoveringText")
                    && method.desc.equals(
                            "(Ljava/util/List;IILnet/minecraft/client/gui/FontRenderer;)V")) {
                final InsnList tooltip = new InsnList();
                // Passes the line list to the tooltip hook; drawing then continues in the original
                // code.
                tooltip.add(new VarInsnNode(Opcodes.ALOAD, 1));
                tooltip.add(new MethodInsnNode(Opcodes.INVOKESTATIC, API, "tooltip",
                        "(Ljava/util/List;)V", false));
                method.instructions.insert(tooltip);
                continue;
            }
            if (name.equals("net.minecraft.network.NetHandlerPlayServer")
                    && method.name.equals("func_147359_a")) {
                final InsnList drop = new InsnList();
                final LabelNode ready = new LabelNode();
                // No bridge is involved: if field_147371_a is null, the method returns before its
                // body can use it.
                drop.add(new VarInsnNode(Opcodes.ALOAD, 0));
                drop.add(new FieldInsnNode(Opcodes.GETFIELD,
                        "net/minecraft/network/NetHandlerPlayServer", "field_147371_a",
                        "Lnet/minecraft/network/NetworkManager;"));
                drop.add(new JumpInsnNode(Opcodes.IFNONNULL, ready));
                drop.add(new InsnNode(Opcodes.RETURN));
                drop.add(ready);
                drop.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(drop);
                continue;
            }
            // The func_145747_a test is not tied to one class, so it applies to any listed class
            // that declares a concrete method by that name. Abstract methods have no code to
            // prepend to, so they are excluded.
            if ((method.name.equals("func_145747_a")
                    || (name.equals("net.minecraft.entity.player.EntityPlayerMP")
                            && method.name.equals("func_146105_b")))
                    && (method.access & Opcodes.ACC_ABSTRACT) == 0) {
                final InsnList chat = new InsnList();
                final LabelNode allowed = new LabelNode();
                chat.add(new VarInsnNode(Opcodes.ALOAD, 0));
                chat.add(new VarInsnNode(Opcodes.ALOAD, 1));
                chat.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyBlockLogic",
                        "chat", "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
                chat.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                chat.add(new InsnNode(Opcodes.RETURN));
                chat.add(allowed);
                chat.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(chat);
                continue;
            }
            if (name.endsWith(".EntityPlayer") && method.name.equals("openGui")) {
                final InsnList open = new InsnList();
                final LabelNode allowed = new LabelNode();
                open.add(new VarInsnNode(Opcodes.ALOAD, 0));
                open.add(new VarInsnNode(Opcodes.ALOAD, 1));
                open.add(new VarInsnNode(Opcodes.ILOAD, 2));
                open.add(new VarInsnNode(Opcodes.ALOAD, 3));
                // Slots 4 to 6 are the three trailing int arguments that match the III at the end
                // of the bridge descriptor.
                load(open, Opcodes.ILOAD, 4, 3);
                open.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyDeviceContainers",
                        "openGui",
                        "(Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;"
                                + "III)Z",
                        false));
                open.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                open.add(new InsnNode(Opcodes.RETURN));
                open.add(allowed);
                open.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(open);
                continue;
            }
            if (name.endsWith(".EntityPlayerMP") && method.name.equals("func_71007_a")) {
                final InsnList open = new InsnList();
                final LabelNode allowed = new LabelNode();
                open.add(new VarInsnNode(Opcodes.ALOAD, 0));
                open.add(new VarInsnNode(Opcodes.ALOAD, 1));
                open.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyDeviceContainers",
                        "openInventory", "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
                open.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
                open.add(new InsnNode(Opcodes.RETURN));
                open.add(allowed);
                open.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(open);
                continue;
            }
            if (name.endsWith("AbstractClientPlayer")
                    && method.name.equals("func_110306_p")) {
                // Asks the bridge for a skin; a non-null result is cast and returned in place of
                // the original computation.
                final InsnList skin = new InsnList();
                final LabelNode fallback = new LabelNode();
                skin.add(new VarInsnNode(Opcodes.ALOAD, 0));
                skin.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyItemRendering",
                        "playerSkin", "(Ljava/lang/Object;)Ljava/lang/Object;", false));
                // DUP keeps one copy of the result on the stack after IFNULL consumes the other,
                // so the null path arrives at the fallback label with one Object on the stack.
                skin.add(new InsnNode(Opcodes.DUP));
                skin.add(new JumpInsnNode(Opcodes.IFNULL, fallback));
                skin.add(new TypeInsnNode(Opcodes.CHECKCAST,
                        "net/minecraft/util/ResourceLocation"));
                skin.add(new InsnNode(Opcodes.ARETURN));
                skin.add(fallback);
                // F_SAME1 records that single Object on the stack at the fallback label. The POP
                // after it empties the stack so the original code starts from its usual state.
                skin.add(new FrameNode(Opcodes.F_SAME1, 0, null,
                        1, new Object[] {"java/lang/Object"}));
                skin.add(new InsnNode(Opcodes.POP));
                method.instructions.insert(skin);
                continue;
            }
            // From here on, a matching method's whole body is replaced: optional argument loads,
            // an optional call to a forwarder on the bridge class, and a return using opcode.
            // Non-matching methods reach continue and keep their code.
            final InsnList code = new InsnList();
            String forwarder = null;
            String descriptor = null;
            int opcode = Opcodes.RETURN;
            if (name.endsWith(".Minecraft") && (method.name.equals("func_71381_h")
                    || method.name.equals("func_71364_i"))) {
                // Stubbed to a bare return with no forwarder.
            } else if (name.endsWith(".Gui") && method.name.equals("func_73734_a")) {
                // Loading starts at slot 0 with ints, so the matched method has no receiver and
                // its five int parameters fill slots 0 to 4.
                load(code, Opcodes.ILOAD, 0, 5);
                forwarder = "rect";
                descriptor = "(IIIII)V";
            } else if (name.endsWith(".Minecraft") && method.name.equals("func_147108_a")) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                forwarder = "showScreen";
                descriptor = "(Ljava/lang/Object;)V";
            } else if (name.endsWith(".GuiButton") && method.name.equals("func_146113_a")) {
                // The forwarder takes no arguments, so the original method's parameters are
                // ignored.
                forwarder = "clickSound";
                descriptor = "()V";
            } else if (name.endsWith(".SoundHandler") && method.name.equals("func_147682_a")) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                forwarder = "sound";
                descriptor = "(Ljava/lang/Object;)V";
            } else if (name.endsWith(".Gui") && method.name.equals("func_73733_a")) {
                // Slot 0 is the receiver; slots 1 to 6 carry the six int parameters that rect's
                // static form would have started at slot 0.
                load(code, Opcodes.ILOAD, 1, 6);
                forwarder = "gradient";
                descriptor = "(IIIIII)V";
            } else if (name.endsWith(".Gui") && method.name.equals("func_73729_b")) {
                load(code, Opcodes.ILOAD, 1, 6);
                forwarder = "texture";
                descriptor = "(IIIIII)V";
            } else if (name.endsWith("FontRenderer") && (method.name.equals("func_85187_a")
                    || method.name.equals("func_78258_a"))) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                // Slots 2 to 5 hold three ints and a boolean; the boolean is loaded with ILOAD
                // because the JVM stores it as an int. The forwarder's int result becomes the
                // return value through IRETURN.
                load(code, Opcodes.ILOAD, 2, 4);
                forwarder = "fontText";
                descriptor = "(Ljava/lang/Object;Ljava/lang/String;IIIZ)I";
                opcode = Opcodes.IRETURN;
            } else if (name.endsWith("TextureManager")
                    && method.name.equals("func_110577_a")) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                forwarder = "bind";
                descriptor = "(Ljava/lang/Object;)V";
            } else if (name.endsWith("RenderItem") && (method.name.equals("func_82406_b")
                    || method.name.equals("func_77015_a"))) {
                // Slots 1 and 2 are skipped. The stack argument and two int coordinates are
                // passed, then false and null fill the boolean and string parameters.
                code.add(new VarInsnNode(Opcodes.ALOAD, 3));
                load(code, Opcodes.ILOAD, 4, 2);
                code.add(new InsnNode(Opcodes.ICONST_0));
                code.add(new InsnNode(Opcodes.ACONST_NULL));
                forwarder = "item";
                descriptor = "(Ljava/lang/Object;IIZLjava/lang/String;)V";
            } else if (name.endsWith("RenderItem") && method.name.equals("func_94148_a")) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 3));
                load(code, Opcodes.ILOAD, 4, 2);
                // This overload passes true and the string from slot 6 in place of the constants
                // used above.
                code.add(new InsnNode(Opcodes.ICONST_1));
                code.add(new VarInsnNode(Opcodes.ALOAD, 6));
                forwarder = "item";
                descriptor = "(Ljava/lang/Object;IIZLjava/lang/String;)V";
            } else if (name.endsWith("OpenGlHelper")
                    && method.name.equals("func_77472_b")
                    && method.desc.equals("(I)V")) {
                // The static method's int argument goes straight to the world graphics bridge.
                // forwarder stays null, so no call to the API class is added.
                code.add(new VarInsnNode(Opcodes.ILOAD, 0));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "github/com/gengyoubo/mfcl/bridge/LegacyWorldGraphics",
                        "clientActiveTexture", "(I)V", false));
            } else if ((name.endsWith("RenderHelper") || name.endsWith("OpenGlHelper"))
                    && Type.getReturnType(method.desc).getSort() == Type.VOID
                    && !method.name.startsWith("<")) {
                // Remaining void helper methods are stubbed to a bare return.
            } else {
                continue;
            }
            // A null forwarder leaves just the argument loads (if any) and the return. The stubbed
            // branches load nothing, so their bodies are a bare return.
            if (forwarder != null) {
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, API, forwarder,
                        descriptor, false));
            }
            // RETURN by default; only the font branch switches to IRETURN so that the forwarder's
            // int result is returned.
            code.add(new InsnNode(opcode));
            // The new list has no branches, so no frames are needed. The old list's frames, labels
            // and line numbers are dropped with it.
            method.instructions = code;
            // Exception table entries and local variable entries refer to labels of the discarded
            // list, so they cannot be written out and are cleared.
            method.tryCatchBlocks.clear();
            if (method.localVariables != null) {
                method.localVariables.clear();
            }
        }
        // COMPUTE_MAXS recomputes max stack and max locals for the grown or replaced bodies.
        // Frames are taken as they stand in the tree, which is why the inserted code carries its
        // own.
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Appends count loads of consecutive slots starting at first. Example: load(code, ILOAD, 1, 6)
     * adds ILOAD 1 through ILOAD 6, and a count of 0 adds nothing. It steps one slot at a time, so
     * it only suits single-width values, not long or double.
     */
    private static void load(final InsnList code, final int opcode, final int first,
            final int count) {
        for (int i = 0; i < count; i++) {
            code.add(new VarInsnNode(opcode, first + i));
        }
    }
}
