// Stand-in for Mojang's RenderSystem: the GL state calls; the stand-in has no GL, so it keeps the requested state only.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static boolean depthTest = true, blend, cull = true;
    private static int sourceBlend = 770, destinationBlend = 771;
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[12];
    private static Supplier<ShaderInstance> shader;

    private RenderSystem() {}

    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void blendFunc(int source, int destination) { sourceBlend = source; destinationBlend = destination; }
    public static void defaultBlendFunc() { blendFunc(770, 771); }
    public static void setShaderTexture(int unit, ResourceLocation texture) { TEXTURES[unit] = texture; }
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};

    public static void setShaderColor(float red, float green, float blue, float alpha) { SHADER_COLOR[0] = red; SHADER_COLOR[1] = green; SHADER_COLOR[2] = blue; SHADER_COLOR[3] = alpha; }

    public static float[] getShaderColor() { return SHADER_COLOR.clone(); }

    public static void setShader(Supplier<ShaderInstance> value) { shader = value; }

    private static final org.joml.Matrix4f TEXTURE_MATRIX = new org.joml.Matrix4f();

    public static void resetTextureMatrix() { TEXTURE_MATRIX.identity(); }

    private static boolean depthMask = true;

    /** Clears the buffers in the mask; the stand-in has no buffers to clear. */
    public static void clear(int mask, boolean checkError) {}

    public static void depthMask(boolean write) { depthMask = write; }
    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor sourceColor, com.mojang.blaze3d.platform.GlStateManager.DestFactor destinationColor, com.mojang.blaze3d.platform.GlStateManager.SourceFactor sourceAlpha, com.mojang.blaze3d.platform.GlStateManager.DestFactor destinationAlpha) {
        blendFunc(sourceColor.f_84893_, destinationColor.f_84643_);
    }
}
