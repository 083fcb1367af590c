// Stand-in for Minecraft's GuiGraphics: the drawing calls of a screen; the stand-in has no display, so it keeps only the pose and clip state.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public PoseStack m_280168_() { return pose; }

    private final net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers;

    public GuiGraphics() { this(null, new net.minecraft.client.renderer.MultiBufferSource.BufferSource()); }

    /** Draws into the given buffers for the client. */
    public GuiGraphics(net.minecraft.client.Minecraft minecraft, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers) { this.buffers = buffers; }

    public net.minecraft.client.renderer.MultiBufferSource.BufferSource m_280091_() { return buffers; }

    public void m_285978_(net.minecraft.client.renderer.RenderType type, int x1, int y1, int x2, int y2, int colorFrom, int colorTo, int z) {}

    /** Flushes buffered drawing; nothing is buffered. */
    public void m_280262_() { buffers.m_109911_(); }

    public void m_280588_(int x1, int y1, int x2, int y2) { scissors.push(new int[] {x1, y1, x2, y2}); }

    public void m_280618_() { scissors.poll(); }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text); }

    public int m_280488_(Font font, String text, int x, int y, int color) { return m_280056_(font, text, x, y, color, true); }

    public int m_280430_(Font font, Component text, int x, int y, int color) { return x + font.m_92852_(text); }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {}

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text.text()); }

    public void m_280480_(ItemStack stack, int x, int y) {}

    public void m_280370_(Font font, ItemStack stack, int x, int y) {}

    public void m_280302_(Font font, ItemStack stack, int x, int y, String label) {}

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {}

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    /** Forge: draws a whole texture scaled to fit the box, keeping its aspect, optionally centred. */
    public void blitInscribed(ResourceLocation texture, int x, int y, int boundsWidth, int boundsHeight, int rectWidth, int rectHeight, boolean centerX, boolean centerY) {}

    private final float[] color = {1, 1, 1, 1};

    /** Tints what is drawn next. */
    public void m_280246_(float red, float green, float blue, float alpha) { color[0] = red; color[1] = green; color[2] = blue; color[3] = alpha; }

    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int textureWidth, int textureHeight) {}

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {}
}
