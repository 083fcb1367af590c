/*
 * Reroutes selected method calls and field reads in eight Extra Utilities classes to static bridge
 * methods. A streaming ASM pass copies each class into a ClassWriter while a per-method visitor
 * checks every call and field access. Each match is swapped for a static bridge call that takes
 * the receiver and arguments already on the stack, sometimes followed by a cast back. Other
 * instructions pass through unchanged, and unlike the tree-based adapters, nothing throws when no
 * match is found.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.extrautils;

import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyBytecodeAdapter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class ExtraUtilitiesPortalAdapter implements LegacyBytecodeAdapter {
    private static final String TRAVEL = "github/com/gengyoubo/mfcl/bridge/LegacyTravel";

    @Override
    public boolean targets(String name) {
        return name.equals("com.rwtema.extrautils.block.BlockPortal")
                || name.equals("com.rwtema.extrautils.particle.ParticleHelperClient")
                || name.equals("com.rwtema.extrautils.worldgen.endoftime.TeleporterEndOfTime")
                || name.equals("com.rwtema.extrautils.item.ItemGlove")
                || name.equals("com.rwtema.extrautils.item.ItemSoul")
                || name.equals("com.rwtema.extrautils.item.ItemGoldenLasso")
                || name.equals("com.rwtema.extrautils.item.ItemPrecisionShears")
                || name.equals("com.rwtema.extrautils.item.ItemBuildersWand");
    }

    @Override
    public byte[] adapt(String name, byte[] classfileBuffer) {
        // COMPUTE_MAXS makes ASM recompute max stack and locals, which matters because some
        // replacements, such as the added ICONST_1, push more than the original code did.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(classfileBuffer).accept(new ClassVisitor(Opcodes.ASM5, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                // Inside this visitor, `name` is still the adapted class name from adapt, while
                // `method` is the name of the method being rewritten.
                return new MethodVisitor(Opcodes.ASM5, super.visitMethod(access, method, desc, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String called, String callDesc, boolean itf) {
                        // The two lasso cases match on the called name alone, with any owner or
                        // descriptor, but only inside ItemGoldenLasso. The later cases match owner
                        // and name in any targeted class.
                        if (name.equals("com.rwtema.extrautils.item.ItemGoldenLasso") && called.equals("func_98035_c")) {
                            // The receiver and its one argument stay on the stack and become the
                            // bridge's two Object parameters.
                            replace("github/com/gengyoubo/mfcl/bridge/LegacyEntityCapture", "write", "(Ljava/lang/Object;Ljava/lang/Object;)Z", null);
                        } else if (name.equals("com.rwtema.extrautils.item.ItemGoldenLasso") && called.equals("func_70106_y")) {
                            replace("github/com/gengyoubo/mfcl/bridge/LegacyEntityCapture", "remove", "(Ljava/lang/Object;)V", null);
                        } else if (owner.equals("net/minecraft/entity/EntityList") && called.equals("func_75615_a")) {
                            replace("github/com/gengyoubo/mfcl/bridge/LegacyEntityCapture", "read", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", "net/minecraft/entity/Entity");
                        } else if (owner.equals("com/rwtema/extrautils/helper/XUHelper") && called.equals("isPlayerFake")) {
                            replace(TRAVEL, "hostPlayer", "(Ljava/lang/Object;)Z", null);
                            // a player is fake exactly when it is not a host player
                            super.visitInsn(Opcodes.ICONST_1);
                            super.visitInsn(Opcodes.IXOR);
                        } else if (owner.equals("net/minecraft/server/MinecraftServer") && called.equals("func_71203_ab")) {
                            // The bridge returns Object, so the CHECKCAST restores the
                            // ServerConfigurationManager type that later calls on the result need
                            // in order to verify.
                            replace(TRAVEL, "configurationManager", "(Ljava/lang/Object;)Ljava/lang/Object;", "net/minecraft/server/management/ServerConfigurationManager");
                        } else if (owner.equals("net/minecraft/server/MinecraftServer") && called.equals("func_71218_a")) {
                            replace(TRAVEL, "serverWorld", "(Ljava/lang/Object;I)Ljava/lang/Object;", "net/minecraft/world/WorldServer");
                        } else if (owner.equals("net/minecraft/server/management/ServerConfigurationManager") && called.equals("transferPlayerToDimension")) {
                            replace(TRAVEL, "transferPlayer", "(Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;)V", null);
                        } else if (owner.equals("net/minecraft/server/management/ServerConfigurationManager") && called.equals("func_72385_f")) {
                            replace("github/com/gengyoubo/mfcl/bridge/LegacyPlayerInventory", "synchronize", "(Ljava/lang/Object;Ljava/lang/Object;)V", null);
                        } else if (owner.equals("net/minecraftforge/common/util/FakePlayerFactory") && called.equals("getMinecraft") && method.equals("func_85188_a")) {
                            // use the calling player instead of a fake player
                            super.visitInsn(Opcodes.POP);
                            super.visitVarInsn(Opcodes.ALOAD, 1);
                            super.visitTypeInsn(Opcodes.CHECKCAST, "net/minecraft/entity/player/EntityPlayer");
                        } else {
                            super.visitMethodInsn(opcode, owner, called, callDesc, itf);
                        }
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String fieldDesc) {
                        // The EntityPlayerMP reference that the GETFIELD would consume becomes the
                        // bridge argument, and the cast restores the MinecraftServer type.
                        if (opcode == Opcodes.GETFIELD && owner.equals("net/minecraft/entity/player/EntityPlayerMP") && field.equals("field_71133_b")) {
                            replace(TRAVEL, "legacyServer", "(Ljava/lang/Object;)Ljava/lang/Object;", "net/minecraft/server/MinecraftServer");
                        } else if (opcode == Opcodes.GETSTATIC && owner.equals("com/rwtema/extrautils/particle/ParticleHelperClient") && field.equals("effectRenderer")) {
                            // The static read becomes Minecraft.func_71410_x() followed by a
                            // GETFIELD with the original descriptor, so one value of the same type
                            // is left on the stack, as before.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "net/minecraft/client/Minecraft", "func_71410_x", "()Lnet/minecraft/client/Minecraft;", false);
                            super.visitFieldInsn(Opcodes.GETFIELD, "net/minecraft/client/Minecraft", "field_71452_i", fieldDesc);
                        } else {
                            super.visitFieldInsn(opcode, owner, field, fieldDesc);
                        }
                    }

                    // Emits through super, bypassing the overridden visitMethodInsn, so an
                    // inserted bridge call is never matched again. A null cast is for bridges that
                    // return a primitive or void.
                    private void replace(String owner, String bridge, String bridgeDesc, String cast) {
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, owner, bridge, bridgeDesc, false);
                        if (cast != null) super.visitTypeInsn(Opcodes.CHECKCAST, cast);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
