// Stand-in for Minecraft's BlockAndTintGetter: a block view that rendering reads.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
