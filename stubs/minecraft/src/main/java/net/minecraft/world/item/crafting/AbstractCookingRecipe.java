// Stand-in for Minecraft's AbstractCookingRecipe: a furnace-like recipe that gives experience.
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

public abstract class AbstractCookingRecipe implements Recipe<Container> {
    public abstract float m_43750_();
}
