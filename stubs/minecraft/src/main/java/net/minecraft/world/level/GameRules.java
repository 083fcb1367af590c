// Stand-in for Minecraft's GameRules, with the members the mod calls.
package net.minecraft.world.level;

public class GameRules {
}
