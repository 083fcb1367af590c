// Stand-in for Forge's ItemTooltipEvent, with the members the mod calls.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent {
}
