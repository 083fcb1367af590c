// Stand-in for Minecraft's PostChain: a full-screen shader effect read from its JSON; the stand-in has no GL, so it reads and checks the definition but draws nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final JsonObject definition;
    private int width, height;
    private boolean closed;

    /** Reads the effect; a missing or malformed definition fails here. */
    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation location) throws IOException {
        this.screenTarget = screenTarget;
        Resource resource = resources.m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
        try (InputStream input = resource.m_215507_()) {
            definition = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException malformed) {
            throw new IOException("Malformed post effect " + location, malformed);
        }
        if (!definition.has("passes")) throw new IOException("Post effect " + location + " has no passes");
        this.width = screenTarget.f_83915_;
        this.height = screenTarget.f_83916_;
    }

    /** Sizes the effect's buffers to the screen. */
    public void m_110025_(int width, int height) { this.width = width; this.height = height; }

    /** Runs the passes over the screen. */
    public void m_110023_(float partialTick) {
        if (closed) throw new IllegalStateException("Post effect already closed");
    }

    public int width() { return width; }

    public int height() { return height; }

    @Override public void close() { closed = true; }
}
