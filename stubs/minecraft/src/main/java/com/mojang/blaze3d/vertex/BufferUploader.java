// Stand-in for Mojang's BufferUploader: draws a finished buffer with the current shader; the stand-in has no GL, so it only releases it.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { buffer.m_231200_(); }
}
