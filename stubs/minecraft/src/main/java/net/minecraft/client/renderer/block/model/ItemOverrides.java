// Stand-in for Minecraft's ItemOverrides: which model an item stack switches to; the empty one keeps the model.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides f_111734_ = new ItemOverrides();
}
