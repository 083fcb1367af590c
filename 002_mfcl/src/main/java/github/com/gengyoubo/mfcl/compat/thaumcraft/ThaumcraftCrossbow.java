/*
 * Registers crossbow ammunition for "Thaumcraft:PrimalArrow" that builds the legacy primal arrow
 * entity by reflection on every shot. The constructor receives the level, the shooter, a fixed
 * 3.0F and the stack's metadata, with the needed classes loaded through services.loader() on each
 * call.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

final class ThaumcraftCrossbow {
    private ThaumcraftCrossbow() {
    }

    static void install(LegacyServices services) {
        services.crossbowAmmo().register("Thaumcraft:PrimalArrow", (level, shooter, stack) -> {
            ClassLoader loader = services.loader();
            return loader.loadClass("thaumcraft.common.entities.projectile.EntityPrimalArrow")
                .getConstructor(loader.loadClass("net.minecraft.world.World"),
                    loader.loadClass("net.minecraft.entity.EntityLivingBase"),
                    float.class, int.class)
                .newInstance(level, shooter, 3.0F, stack.metadata());
        });
    }
}
