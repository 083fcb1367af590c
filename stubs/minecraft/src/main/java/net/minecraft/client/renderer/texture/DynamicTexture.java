// Stand-in for Minecraft's DynamicTexture, with the members the mod calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
