// Stand-in for Minecraft's BlockHitResult, with the members the mod calls.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
}
