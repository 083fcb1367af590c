// Stand-in for Minecraft's HitResult, with the members the mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {
}
