// Stand-in for Minecraft's ClickType, with the members the mod calls.
package net.minecraft.world.inventory;

public enum ClickType {
}
