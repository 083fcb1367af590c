// Stand-in for Minecraft's ArmorItem, with the members the mod calls.
package net.minecraft.world.item;

public class ArmorItem extends Item {
}
