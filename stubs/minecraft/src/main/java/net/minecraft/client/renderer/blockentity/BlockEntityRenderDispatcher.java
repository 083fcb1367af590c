// Stand-in for Minecraft's BlockEntityRenderDispatcher: finds and runs the renderers of block entities.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
