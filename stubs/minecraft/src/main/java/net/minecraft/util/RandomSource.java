// Stand-in for Minecraft's RandomSource, with the members the mod calls.
package net.minecraft.util;

public interface RandomSource {
}
