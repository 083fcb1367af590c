// Stand-in for Minecraft's Half, with the members the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum Half {
}
