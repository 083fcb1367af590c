// Stand-in for Minecraft's Item: an item type with its stack size and durability.
package net.minecraft.world.item;

public class Item {
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; this.maxDamage = properties.maxDamage; }

    /** Whether stacks of this item wear down, that is, have a durability. */
    public boolean m_41465_() { return maxDamage > 0; }

    public int m_41459_() { return maxStackSize; }

    public int m_41462_() { return maxDamage; }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
    }
}
