// Stand-in for Minecraft's SectionPos, with the members the mod calls.
package net.minecraft.core;

public class SectionPos {
}
