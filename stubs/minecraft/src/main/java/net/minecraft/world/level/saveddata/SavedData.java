// Stand-in for Minecraft's SavedData, with the members the mod calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
