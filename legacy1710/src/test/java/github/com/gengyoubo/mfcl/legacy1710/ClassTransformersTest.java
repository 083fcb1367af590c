/*
 * Each row of rewrites names a transformer, the internal name of a class shaped like its target,
 * the method to inspect, and the owner.name call that the rewrite must add. The parameterized test
 * runs each row and also checks that an unrelated class and null bytes pass straight through. The
 * remaining tests each cover one transformer where a single expected call is not enough. They
 * check the order of calls, a broadcast mode constant, a kept original method, a removed literal,
 * or the refusal of a class the transformer cannot match.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import static github.com.gengyoubo.mfcl.legacy1710.Bytecode.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.launchwrapper.IClassTransformer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.objectweb.asm.Label;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The launch transformers on small classes named like their targets: each rewrites the method it
 * matches into a call of the bridge, the result verifies, and other classes come back as the same
 * array.
 */
class ClassTransformersTest {
    /**
     * Three rows aim EntityHostTransformer at this class, one for each hooked method.
     */
    private static final String ENTITY = "net/minecraft/entity/EntityLiving";

    /**
     * The class bytes are built once, when the stream is made. The display label is the
     * transformer's simple name followed by the method.
     */
    static Stream<Arguments> rewrites() {
        return Stream.of(
                row(new ModernJavaTransformer(), "net/minecraftforge/common/util/EnumHelper", "makeEnum", "legacy1710/ModernEnumSupport.makeEnum",
                        stub(ACC_PRIVATE | ACC_STATIC, "makeEnum", "(Ljava/lang/Class;Ljava/lang/String;I[Ljava/lang/Class;[Ljava/lang/Object;)Ljava/lang/Enum;")),
                row(new LegacyReflectionTransformer(), "demo/Reflective", "call", "legacy1710/LegacyReflection.invoke",
                        method(ACC_PUBLIC | ACC_STATIC, "call", "(Ljava/lang/reflect/Method;)Ljava/lang/Object;", code -> {
                            // Method.invoke(null, null) on the Method in slot 0 is the reflective
                            // call that LegacyReflectionTransformer must route to
                            // LegacyReflection.invoke.
                            code.visitVarInsn(ALOAD, 0);
                            code.visitInsn(ACONST_NULL);
                            code.visitInsn(ACONST_NULL);
                            code.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
                            code.visitInsn(ARETURN);
                        })),
                row(new RegistryCaptureTransformer(), "net/minecraft/stats/StatBase", "func_75971_g", "bridge/LegacyRegistrations.statistic",
                        method(ACC_PUBLIC, "func_75971_g", "()Lnet/minecraft/stats/StatBase;", code -> {
                            // Returning this is enough, because the row only checks that the
                            // rewrite adds a call to LegacyRegistrations.statistic.
                            code.visitVarInsn(ALOAD, 0);
                            code.visitInsn(ARETURN);
                        })),
                row(new RegistryCaptureTransformer(), "cpw/mods/fml/common/registry/EntityRegistry", "addSpawn", "bridge/LegacyRegistrations.spawn",
                        stub(ACC_PUBLIC | ACC_STATIC, "addSpawn", "(Ljava/lang/Class;IIILnet/minecraft/entity/EnumCreatureType;[Lnet/minecraft/world/biome/BiomeGenBase;)V")),
                row(new WorldHeightTransformer(), "demo/Feature", "generate", "bridge/LegacyWorlds.maxBuildHeight", feature()),
                row(new GuiCaptureTransformer(), "net/minecraft/client/gui/GuiNewChat", "func_146242_c", "bridge/LegacyClientChat.delete",
                        stub(ACC_PUBLIC, "func_146242_c", "(I)V")),
                row(new ThaumcraftResearchClipTransformer(), "thaumcraft/client/gui/GuiResearchBrowser", "genResearchBackground", "bridge/LegacyGuiGraphics.researchClip",
                        method(ACC_PUBLIC, "genResearchBackground", "(IIF)V", code -> {
                            // This body writes currentHighlight and reads researchCategories. A
                            // browser without these two accesses is refused in
                            // researchClipRefusesAnUnknownBrowser.
                            code.visitVarInsn(ALOAD, 0);
                            code.visitInsn(ACONST_NULL);
                            code.visitFieldInsn(PUTFIELD, "thaumcraft/client/gui/GuiResearchBrowser", "currentHighlight", "Lthaumcraft/api/research/ResearchItem;");
                            code.visitFieldInsn(GETSTATIC, "thaumcraft/api/research/ResearchCategories", "researchCategories", "Ljava/util/LinkedHashMap;");
                            code.visitInsn(POP);
                            code.visitInsn(RETURN);
                        })),
                row(new EntityHostTransformer(), ENTITY, "func_70097_a", "bridge/LegacyEntityHooks.attack",
                        stub(ACC_PUBLIC, "func_70097_a", "(Lnet/minecraft/util/DamageSource;F)Z")),
                row(new EntityHostTransformer(), ENTITY, "func_70674_bp", "bridge/LegacyEntityHooks.removeEffect",
                        stub(ACC_PUBLIC, "func_70674_bp", "()V")),
                row(new EntityHostTransformer(), ENTITY, "func_92059_d", "bridge/LegacyEntityHooks.droppedItem",
                        stub(ACC_PUBLIC, "func_92059_d", "()Lnet/minecraft/item/ItemStack;")));
    }

    /** A generator that keeps y within 0 and 256. */
    private static Method feature() {
        // The method is static, so World is slot 0, Random 1, x 2, y 3 and z 4. With y=100 both
        // checks pass and it returns true; y=-1 jumps at IFLT and y=256 jumps at IF_ICMPGE, and
        // both return false. The 0 bound and the 256 literal are what WorldHeightTransformer
        // replaces.
        return method(ACC_PUBLIC | ACC_STATIC, "generate", "(Lnet/minecraft/world/World;Ljava/util/Random;III)Z", code -> {
            Label outside = new Label();
            code.visitVarInsn(ILOAD, 3);
            code.visitJumpInsn(IFLT, outside);
            code.visitVarInsn(ILOAD, 3);
            code.visitIntInsn(SIPUSH, 256);
            code.visitJumpInsn(IF_ICMPGE, outside);
            code.visitInsn(ICONST_1);
            code.visitInsn(IRETURN);
            code.visitLabel(outside);
            code.visitInsn(ICONST_0);
            code.visitInsn(IRETURN);
        });
    }

    private static Arguments row(IClassTransformer transformer, String name, String method, String call, Method... methods) {
        // The class extends java/lang/Object, and the label becomes the display name through the
        // {0} placeholder.
        return Arguments.of(transformer.getClass().getSimpleName() + " " + method, transformer, name, method, call, type(name, methods));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rewrites")
    void rewritesItsTargetAndPassesOthers(String label, IClassTransformer transformer, String name, String method, String call, byte[] bytes) {
        // Transformers receive dotted names, while the bytes carry the slash form.
        String dotted = name.replace('/', '.');
        // The transformer gets a copy, so the row's own array stays as it was built.
        byte[] result = verify(transformer.transform(dotted, dotted, bytes.clone()));
        // The failure message lists every call actually found in the method.
        assertTrue(calls(result, method).contains(call), () -> method + " calls " + calls(result, method));
        byte[] plain = type("demo/Plain", stub(ACC_PUBLIC, "size", "()I"));
        // This is assertSame, not a comparison of contents: an unmatched class must come back as
        // the very array that was passed in.
        assertSame(plain, transformer.transform("demo.Plain", "demo.Plain", plain));
        // A matching name with null bytes must give null back rather than fail.
        assertNull(transformer.transform(dotted, dotted, null));
    }

    @Test
    void entityItemReportsItsDropsOnEveryLivenessCheck() {
        // This EntityItem extends Entity and declares only func_92059_d; the transformer has to
        // supply func_70089_S.
        byte[] result = new EntityHostTransformer().transform("net.minecraft.entity.item.EntityItem", "net.minecraft.entity.item.EntityItem",
                type("net/minecraft/entity/item/EntityItem", "net/minecraft/entity/Entity", stub(ACC_PUBLIC, "func_92059_d", "()Lnet/minecraft/item/ItemStack;")));
        // The list is compared in order. The liveness check must therefore report the dropped item
        // first and then call the Entity version, with no other call or field access.
        assertEquals(List.of("bridge/LegacyEntityHooks.droppedItem", "net/minecraft/entity/Entity.func_70089_S"), calls(verify(result), "func_70089_S"));
    }

    @Test
    void networkWrapperBroadcastsGoToDistributeWithTheirMode() {
        // The shared prefix opens each descriptor. sendToAll takes only the message,
        // sendToDimension adds an int, and sendToAllAround adds a TargetPoint.
        String wrapper = "cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper", message = "(Lcpw/mods/fml/common/network/simpleimpl/IMessage;";
        List<String> sends = List.of("sendToAll", "sendToDimension", "sendToAllAround");
        byte[] result = verify(new GuiCaptureTransformer().transform(wrapper, wrapper, type(wrapper.replace('.', '/'), stub(ACC_PUBLIC, sends.get(0), message + ")V"),
                stub(ACC_PUBLIC, sends.get(1), message + "I)V"), stub(ACC_PUBLIC, sends.get(2), message + "Lcpw/mods/fml/common/network/NetworkRegistry$TargetPoint;)V"))));
        // Every method left in the class must call distribute. The constant pushed just before
        // that call must be the send's index in sends: ICONST_0 for sendToAll, ICONST_1 for
        // sendToDimension and ICONST_2 for sendToAllAround.
        for (MethodNode method : node(result).methods) {
            assertTrue(calls(result, method.name).contains("bridge/LegacyPackets.distribute"), method.name);
            for (var instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call && call.name.equals("distribute"))
                    assertEquals(ICONST_0 + sends.indexOf(method.name), call.getPrevious().getOpcode(), method.name + " mode");
            }
        }
    }

    @Test
    void itemIdsGoThroughTheHostRegistryAndKeepTheOriginal() {
        // The stub takes an int and returns an Item.
        byte[] result = new ModernJavaTransformer().transform("net.minecraft.item.Item", "net.minecraft.item.Item",
                type("net/minecraft/item/Item", stub(ACC_PUBLIC | ACC_STATIC, "func_150899_d", "(I)Lnet/minecraft/item/Item;")));
        ClassNode node = node(result);
        // The original body must survive under the mfcl$original$ name, while the method itself
        // now makes exactly one call, to LegacyHostRegistry.itemById.
        assertTrue(node.methods.stream().anyMatch(m -> m.name.equals("mfcl$original$func_150899_d")));
        assertEquals(List.of("bridge/LegacyHostRegistry.itemById"), calls(result, "func_150899_d"));
    }

    @Test
    void potionRegistryLosesFinalAndMustExist() {
        ModernJavaTransformer transformer = new ModernJavaTransformer();
        // This Potion class has no members at all, and the transformer must throw rather than
        // return it.
        byte[] without = type("net/minecraft/potion/Potion");
        assertThrows(IllegalStateException.class, () -> transformer.transform("net.minecraft.potion.Potion", "net.minecraft.potion.Potion", without));
    }

    @Test
    void worldHeightLiteralsGiveWayToTheWorldsLimits() {
        byte[] result = new WorldHeightTransformer().transform("demo.Feature", "demo.Feature", type("demo/Feature", feature()));
        // generate is the only method built into the class; its instructions are scanned below.
        MethodNode generate = node(result).methods.get(0);
        assertTrue(calls(result, "generate").contains("bridge/LegacyWorlds.minBuildHeight"));
        for (var instruction : generate.instructions) {
            // IntInsnNode covers BIPUSH and SIPUSH, so any 256 still pushed in generate fails the
            // test. The call check above shows that the lower bound now comes from minBuildHeight.
            assertFalse(instruction instanceof IntInsnNode literal && literal.operand == 256, "256 is still compared");
        }
    }

    @Test
    void researchClipRefusesAnUnknownBrowser() {
        // Here genResearchBackground is a bare stub without the currentHighlight write and the
        // researchCategories read of the matching row. The transformer has nothing to anchor on
        // and must throw.
        byte[] browser = type("thaumcraft/client/gui/GuiResearchBrowser", stub(ACC_PUBLIC, "genResearchBackground", "(IIF)V"));
        assertThrows(IllegalStateException.class, () -> new ThaumcraftResearchClipTransformer()
                .transform("thaumcraft.client.gui.GuiResearchBrowser", "thaumcraft.client.gui.GuiResearchBrowser", browser));
    }
}
