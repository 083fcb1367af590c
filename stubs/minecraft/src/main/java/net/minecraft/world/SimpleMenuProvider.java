// Stand-in for Minecraft's SimpleMenuProvider, with the members the mod calls.
package net.minecraft.world;

public class SimpleMenuProvider {
}
