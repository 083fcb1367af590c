// Stand-in for Minecraft's SoundType, with the members the mod calls.
package net.minecraft.world.level.block;

public class SoundType {
}
