// Stand-in for Minecraft's ItemLike: anything that stands for an item, such as a block.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item m_5456_();
}
