// Stand-in for Minecraft's EntityDimensions, with the members the mod calls.
package net.minecraft.world.entity;

public class EntityDimensions {
}
