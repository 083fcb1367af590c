// Stand-in for Minecraft's DimensionType, with the members the mod calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
