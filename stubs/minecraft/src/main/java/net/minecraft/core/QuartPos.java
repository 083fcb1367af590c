// Stand-in for Minecraft's QuartPos, with the members the mod calls.
package net.minecraft.core;

public class QuartPos {
}
