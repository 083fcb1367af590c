// Stand-in for Minecraft's GameRenderer, with the members the mod calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
