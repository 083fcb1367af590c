// Stand-in for Minecraft's ItemStackLinkedSet, with the members the mod calls.
package net.minecraft.world.item;

public class ItemStackLinkedSet {
}
