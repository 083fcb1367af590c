// Stand-in for Minecraft's AbstractArrow, with the members the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public abstract class AbstractArrow extends Entity {
}
