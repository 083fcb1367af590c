// Stand-in for Minecraft's Items, with the members the mod calls.
package net.minecraft.world.item;

public class Items {
}
