// Stand-in for Minecraft's Cow, with the members the mod calls.
package net.minecraft.world.entity.animal;

public class Cow extends Animal {
}
