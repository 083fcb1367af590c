// Stand-in for Forge's Event, with the members the mod calls.
package net.minecraftforge.eventbus.api;

public class Event {
}
