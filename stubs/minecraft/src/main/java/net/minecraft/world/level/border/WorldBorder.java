// Stand-in for Minecraft's WorldBorder, with the members the mod calls.
package net.minecraft.world.level.border;

public class WorldBorder {
}
