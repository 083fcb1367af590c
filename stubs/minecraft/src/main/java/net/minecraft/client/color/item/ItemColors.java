// Stand-in for Minecraft's ItemColors: the tint of an item layer; no item has a tint handler in the stand-in, so every layer is untinted (-1).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public class ItemColors {
    public int m_92676_(ItemStack stack, int tintIndex) { return -1; }
}
