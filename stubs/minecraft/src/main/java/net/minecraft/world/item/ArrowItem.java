// Stand-in for Minecraft's ArrowItem: ammunition a bow shoots as an arrow.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Item.Properties properties) { super(properties); }
}
