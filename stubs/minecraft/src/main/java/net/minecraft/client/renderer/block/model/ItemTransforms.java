// Stand-in for Minecraft's ItemTransforms: how a model is placed in each display context; none moves it.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    public static final ItemTransforms f_111786_ = new ItemTransforms();
}
