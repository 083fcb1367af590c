// Stand-in for Forge's LivingHurtEvent, with the members the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent {
}
