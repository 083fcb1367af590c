// Stand-in for Minecraft's ContainerEntity, with the members the mod calls.
package net.minecraft.world.entity.vehicle;

public interface ContainerEntity {
}
