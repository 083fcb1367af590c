// Stand-in for Minecraft's RenderBuffers: the client's shared vertex buffers.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    /** The buffers the world and its entities draw into. */
    public MultiBufferSource.BufferSource m_110104_() { return bufferSource; }
}
