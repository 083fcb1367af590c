// Stand-in for Forge's IEventBus, with the members the mod calls.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
}
