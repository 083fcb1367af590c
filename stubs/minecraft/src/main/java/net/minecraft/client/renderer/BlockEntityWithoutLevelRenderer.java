// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer, with the members the mod calls.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
