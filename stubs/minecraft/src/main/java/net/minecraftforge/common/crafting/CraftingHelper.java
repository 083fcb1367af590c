// Stand-in for Forge's CraftingHelper, with the members the mod calls.
package net.minecraftforge.common.crafting;

public class CraftingHelper {
}
