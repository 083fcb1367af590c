// Stand-in for Minecraft's WorldDimensions: the dimensions a world preset makes.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceLocation;

public record WorldDimensions(ResourceLocation preset) {}
