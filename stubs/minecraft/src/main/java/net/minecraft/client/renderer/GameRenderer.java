// Stand-in for Minecraft's GameRenderer: the core shaders.
package net.minecraft.client.renderer;

/**
 * Shaders hold only names; Minecraft's are loaded from resources.
 */
public class GameRenderer {
    private final net.minecraft.client.Camera camera = new net.minecraft.client.Camera();

    public net.minecraft.client.Camera m_109153_() { return camera; }

    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    public static ShaderInstance m_172811_() { return POSITION_COLOR; }

    public static ShaderInstance m_172820_() { return POSITION_TEX_COLOR; }
}
