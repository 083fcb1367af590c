// Stand-in for Minecraft's AbstractHorse, with the members the mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.animal.Animal;

public abstract class AbstractHorse extends Animal {
}
