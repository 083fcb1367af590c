// Stand-in for Minecraft's Inventory, with the members the mod calls.
package net.minecraft.world.entity.player;

public class Inventory {
}
