// Stand-in for Forge's ArrowNockEvent, with the members the mod calls.
package net.minecraftforge.event.entity.player;

public class ArrowNockEvent {
}
