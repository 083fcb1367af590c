// Stand-in for Forge's ArrowLooseEvent, with the members the mod calls.
package net.minecraftforge.event.entity.player;

public class ArrowLooseEvent {
}
