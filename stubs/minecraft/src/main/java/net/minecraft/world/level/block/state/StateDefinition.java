// Stand-in for Minecraft's StateDefinition, with the members the mod calls.
package net.minecraft.world.level.block.state;

public class StateDefinition<O,S> {
}
