// Stand-in for Minecraft's EntityBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
