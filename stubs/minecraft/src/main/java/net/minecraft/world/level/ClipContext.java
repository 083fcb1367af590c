// Stand-in for Minecraft's ClipContext, with the members the mod calls.
package net.minecraft.world.level;

public class ClipContext {
}
