// Stand-in for Minecraft's DyeableLeatherItem, with the members the mod calls.
package net.minecraft.world.item;

public interface DyeableLeatherItem {
}
