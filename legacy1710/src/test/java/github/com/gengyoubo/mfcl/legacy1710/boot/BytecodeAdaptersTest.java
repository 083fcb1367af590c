/*
 * Each adapters row carries the adapter, the target's internal name, whether the adapter is
 * strict, the method to inspect, the owner.name call that method must contain afterwards, and the
 * methods to build. row picks the superclass and defers building the bytes. patchesOnlyItsTarget
 * runs every row. thaumcraftDamageFlagsReachTheGameGetters goes further for one adapter: it loads
 * the adapted class beside small game classes and calls it. Method bodies reproduce the slots and
 * call shapes the adapters look for, such as ThaumcraftDoorAdapter's slot numbers and
 * ThaumcraftPortalAdapter's transfer call.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import static github.com.gengyoubo.mfcl.legacy1710.Bytecode.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesNetworkAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesPipeAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesPortalAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesScannerAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.extrautils.ExtraUtilitiesTextAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.ic2.Ic2GuiAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.ic2.Ic2NetworkAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftBiomeAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftBoreAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftDamageSourceAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftDoorAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftFocusPouchAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftHoverHarnessAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftNoteAspectsAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftPortalAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftPrimalArrowAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftTrunkInventoryAdapter;
import github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft.ThaumcraftWarpAdapter;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.objectweb.asm.MethodVisitor;

/**
 * Every bytecode adapter on a small class shaped like its target: it takes exactly its target,
 * the patched method calls what the adapter hands it to, the result still verifies, and a strict
 * adapter refuses a target whose layout it does not know.
 */
class BytecodeAdaptersTest {
    /**
     * Descriptor fragments shared by the method descriptors in the rows.
     */
    private static final String PLAYER = "Lnet/minecraft/entity/player/EntityPlayer;";
    private static final String STACK = "Lnet/minecraft/item/ItemStack;";
    /** Registers its container policy when created, which may happen once per run. */
    private static final ThaumcraftFocusPouchAdapter POUCH = new ThaumcraftFocusPouchAdapter();

    /**
     * Four rows are non-strict (DisplayPlatformAdapter, GuiPlatformAdapter,
     * ExtraUtilitiesPortalAdapter and ThaumcraftBiomeAdapter), so they are never tried against a
     * class without members.
     */
    static Stream<Arguments> adapters() {
        return Stream.of(
                row(new FakePlayerAdapter(), "net/minecraftforge/common/util/FakePlayerFactory", true, "get", "bridge/LegacyTiles.fakePlayer",
                        stub(ACC_PUBLIC | ACC_STATIC, "get", "(Lnet/minecraft/world/WorldServer;Lcom/mojang/authlib/GameProfile;)Lnet/minecraftforge/common/util/FakePlayer;")),
                row(new DisplayPlatformAdapter(), "org/lwjgl/opengl/Display", false, "getWidth", "bridge/LegacyOpenGl$DisplayState.width",
                        natives(ACC_PUBLIC | ACC_STATIC, "getWidth", "()I")),
                row(new GuiPlatformAdapter(), "org/lwjgl/opengl/GL11", false, "glPushMatrix", "bridge/LegacyRenderBridge.push",
                        natives(ACC_PUBLIC | ACC_STATIC, "glPushMatrix", "()V")),
                row(new ForgeChunkManagerAdapter(), "net/minecraftforge/common/ForgeChunkManager", true, "requestTicket", "bridge/LegacyChunkTickets.ensure",
                        stub(ACC_PUBLIC | ACC_STATIC, "requestTicket", "(Ljava/lang/Object;Lnet/minecraft/world/World;Lnet/minecraftforge/common/ForgeChunkManager$Type;)Lnet/minecraftforge/common/ForgeChunkManager$Ticket;"),
                        stub(ACC_PUBLIC | ACC_STATIC, "releaseTicket", "(Lnet/minecraftforge/common/ForgeChunkManager$Ticket;)V")),
                row(new ExtraUtilitiesPipeAdapter(), "com/rwtema/extrautils/tileentity/transfernodes/TNHelper", true, "getPipe", "bridge/LegacyWorlds.validPosition",
                        method(ACC_PUBLIC | ACC_STATIC, "getPipe", "(Lnet/minecraft/world/IBlockAccess;III)Ljava/lang/Object;", code -> {
                            // getPipe is static, so the block access is slot 0 and x, y, z are
                            // slots 1 to 3. y in slot 2 is checked against 0 and the literal 256,
                            // the check that ExtraUtilitiesPipeAdapter must turn into
                            // LegacyWorlds.validPosition. Before adaptation, y=64 returns the
                            // block access argument and y=256 returns null.
                            org.objectweb.asm.Label outside = new org.objectweb.asm.Label();
                            code.visitVarInsn(ILOAD, 2);
                            code.visitJumpInsn(IFLT, outside);
                            code.visitVarInsn(ILOAD, 2);
                            code.visitIntInsn(SIPUSH, 256);
                            code.visitJumpInsn(IF_ICMPGE, outside);
                            code.visitVarInsn(ALOAD, 0);
                            code.visitInsn(ARETURN);
                            code.visitLabel(outside);
                            code.visitInsn(ACONST_NULL);
                            code.visitInsn(ARETURN);
                        })),
                row(POUCH, "thaumcraft/common/container/ContainerFocusPouch", true, "func_75144_a", "legacy1710/boot/PortableContainerHooks.clickAllowed",
                        constructor("net/minecraft/inventory/Container"),
                        stub(ACC_PUBLIC, "func_75144_a", "(III" + PLAYER + ")" + STACK),
                        stub(ACC_PUBLIC, "func_75134_a", "(" + PLAYER + ")V"),
                        stub(ACC_PUBLIC, "func_75145_c", "(" + PLAYER + ")Z")),
                row(new Ic2GuiAdapter(), "ic2/core/Platform", true, "launchGui", "bridge/LegacyDeviceContainers.openProvider",
                        stub(ACC_PUBLIC, "launchGui", "(" + PLAYER + "Lic2/core/IHasGui;)Z")),
                row(new ExtraUtilitiesTextAdapter(), "com/rwtema/extrautils/tileentity/generators/BlockGenerator", true, "addInformation", "bridge/LegacyText.translate",
                        method(ACC_PUBLIC, "addInformation", "()Ljava/lang/String;", code -> {
                            // This literal is the text that ExtraUtilitiesTextAdapter must send
                            // through LegacyText.translate.
                            code.visitLdcInsn("Power Multiplier: x");
                            code.visitInsn(ARETURN);
                        })),
                row(new ThaumcraftDoorAdapter(), "thaumcraft/common/items/ItemArcaneDoor", true, "func_77648_a", "bridge/LegacyWorlds.placementSound",
                        method(ACC_PUBLIC, "func_77648_a", "(" + STACK + PLAYER + "Lnet/minecraft/world/World;IIIIFFF)Z", code -> {
                            // Slots follow the descriptor: this 0, stack 1, player 2, world 3, x,
                            // y, z 4 to 6, side 7 and the three floats 8 to 10, so the first free
                            // local is 11. Storing null there first gives slot 11 a value before
                            // it is loaded, as the verifier requires.
                            code.visitInsn(ACONST_NULL);
                            code.visitVarInsn(ASTORE, 11);
                            code.visitVarInsn(ALOAD, 3);
                            for (int slot = 4; slot <= 6; slot++) code.visitVarInsn(ILOAD, slot);
                            code.visitInsn(ICONST_0);
                            code.visitVarInsn(ALOAD, 11);
                            // placeDoorBlock receives world, x, y, z, an int pushed as 0, and the
                            // block from slot 11. These match the slots ThaumcraftDoorAdapter
                            // hands to its parent.
                            code.visitMethodInsn(INVOKESTATIC, "thaumcraft/common/items/ItemArcaneDoor", "placeDoorBlock",
                                    "(Lnet/minecraft/world/World;IIIILnet/minecraft/block/Block;)V", false);
                            code.visitInsn(ICONST_1);
                            code.visitInsn(IRETURN);
                        })),
                row(new Ic2NetworkAdapter(), "ic2/core/network/NetworkManager", true, "getPlayersInRange", "bridge/LegacyWorlds.viewDistance",
                        stub(ACC_PUBLIC, "initiateExplosionEffect", "(Lnet/minecraft/world/World;DDD)V"),
                        stub(ACC_PUBLIC, "sendPacket", "([BLnet/minecraft/entity/player/EntityPlayerMP;)V"),
                        method(ACC_PUBLIC, "getPlayersInRange", "()I", code -> {
                            // The count is reached through the server and its configuration
                            // manager, and Ic2NetworkAdapter must leave the method calling
                            // LegacyWorlds.viewDistance.
                            code.visitMethodInsn(INVOKESTATIC, "net/minecraft/server/MinecraftServer", "func_71276_C", "()Lnet/minecraft/server/MinecraftServer;", false);
                            code.visitMethodInsn(INVOKEVIRTUAL, "net/minecraft/server/MinecraftServer", "func_71203_ab", "()Lnet/minecraft/server/management/ServerConfigurationManager;", false);
                            code.visitMethodInsn(INVOKEVIRTUAL, "net/minecraft/server/management/ServerConfigurationManager", "func_72372_a", "()I", false);
                            code.visitInsn(IRETURN);
                        })),
                row(new ExtraUtilitiesNetworkAdapter(), "com/rwtema/extrautils/network/NetworkHandler", true, "sendToAllAround", "bridge/LegacyPackets.sendAround",
                        stub(ACC_PUBLIC, "sendToAllAround", "(Lcom/rwtema/extrautils/network/XUPacketBase;Lcpw/mods/fml/common/network/NetworkRegistry$TargetPoint;)V")),
                row(new ExtraUtilitiesPortalAdapter(), "com/rwtema/extrautils/block/BlockPortal", false, "travel", "bridge/LegacyTravel.transferPlayer", travel()),
                row(new ThaumcraftPortalAdapter(), "thaumcraft/common/blocks/BlockEldritchPortal", true, "travel", "bridge/LegacyTravel.transferPlayer", travel()),
                row(new ExtraUtilitiesScannerAdapter(), "com/rwtema/extrautils/item/scanner/ScannerRegistry$scanEntity", true, "scan", "bridge/LegacyEntityHooks.inspect",
                        method(ACC_PUBLIC | ACC_STATIC, "scan", "(Lnet/minecraft/entity/Entity;Lnet/minecraft/nbt/NBTTagCompound;)Z", code -> {
                            // A single virtual call on the entity with the compound;
                            // ExtraUtilitiesScannerAdapter must make scan call
                            // LegacyEntityHooks.inspect.
                            code.visitVarInsn(ALOAD, 0);
                            code.visitVarInsn(ALOAD, 1);
                            code.visitMethodInsn(INVOKEVIRTUAL, "net/minecraft/entity/Entity", "func_70039_c", "(Lnet/minecraft/nbt/NBTTagCompound;)Z", false);
                            code.visitInsn(IRETURN);
                        })),
                row(new ThaumcraftBiomeAdapter(), "thaumcraft/common/lib/utils/Utils", false, "setBiomeAt", "bridge/LegacyWorlds.setBiome",
                        stub(ACC_PUBLIC | ACC_STATIC, "setBiomeAt", "(Lnet/minecraft/world/World;IILnet/minecraft/world/biome/BiomeGenBase;)V")),
                row(new ThaumcraftBoreAdapter(), "thaumcraft/common/tiles/TileArcaneBore", true, "dig", "thaumcraft/common/tiles/TileArcaneBore.mfcl$damagePickaxe",
                        stub(ACC_PUBLIC, "areItemsValid", "()Z"),
                        method(ACC_PUBLIC, "dig", "()V", code -> {
                            // ThaumcraftBoreAdapter must replace this damageItem call, with an int
                            // and two nulls, by a call to mfcl$damagePickaxe on the bore class
                            // itself; the result is popped either way.
                            code.visitInsn(ICONST_1);
                            code.visitInsn(ACONST_NULL);
                            code.visitInsn(ACONST_NULL);
                            code.visitMethodInsn(INVOKESTATIC, "thaumcraft/common/lib/utils/InventoryUtils", "damageItem",
                                    "(I" + STACK + "Lnet/minecraft/world/World;)" + STACK, false);
                            code.visitInsn(POP);
                            code.visitInsn(RETURN);
                        })),
                row(new ThaumcraftHoverHarnessAdapter(), "thaumcraft/common/items/armor/ItemHoverHarness", true, "onArmorTick", "net/minecraft/item/ItemStack.func_77989_b",
                        stub(ACC_PUBLIC, "getArmorModel", "(Lnet/minecraft/entity/EntityLivingBase;" + STACK + "I)Lnet/minecraft/client/model/ModelBiped;"),
                        stub(ACC_PUBLIC, "onArmorTick", "(Lnet/minecraft/world/World;" + PLAYER + STACK + ")V")),
                row(new ThaumcraftNoteAspectsAdapter(), "thaumcraft/api/research/ResearchItem", true, "getResearchPrimaryTag", "thaumcraft/api/research/ResearchItem.mfcl$getNoteAspects",
                        method(ACC_PUBLIC, "getResearchPrimaryTag", "()V", code -> {
                            // Four identical reads of tags; afterwards the method must call
                            // mfcl$getNoteAspects on ResearchItem.
                            for (int read = 0; read < 4; read++) {
                                code.visitVarInsn(ALOAD, 0);
                                code.visitFieldInsn(GETFIELD, "thaumcraft/api/research/ResearchItem", "tags", "Lthaumcraft/api/aspects/AspectList;");
                                code.visitInsn(POP);
                            }
                            code.visitInsn(RETURN);
                        })),
                row(new ThaumcraftTrunkInventoryAdapter(), "thaumcraft/common/entities/golems/InventoryTrunk", true, "func_70299_a", "legacy1710/compat/thaumcraft/ThaumcraftTrunkGuard.live",
                        stub(ACC_PUBLIC, "func_70301_a", "(I)" + STACK),
                        stub(ACC_PUBLIC, "func_70298_a", "(II)" + STACK),
                        stub(ACC_PUBLIC, "func_70299_a", "(I" + STACK + ")V")),
                row(new ThaumcraftWarpAdapter(), "thaumcraft/common/lib/WarpEvents", true, "checkDeathGaze", "net/minecraft/entity/player/EntityPlayer.func_96122_a",
                        method(ACC_PUBLIC | ACC_STATIC, "checkDeathGaze", "(" + PLAYER + "Ljava/lang/Object;)Z", code -> {
                            // A cast of the second argument to EntityPlayer and a func_71219_W
                            // query on the server; afterwards the method must call
                            // EntityPlayer.func_96122_a.
                            code.visitVarInsn(ALOAD, 1);
                            code.visitTypeInsn(CHECKCAST, "net/minecraft/entity/player/EntityPlayer");
                            code.visitInsn(POP);
                            code.visitMethodInsn(INVOKESTATIC, "net/minecraft/server/MinecraftServer", "func_71276_C", "()Lnet/minecraft/server/MinecraftServer;", false);
                            code.visitMethodInsn(INVOKEVIRTUAL, "net/minecraft/server/MinecraftServer", "func_71219_W", "()Z", false);
                            code.visitInsn(IRETURN);
                        })),
                row(new ThaumcraftDamageSourceAdapter(), "thaumcraft/api/damagesource/DamageSourceIndirectThaumcraftEntity", true, "func_76348_h",
                        "net/minecraft/util/EntityDamageSourceIndirect.func_76348_h",
                        method(ACC_PUBLIC, "func_76348_h", "()Lnet/minecraft/util/DamageSource;", code -> {
                            // Returning this is the whole body. The adapted method must call
                            // EntityDamageSourceIndirect.func_76348_h, which row makes the
                            // superclass for this target.
                            code.visitVarInsn(ALOAD, 0);
                            code.visitInsn(ARETURN);
                        })),
                row(new ThaumcraftPrimalArrowAdapter(), "thaumcraft/common/entities/projectile/EntityPrimalArrow", true, "func_70071_h_",
                        "legacy1710/compat/thaumcraft/ThaumcraftArrowTargets.attackable",
                        method(ACC_PUBLIC, "func_70071_h_", "()V", code -> {
                            // Before the call, the stack holds a null world receiver, this as the
                            // entity, and a null box. func_70071_h_ is an instance method, which
                            // matters because ThaumcraftPrimalArrowAdapter skips static ones.
                            code.visitInsn(ACONST_NULL);
                            code.visitVarInsn(ALOAD, 0);
                            code.visitInsn(ACONST_NULL);
                            code.visitMethodInsn(INVOKEVIRTUAL, "net/minecraft/world/World", "func_72839_b",
                                    "(Lnet/minecraft/entity/Entity;Lnet/minecraft/util/AxisAlignedBB;)Ljava/util/List;", false);
                            // After adaptation, ALOAD 0 and attackable sit between the call and
                            // this POP. The list and the arrow go in, one list comes out, and the
                            // POP discards that filtered list, so the stack still balances.
                            code.visitInsn(POP);
                            code.visitInsn(RETURN);
                        })));
    }

    @Test
    void thaumcraftDamageFlagsReachTheGameGetters() throws Exception {
        // The base DamageSource gets a private bypass field, a getter func_76363_c that reads it
        // and a setter func_76348_h that sets it. EntityDamageSourceIndirect adds only a
        // constructor.
        String base = "net/minecraft/util/DamageSource", indirect = "net/minecraft/util/EntityDamageSourceIndirect";
        String own = "thaumcraft/api/damagesource/DamageSourceIndirectThaumcraftEntity";
        byte[] source = withField(type(base, constructor("java/lang/Object"), bypass(base),
                method(ACC_PUBLIC, "func_76363_c", "()Z", code -> {
                    code.visitVarInsn(ALOAD, 0);
                    code.visitFieldInsn(GETFIELD, base, "bypass", "Z");
                    code.visitInsn(IRETURN);
                })), ACC_PRIVATE, "bypass", "Z");
        // TC4's override writes a private field of its own that the game's getter never reads.
        byte[] thaumcraft = withField(type(own, indirect, constructor(indirect), bypass(own)), ACC_PRIVATE, "bypass", "Z");
        // adapt is called directly, without targets, on the TC4 class whose override sets its own
        // bypass field.
        byte[] adapted = new ThaumcraftDamageSourceAdapter().adapt(own.replace('/', '.'), thaumcraft);
        // define needs superclasses first, hence the order base, indirect, then the adapted class.
        // Their public no-argument constructors chain up to Object.
        Object damage = define(source, type(indirect, base, constructor(base)), adapted).loadClass(own.replace('/', '.'))
                .getConstructor().newInstance();
        damage.getClass().getMethod("func_76348_h").invoke(damage);
        // func_76363_c reads only the base class's field, so true after the setter means the
        // adapted override reached that field.
        assertEquals(true, damage.getClass().getMethod("func_76363_c").invoke(damage));
    }

    /** The armor-bypass setter that sets the owner's own field and returns this. */
    private static Method bypass(String owner) {
        // The setter writes the bypass field of the given owner, so one body serves both the game
        // class and TC4's subclass, each writing its own field.
        return method(ACC_PUBLIC, "func_76348_h", "()Lnet/minecraft/util/DamageSource;", code -> {
            code.visitVarInsn(ALOAD, 0);
            code.visitInsn(ICONST_1);
            code.visitFieldInsn(PUTFIELD, owner, "bypass", "Z");
            code.visitVarInsn(ALOAD, 0);
            code.visitInsn(ARETURN);
        });
    }

    /** A transfer through the configuration manager, as both portal blocks make it. */
    private static Method travel() {
        // At the call the stack holds the manager from slot 0 as receiver, the player from slot 1,
        // dimension 1 and the teleporter from slot 2. ThaumcraftPortalAdapter replaces the call
        // with the static transferPlayer, which takes these four values in the same order; that
        // counts one transfer, so the adapter does not throw.
        return method(ACC_PUBLIC | ACC_STATIC, "travel", "(Lnet/minecraft/server/management/ServerConfigurationManager;Lnet/minecraft/entity/player/EntityPlayerMP;Lnet/minecraft/world/Teleporter;)V", code -> {
            code.visitVarInsn(ALOAD, 0);
            code.visitVarInsn(ALOAD, 1);
            code.visitInsn(ICONST_1);
            code.visitVarInsn(ALOAD, 2);
            code.visitMethodInsn(INVOKEVIRTUAL, "net/minecraft/server/management/ServerConfigurationManager", "transferPlayerToDimension",
                    "(Lnet/minecraft/entity/player/EntityPlayerMP;ILnet/minecraft/world/Teleporter;)V", false);
            code.visitInsn(RETURN);
        });
    }

    /** The class bytes are built per call, since the adapters may change them in place. */
    private static Arguments row(LegacyBytecodeAdapter adapter, String target, boolean strict, String method, String call,
                                 Method... methods) {
        // The pouch row is the only row whose first method is a constructor, and that constructor
        // calls Container's, so Container becomes its superclass. A target ending in
        // ThaumcraftEntity gets EntityDamageSourceIndirect; every other target extends Object.
        String superName = methods.length > 0 && methods[0].name().equals("<init>") ? "net/minecraft/inventory/Container"
                : target.endsWith("ThaumcraftEntity") ? "net/minecraft/util/EntityDamageSourceIndirect" : "java/lang/Object";
        Supplier<byte[]> bytes = () -> type(target, superName, methods);
        // The target is passed in dotted form, the form that targets and adapt receive.
        return Arguments.of(adapter.getClass().getSimpleName(), adapter, target.replace('/', '.'), strict, method, call, bytes);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("adapters")
    void patchesOnlyItsTarget(String label, LegacyBytecodeAdapter adapter, String target, boolean strict, String method,
                              String call, Supplier<byte[]> bytes) {
        assertTrue(adapter.targets(target));
        // Appending "Other" checks that targets matches the whole name, not just a prefix.
        assertFalse(adapter.targets(target + "Other"));
        // verify runs BasicVerifier over every method with code, so an adapter that leaves the
        // stack or locals inconsistent fails here.
        byte[] adapted = verify(adapter.adapt(target, bytes.get()));
        assertTrue(calls(adapted, method).contains(call), () -> method + " calls " + calls(adapted, method));
        if (strict) {
            // This class has the target name but no methods or fields. A strict adapter finds
            // nothing to patch and must throw, as ThaumcraftPortalAdapter does with zero transfers
            // and ThaumcraftPrimalArrowAdapter does with zero patched calls.
            byte[] unknown = type(target.replace('.', '/'));
            assertThrows(IllegalStateException.class, () -> adapter.adapt(target, unknown));
        }
    }
}
