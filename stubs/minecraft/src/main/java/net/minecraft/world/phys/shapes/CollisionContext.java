// Stand-in for Minecraft's CollisionContext, with the members the mod calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
