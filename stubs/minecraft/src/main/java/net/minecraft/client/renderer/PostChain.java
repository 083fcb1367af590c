// Stand-in for Minecraft's PostChain: a screen filter read from its JSON; the stand-in has no GL, so its passes draw nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final JsonObject definition;
    private int width, height;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screen, ResourceLocation location) throws IOException {
        var resource = resources.m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
        try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
            definition = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid post chain " + location, invalid);
        }
        width = screen.f_83915_; height = screen.f_83916_;
    }

    /** Resizes the chain's targets. */
    public void m_110025_(int width, int height) { this.width = width; this.height = height; }

    /** Runs the passes for the frame. */
    public void m_110023_(float partialTick) {}

    @Override public void close() {}
}
