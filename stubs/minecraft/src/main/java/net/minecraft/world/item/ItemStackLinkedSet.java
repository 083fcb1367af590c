// Stand-in for Minecraft's ItemStackLinkedSet: an ordered set of stacks that counts stacks equal by item and tag as one.
package net.minecraft.world.item;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ItemStackLinkedSet {
    private ItemStackLinkedSet() {}

    public static Set<ItemStack> m_261170_() {
        return new LinkedHashSet<>() {
            @Override public boolean add(ItemStack stack) {
                for (ItemStack held : this) if (ItemStack.m_150942_(held, stack)) return false;
                return super.add(stack);
            }

            @Override public boolean contains(Object o) {
                if (!(o instanceof ItemStack stack)) return false;
                for (ItemStack held : this) if (ItemStack.m_150942_(held, stack)) return true;
                return false;
            }
        };
    }
}
