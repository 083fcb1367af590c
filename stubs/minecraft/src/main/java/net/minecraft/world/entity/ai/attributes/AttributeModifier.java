// Stand-in for Minecraft's AttributeModifier, with the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}
