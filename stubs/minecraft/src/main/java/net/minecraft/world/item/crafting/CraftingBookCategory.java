// Stand-in for Minecraft's CraftingBookCategory, with the members the mod calls.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
}
