// Stand-in for Forge's PlayerInteractEvent, with the members the mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
}
