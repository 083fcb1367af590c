/*
 * Draws a list of recorded GUI commands on a GuiGraphics, in list order: depth-test toggles,
 * rectangles, text, texture blits, item stacks and vertex meshes. A depth-test flag carried
 * through the loop decides how each later command is drawn, and the pass always ends with depth
 * testing re-enabled. Textures named by string keys are read from the legacy class loader first,
 * then from the modern resource manager, registered as dynamic textures and cached for the
 * renderer's lifetime. Items whose mapped stack reports m_41619_ fall back to the original 2D
 * icon, found by reflection.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyGuiGraphics;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTexturePaths;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Replays original immediate-mode GUI commands through GuiGraphics.
 */
final class LegacyGuiRenderer {
    /**
     * Supplies the legacy class loader and the item snapshot service used for item lookups and
     * textures.
     */
    private final LegacyServices services;

    /**
     * Registered texture id plus the source image's pixel size, kept so icon draws can pick a
     * square region of the full image.
     */
    private record Texture(ResourceLocation id, int width, int height) {
    }

    /**
     * Loaded textures by the key passed to texture(); entries are never removed, so each key is
     * read and registered at most once.
     */
    private final Map<String, Texture> textures = new HashMap<>();
    /**
     * Keys of the form stack key @ metadata already warned about, so each missing icon is logged
     * once.
     */
    private final Set<String> missingIcons = new HashSet<>();

    LegacyGuiRenderer(LegacyServices services) {
        this.services = services;
    }

    /**
     * depthTest starts true and only a DepthTest command changes it, so it applies to every
     * command after that one. m_280262_ runs before the loop, when the flag changes, after each
     * command while the flag is off, and in the finally block, which also re-enables depth testing
     * if a command throws.
     */
    void draw(GuiGraphics graphics, List<LegacyGuiGraphics.Command> commands) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        boolean depthTest = true;
        graphics.m_280262_();
        try {
            for (LegacyGuiGraphics.Command command : commands) {
                if (command instanceof LegacyGuiGraphics.DepthTest state) {
                    graphics.m_280262_();
                    depthTest = state.enabled();
                } else if (command instanceof LegacyGuiGraphics.Rect r) {
                    // Corners are normalised so x1 <= x2 and y1 <= y2; for example (10,5)-(2,8)
                    // becomes (2,5)-(10,8). The render type follows the depth flag.
                    int x1 = Math.min(r.x1(), r.x2());
                    int x2 = Math.max(r.x1(), r.x2());
                    int y1 = Math.min(r.y1(), r.y2());
                    int y2 = Math.max(r.y1(), r.y2());
                    graphics.m_285978_(depthTest ? RenderType.m_285907_() : RenderType.m_286086_(), x1, y1, x2, y2, r.top(), r.bottom(), 0);
                } else if (command instanceof LegacyGuiGraphics.Text t) {
                    // Text is drawn at the local origin after translation and scale.
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_((float) t.x(), (float) t.y(), 0f);
                    graphics.m_280168_().m_85841_((float) t.sx(), (float) t.sy(), 1f);
                    try {
                        // With depth testing on, the GuiGraphics text call is used; otherwise the
                        // font draws directly with the current pose matrix, the buffer source from
                        // m_280091_ and SEE_THROUGH display mode.
                        if (depthTest) {
                            graphics.m_280056_(mc.f_91062_, t.text(), 0, 0, t.color(), t.shadow());
                        } else {
                            mc.f_91062_.m_272078_(t.text(), 0f, 0f, t.color(), t.shadow(),
                                graphics.m_280168_().m_85850_().m_252922_(), graphics.m_280091_(),
                                Font.DisplayMode.SEE_THROUGH, 0, 15728880, mc.f_91062_.m_92718_());
                        }
                    } finally {
                        // Popping in finally keeps the pose stack balanced if drawing throws.
                        graphics.m_280168_().m_85849_();
                    }
                } else if (command instanceof LegacyGuiGraphics.Texture t) {
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_((float) t.x(), (float) t.y(), 0f);
                    graphics.m_280168_().m_85841_((float) t.sx(), (float) t.sy(), 1f);
                    try {
                        // Depth state is set directly on RenderSystem for this blit and re-enabled
                        // in finally, so later commands never inherit a disabled depth test from
                        // here.
                        graphics.m_280262_();
                        if (depthTest) {
                            RenderSystem.enableDepthTest();
                        } else {
                            RenderSystem.disableDepthTest();
                        }
                        graphics.m_280163_(texture(t.resource()).id(), 0, 0, t.u(), t.v(), t.width(), t.height(), 256, 256);
                    } finally {
                        graphics.m_280168_().m_85849_();
                        RenderSystem.enableDepthTest();
                    }
                } else if (command instanceof LegacyGuiGraphics.Item i) {
                    // Mapping runs before the pose is pushed, so if it throws, nothing is left
                    // pushed.
                    ItemStack stack = ModernItemMapping.renderStack(services.items().snapshot(i.stack()));
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_((float) i.x(), (float) i.y(), 0f);
                    graphics.m_280168_().m_85841_((float) i.sx(), (float) i.sy(), 1f);
                    try {
                        // An overlay command with such a stack draws nothing; a plain one falls
                        // back to legacyIcon, rebuilt at 0,0 with scale 1 because the pose already
                        // holds the command's translation and scale.
                        if (stack.m_41619_()) {
                            if (!i.overlay()) {
                                legacyIcon(graphics, new LegacyGuiGraphics.Item(i.stack(), 0, 0, false, i.label(), 1, 1));
                            }
                        } else if (i.overlay()) {
                            graphics.m_280302_(mc.f_91062_, stack, 0, 0, i.label());
                        } else {
                            graphics.m_280480_(stack, 0, 0);
                        }
                    } finally {
                        graphics.m_280168_().m_85849_();
                    }
                } else if (command instanceof LegacyGuiGraphics.Mesh mesh) {
                    // Meshes use the pose matrix as it stands; no extra translation is pushed.
                    mesh(graphics, mesh.primitives());
                }
                if (!depthTest) {
                    graphics.m_280262_();
                }
            }
        } finally {
            graphics.m_280262_();
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Each primitive is built into its own QUADS buffer and uploaded alone, so blend function,
     * shader and texture can differ per primitive. Depth testing and culling stay off and blending
     * on for the whole mesh, and finally restores the default blend function, depth testing and
     * culling. The matrix is read once, so every primitive shares one transform.
     */
    private void mesh(GuiGraphics graphics, List<LegacyVertexStream.Primitive> primitives) throws Exception {
        graphics.m_280262_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            for (LegacyVertexStream.Primitive primitive : primitives) {
                List<LegacyVertexStream.Vertex> vertices = primitive.vertices();
                // Skipped before the buffer is begun, so no upload happens for an empty primitive.
                if (vertices.isEmpty()) {
                    continue;
                }
                // Only modes above 3 can be textured; line modes use the untextured format and
                // shader even when they name a texture.
                boolean textured = primitive.mode() > 3 && !primitive.texture().isEmpty();
                RenderSystem.blendFunc(primitive.state().sourceBlend(), primitive.state().destinationBlend());
                if (textured) {
                    RenderSystem.setShader(GameRenderer::m_172820_);
                    RenderSystem.setShaderTexture(0, texture(primitive.texture()).id());
                } else {
                    RenderSystem.setShader(GameRenderer::m_172811_);
                }
                buffer.m_166779_(VertexFormat.Mode.QUADS, textured
                    ? DefaultVertexFormat.f_85819_ : DefaultVertexFormat.f_85815_);
                if (primitive.mode() <= 3) {
                    // Line modes are drawn as quads 3 units wide along each edge.
                    int edges = primitive.mode() == 1 ? vertices.size() / 2
                        : primitive.mode() == 2 ? vertices.size() : vertices.size() - 1;
                    // Mode 1 pairs vertices into separate segments (5 vertices give 2 edges, the
                    // fifth unused); mode 2 closes the loop through the modulo (4 vertices give
                    // 0-1, 1-2, 2-3, 3-0); other modes up to 3 form an open strip of size minus 1
                    // edges.
                    for (int edge = 0; edge < edges; edge++) {
                        LegacyVertexStream.Vertex a = vertices.get(primitive.mode() == 1 ? edge * 2 : edge);
                        LegacyVertexStream.Vertex b = vertices.get(primitive.mode() == 1 ? edge * 2 + 1 : (edge + 1) % vertices.size());
                        double dx = b.x() - a.x();
                        double dy = b.y() - a.y();
                        double length = Math.hypot(dx, dy);
                        // A zero-length edge would divide by zero below, so it is skipped.
                        if (length == 0) {
                            continue;
                        }
                        // (ox, oy) is the unit perpendicular times 1.5, half the width on each
                        // side. For a=(0,0), b=(10,0): length 10, ox=0, oy=1.5, giving corners
                        // (0,1.5), (10,1.5), (10,-1.5), (0,-1.5).
                        double ox = -dy / length * 1.5;
                        double oy = dx / length * 1.5;
                        // Corners run a-outer, b-outer, b-inner, a-inner, each keeping its source
                        // vertex colour.
                        vertex(buffer, matrix, a, a.x() + ox, a.y() + oy, false);
                        vertex(buffer, matrix, b, b.x() + ox, b.y() + oy, false);
                        vertex(buffer, matrix, b, b.x() - ox, b.y() - oy, false);
                        vertex(buffer, matrix, a, a.x() - ox, a.y() - oy, false);
                    }
                } else {
                    // Polygons are split into quads for the QUADS buffer.
                    for (int[] quad : LegacyWorldRenderer.quads(primitive.mode(), vertices.size())) {
                        // Each index group from LegacyWorldRenderer.quads is read back from the
                        // vertex list in order.
                        for (int index : quad) {
                            LegacyVertexStream.Vertex v = vertices.get(index);
                            vertex(buffer, matrix, v, v.x(), v.y(), textured);
                        }
                    }
                }
                // Uploading per primitive lets the next one begin the same buffer with a different
                // format.
                BufferUploader.m_231202_(buffer.m_231175_());
            }
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
        }
    }

    /**
     * Position goes through the pose matrix with z 0. ARGB is unpacked into separate channels,
     * with >>> keeping alpha in 0-255: 0x80FF0000 gives r 255, g 0, b 0, a 128.
     */
    private void vertex(BufferBuilder buffer, Matrix4f matrix, LegacyVertexStream.Vertex v, double x, double y, boolean textured) {
        buffer.m_252986_(matrix, (float) x, (float) y, 0f);
        if (textured) {
            buffer.m_7421_(v.u(), v.v());
        }
        buffer.m_6122_(v.argb() >> 16 & 0xFF, v.argb() >> 8 & 0xFF, v.argb() & 0xFF, v.argb() >>> 24).m_5752_();
    }

    /**
     * func_77954_c is invoked on the original stack by reflection; a non-null result is passed to
     * func_94215_i, loaded from IIcon through the legacy loader, to get a name. That name is tried
     * under blocks, then items, and the first PNG the legacy loader finds is drawn at 16 by 16.
     * Otherwise a warning is logged once per key and metadata.
     */
    private void legacyIcon(GuiGraphics graphics, LegacyGuiGraphics.Item item) throws Exception {
        Object icon = item.stack().getClass().getMethod("func_77954_c").invoke(item.stack());
        if (icon != null) {
            String name = (String) services.loader()
                .loadClass("net.minecraft.util.IIcon").getMethod("func_94215_i").invoke(icon);
            // A null id skips every directory and goes straight to the warning.
            ResourceLocation id = ResourceLocation.m_135820_(name);
            if (id != null) {
                for (String directory : List.of("blocks", "items")) {
                    String key = id.m_135827_() + ":textures/" + directory + "/" + id.m_135815_() + ".png";
                    if (services.loader().getResource("assets/" + id.m_135827_()
                        + "/textures/" + directory + "/" + id.m_135815_() + ".png") == null) {
                        continue;
                    }
                    Texture texture = texture(key);
                    // The source is the top-left square of the image: a 16 by 64 image draws only
                    // its top 16 by 16 square.
                    int size = Math.min(texture.width(), texture.height());
                    graphics.m_280411_(texture.id(), item.x(), item.y(), 16, 16,
                        0f, 0f, size, size, texture.width(), texture.height());
                    return;
                }
            }
        }
        LegacyClientData.Stack snapshot = services.items().snapshot(item.stack());
        String key = snapshot.key() + "@" + snapshot.metadata();
        // Set.add returns false for a key already present, so repeats stay silent.
        if (missingIcons.add(key)) {
            LogUtils.getLogger().warn("MFCL: no modern model or original 2D icon for {}", key);
        }
    }

    /**
     * A key with no source throws IllegalArgumentException and is not cached, so every later call
     * retries it. Loaded images are wrapped in a DynamicTexture registered through m_118490_ with
     * prefix mfcl/legacy_gui.
     */
    private Texture texture(String key) throws Exception {
        Texture cached = textures.get(key);
        if (cached != null) {
            return cached;
        }
        // try-with-resources closes the stream after decoding and allows a null resource.
        try (InputStream input = openTexture(key)) {
            if (input == null) {
                throw new IllegalArgumentException("Missing original GUI texture: " + key);
            }
            NativeImage image = NativeImage.m_85058_(input);
            ResourceLocation location = Minecraft.m_91087_().m_91097_().m_118490_("mfcl/legacy_gui", new DynamicTexture(image));
            Texture texture = new Texture(location, image.m_84982_(), image.m_85084_());
            textures.put(key, texture);
            return texture;
        }
    }

    private InputStream openTexture(String key) throws IOException {
        // The modern resource manager is asked only when the legacy loader has nothing at the
        // legacyResource path.
        InputStream legacy = services.loader().getResourceAsStream(LegacyTexturePaths.legacyResource(key));
        if (legacy != null) {
            return legacy;
        }
        // Lower-cased with Locale.ROOT before parsing; a null id or absent resource yields null,
        // which texture() reports as missing.
        ResourceLocation id = ResourceLocation.m_135820_(LegacyTexturePaths.modernResource(key).toLowerCase(Locale.ROOT));
        if (id == null) {
            return null;
        }
        Optional<Resource> modern = Minecraft.m_91087_().m_91098_().m_213713_(id);
        return modern.isPresent() ? modern.get().m_215507_() : null;
    }

}
