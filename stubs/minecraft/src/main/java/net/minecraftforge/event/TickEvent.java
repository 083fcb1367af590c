// Stand-in for Forge's TickEvent, with the members the mod calls.
package net.minecraftforge.event;

public class TickEvent {
}
