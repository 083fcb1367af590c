// Stand-in for Mojang's RenderTarget: a framebuffer of a given size; the stand-in has no GL, so its pixels are black.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int f_83915_;
    public int f_83916_;

    public RenderTarget(int width, int height) { this.f_83915_ = width; this.f_83916_ = height; }

    /** Makes this the target drawn to; the stand-in has no GL, so nothing is bound. */
    public void m_83947_(boolean setViewport) {}
}
