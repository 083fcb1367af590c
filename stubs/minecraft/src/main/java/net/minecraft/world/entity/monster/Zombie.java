// Stand-in for Minecraft's Zombie, with the members the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Mob;

public class Zombie extends Mob {
}
