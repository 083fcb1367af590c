// Stand-in for Minecraft's LevelResource, with the members the mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
