// Stand-in for Forge's ScreenEvent, with the members the mod calls.
package net.minecraftforge.client.event;

public class ScreenEvent {
}
