// Stand-in for Forge's ForgeMod: the attributes Forge adds.
package net.minecraftforge.common;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeMod {
    private ForgeMod() {}

    /** The fluid type of vanilla water. */
    public static final RegistryObject<net.minecraftforge.fluids.FluidType> WATER_TYPE = RegistryObject.of(net.minecraft.world.level.material.Fluids.f_76193_.getFluidType());
    public static final RegistryObject<Attribute> BLOCK_REACH = RegistryObject.of(new RangedAttribute("forge.block_reach", 4.5, 0, 1024));
}
