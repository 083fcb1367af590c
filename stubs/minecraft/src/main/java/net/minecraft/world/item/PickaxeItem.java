// Stand-in for Minecraft's PickaxeItem, with the members the mod calls.
package net.minecraft.world.item;

public class PickaxeItem extends Item {
    public PickaxeItem(Item.Properties properties) { super(properties); }
}
