// Stand-in for Minecraft's ThreadedLevelLightEngine, with the members the mod calls.
package net.minecraft.server.level;

public class ThreadedLevelLightEngine {
}
