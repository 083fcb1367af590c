// Stand-in for Minecraft's UseOnContext, with the members the mod calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
