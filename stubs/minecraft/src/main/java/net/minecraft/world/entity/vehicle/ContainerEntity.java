// Stand-in for Minecraft's ContainerEntity: an entity with an inventory that may hold a pending loot table.
package net.minecraft.world.entity.vehicle;

import net.minecraft.resources.ResourceLocation;

public interface ContainerEntity {
    ResourceLocation m_214142_();
}
