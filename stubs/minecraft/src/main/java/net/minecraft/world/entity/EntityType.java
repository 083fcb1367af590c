// Stand-in for Minecraft's EntityType, with the members the mod calls.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
}
