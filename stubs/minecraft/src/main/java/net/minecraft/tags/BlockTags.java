// Stand-in for Minecraft's BlockTags, with the members the mod calls.
package net.minecraft.tags;

public class BlockTags {
}
