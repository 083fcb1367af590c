// Stand-in for Minecraft's RenderType, with the members the mod calls.
package net.minecraft.client.renderer;

public class RenderType {
}
