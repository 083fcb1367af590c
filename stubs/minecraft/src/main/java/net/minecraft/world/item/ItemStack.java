// Stand-in for Minecraft's ItemStack, with the members the mod calls.
package net.minecraft.world.item;

public class ItemStack {
}
