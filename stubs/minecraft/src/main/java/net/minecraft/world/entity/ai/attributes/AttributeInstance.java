// Stand-in for Minecraft's AttributeInstance, with the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
