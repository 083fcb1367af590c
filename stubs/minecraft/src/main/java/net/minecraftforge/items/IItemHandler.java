// Stand-in for Forge's IItemHandler, with the members the mod calls.
package net.minecraftforge.items;

public interface IItemHandler {
}
