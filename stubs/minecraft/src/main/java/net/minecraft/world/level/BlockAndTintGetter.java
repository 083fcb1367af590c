// Stand-in for Minecraft's BlockAndTintGetter, with the members the mod calls.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
