// Stand-in for Forge's LivingFallEvent, with the members the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent {
}
