// Stand-in for Minecraft's ItemUtils, with the members the mod calls.
package net.minecraft.world.item;

public class ItemUtils {
}
