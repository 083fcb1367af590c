// Stand-in for Minecraft's CookingBookCategory, with the members the mod calls.
package net.minecraft.world.item.crafting;

public enum CookingBookCategory {
}
