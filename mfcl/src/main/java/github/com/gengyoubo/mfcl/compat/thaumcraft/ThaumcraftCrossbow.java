/*
 * Registers a crossbow ammunition factory for Thaumcraft:PrimalArrow. It reflectively constructs a
 * legacy EntityPrimalArrow from the world, the shooter, a fixed 3.0F and the ammunition's
 * metadata.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

final class ThaumcraftCrossbow {
    private ThaumcraftCrossbow() {
    }

    static void install(LegacyServices services) {
        services.crossbowAmmo().register("Thaumcraft:PrimalArrow", (world, shooter, ammunition) -> {
            ClassLoader legacy = services.loader();
            return legacy.loadClass("thaumcraft.common.entities.projectile.EntityPrimalArrow")
                    .getConstructor(
                            legacy.loadClass("net.minecraft.world.World"),
                            legacy.loadClass("net.minecraft.entity.EntityLivingBase"),
                            float.class, int.class)
                    .newInstance(world, shooter, 3.0F, ammunition.metadata());
        });
    }
}
