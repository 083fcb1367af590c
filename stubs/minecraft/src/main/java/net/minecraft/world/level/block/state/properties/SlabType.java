// Stand-in for Minecraft's SlabType, with the members the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
}
