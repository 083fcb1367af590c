// Stand-in for Minecraft's FluidTags, with the members the mod calls.
package net.minecraft.tags;

public class FluidTags {
}
