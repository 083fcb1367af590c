// Stand-in for Minecraft's TooltipFlag, with the members the mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
}
