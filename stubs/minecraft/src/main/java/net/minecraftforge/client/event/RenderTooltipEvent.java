// Stand-in for Forge's RenderTooltipEvent, with the members the mod calls.
package net.minecraftforge.client.event;

public class RenderTooltipEvent {
}
