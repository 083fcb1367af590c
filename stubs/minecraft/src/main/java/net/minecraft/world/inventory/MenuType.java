// Stand-in for Minecraft's MenuType, with the members the mod calls.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
