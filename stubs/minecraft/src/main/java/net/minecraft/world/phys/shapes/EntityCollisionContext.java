// Stand-in for Minecraft's EntityCollisionContext, with the members the mod calls.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements CollisionContext {
}
