// Stand-in for Minecraft's TagParser, with the members the mod calls.
package net.minecraft.nbt;

public class TagParser {
}
