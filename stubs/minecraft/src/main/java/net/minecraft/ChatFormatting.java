// Stand-in for Minecraft's ChatFormatting, with the members the mod calls.
package net.minecraft;

public enum ChatFormatting {
}
