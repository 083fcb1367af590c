// Stand-in for Minecraft's Climate, with the members the mod calls.
package net.minecraft.world.level.biome;

public class Climate {
}
