// Stand-in for Minecraft's BlockGetter, with the members the mod calls.
package net.minecraft.world.level;

public interface BlockGetter {
}
