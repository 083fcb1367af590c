// Stand-in for Forge's ItemExpireEvent, with the members the mod calls.
package net.minecraftforge.event.entity.item;

public class ItemExpireEvent {
}
