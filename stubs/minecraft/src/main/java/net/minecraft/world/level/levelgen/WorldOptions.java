// Stand-in for Minecraft's WorldOptions: the seed of a new world and whether it gets structures and a bonus chest.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {}
