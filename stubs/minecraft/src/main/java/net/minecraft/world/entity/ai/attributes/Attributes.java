// Stand-in for Minecraft's Attributes, with the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
