// Stand-in for Minecraft's BlockPlaceContext, with the members the mod calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
