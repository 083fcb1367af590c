// Stand-in for Minecraft's AbstractContainerMenu, with the members the mod calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
