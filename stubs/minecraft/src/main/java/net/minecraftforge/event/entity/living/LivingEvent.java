// Stand-in for Forge's LivingEvent, with the members the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityEvent;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
}
