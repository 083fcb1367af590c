// Stand-in for Minecraft's ItemTags, with the members the mod calls.
package net.minecraft.tags;

public class ItemTags {
}
