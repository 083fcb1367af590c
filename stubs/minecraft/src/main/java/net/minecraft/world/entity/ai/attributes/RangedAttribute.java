// Stand-in for Minecraft's RangedAttribute, with the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
}
