// Stand-in for Forge's ItemTossEvent, with the members the mod calls.
package net.minecraftforge.event.entity.item;

public class ItemTossEvent {
}
