// Stand-in for Minecraft's Direction, with the members the mod calls.
package net.minecraft.core;

public enum Direction {
}
