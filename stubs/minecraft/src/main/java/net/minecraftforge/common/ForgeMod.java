// Stand-in for Forge's ForgeMod: the attributes Forge adds.
package net.minecraftforge.common;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeMod {
    private ForgeMod() {}

    public static final RegistryObject<Attribute> BLOCK_REACH = RegistryObject.of(new RangedAttribute("forge.block_reach", 4.5, 0, 1024));
}
