// Stand-in for Forge's IItemHandlerModifiable, with the members the mod calls.
package net.minecraftforge.items;

public interface IItemHandlerModifiable extends IItemHandler {
}
