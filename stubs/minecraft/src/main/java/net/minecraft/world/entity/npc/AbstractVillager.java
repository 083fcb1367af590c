// Stand-in for Minecraft's AbstractVillager, with the members the mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;

public abstract class AbstractVillager extends AgeableMob {
}
