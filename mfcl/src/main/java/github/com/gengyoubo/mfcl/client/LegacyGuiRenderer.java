/*
 * Turns a list of recorded legacy GUI commands into modern drawing calls on a GuiGraphics. draw
 * walks the commands in order and keeps three pieces of running state: whether depth testing is
 * on, whether text has been drawn since the last m_280262_ call, and whether the research clip
 * rectangle is active. Rects, text, textures and items are placed by pushing the pose stack,
 * translating and scaling, then drawing at the origin. Meshes go to mesh, which groups vertex
 * primitives into quad batches on the shared Tesselator buffer. Textures are read once per key
 * into a cache, and icon fallbacks warn at most once per item key.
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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** Replays the original GuiScreen draw list through Minecraft's GUI graphics. */
final class LegacyGuiRenderer {
    /**
     * Supplies the legacy class loader and the item snapshots used for item drawing, icon lookup
     * and texture loading.
     */
    private final LegacyServices services;
    /**
     * Registered texture location plus the pixel size of the loaded image; legacyIcon needs the
     * size to pick a square frame.
     */
    private record Texture(ResourceLocation id, int width, int height) {}
    /**
     * Keyed by texture key string; entries are never removed, so each key is read and registered
     * at most once per renderer.
     */
    private final Map<String, Texture> textures = new HashMap<>();
    /**
     * Item keys in key@metadata form that have already been warned about, so the log gets one
     * warning per key.
     */
    private final Set<String> missingIcons = new HashSet<>();

    LegacyGuiRenderer(LegacyServices services) { this.services = services; }

    /**
     * Same as the three-argument form with researchBrowser false, so mesh lines are never clipped.
     */
    void draw(GuiGraphics graphics, List<LegacyGuiGraphics.Command> commands) throws Exception {
        draw(graphics, commands, false);
    }

    /**
     * Commands are replayed strictly in list order; a ResearchClip or DepthTest setting lasts
     * until a later command of the same kind changes it, and the finally block undoes it even if a
     * draw throws. researchBrowser only affects Mesh commands, where it turns on clipping of line
     * primitives.
     */
    void draw(GuiGraphics graphics, List<LegacyGuiGraphics.Command> commands, boolean researchBrowser) throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        // Depth testing starts on; the flag picks the RenderType for rects, the Font display mode
        // for text and the RenderSystem depth state for textures.
        boolean depthTest = true;
        // Set after text is drawn so the next non-text command calls m_280262_ first; a run of
        // consecutive Text commands shares a single call.
        boolean pendingText = false;
        boolean clipping = false;
        // m_280262_ runs once before the loop, as it does before every state change below.
        graphics.m_280262_();
        try {
            for(LegacyGuiGraphics.Command command : commands) {
                if(pendingText && !(command instanceof LegacyGuiGraphics.Text)) {
                    graphics.m_280262_();
                    pendingText = false;
                }
                // The clip box is fixed relative to a 256 by 230 panel centred on the current
                // screen: for a 400 by 300 screen left is 72 and top is 35, giving the box 88,51
                // to 312,249. Enabling when already on, or disabling when already off, does
                // nothing, so m_280588_ and m_280618_ calls stay paired.
                if(command instanceof LegacyGuiGraphics.ResearchClip clip) {
                    graphics.m_280262_();
                    pendingText = false;
                    if(clip.enabled() && !clipping) {
                        Screen screen = mc.f_91080_;
                        int left = (screen.f_96543_ - 256) / 2;
                        int top = (screen.f_96544_ - 230) / 2;
                        graphics.m_280588_(left + 16, top + 16, left + 240, top + 214);
                        clipping = true;
                    } else if(!clip.enabled() && clipping) {
                        graphics.m_280618_();
                        clipping = false;
                    }
                } else if(command instanceof LegacyGuiGraphics.DepthTest state) {
                    graphics.m_280262_();
                    depthTest = state.enabled();
                } else if(command instanceof LegacyGuiGraphics.Rect rect) {
                    // Corners are normalised so a rect given right-to-left or bottom-to-top still
                    // fills, e.g. x1 10 and x2 4 become 4 to 10. rect.top() and rect.bottom() go
                    // in as the two colour arguments.
                    int x1 = Math.min(rect.x1(), rect.x2());
                    int x2 = Math.max(rect.x1(), rect.x2());
                    int y1 = Math.min(rect.y1(), rect.y2());
                    int y2 = Math.max(rect.y1(), rect.y2());
                    graphics.m_285978_(depthTest
                            ? RenderType.m_285907_()
                            : RenderType.m_286086_(),
                            x1, y1, x2, y2, rect.top(), rect.bottom(), 0);
                } else if(command instanceof LegacyGuiGraphics.Text text) {
                    // The pose is translated to text.x/y and scaled by sx/sy before drawing at
                    // 0,0, so scaling never moves the anchor point; the finally pops the pose even
                    // if drawing throws.
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_(text.x(), text.y(), 0);
                    graphics.m_280168_().m_85841_((float) text.sx(), (float) text.sy(), 1);
                    try {
                        // With depth testing off the text uses Font.DisplayMode.SEE_THROUGH
                        // instead of NORMAL.
                        mc.f_91062_.m_272078_(text.text(), 0, 0, text.color(), text.shadow(),
                                graphics.m_280168_().m_85850_().m_252922_(), graphics.m_280091_(),
                                depthTest ? Font.DisplayMode.NORMAL
                                        : Font.DisplayMode.SEE_THROUGH,
                                0, 15728880, mc.f_91062_.m_92718_());
                        pendingText = true;
                    } finally { graphics.m_280168_().m_85849_(); }
                } else if(command instanceof LegacyGuiGraphics.Texture tex) {
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_(tex.x(), tex.y(), 0);
                    graphics.m_280168_().m_85841_((float) tex.sx(), (float) tex.sy(), 1);
                    try {
                        // m_280262_ is called before the RenderSystem depth and blend settings
                        // change, in the same order used for the other state changes in this
                        // method.
                        graphics.m_280262_();
                        if(depthTest) RenderSystem.enableDepthTest();
                        else RenderSystem.disableDepthTest();
                        var state = tex.state();
                        // A null state leaves blending as it is; the finally block likewise resets
                        // blending only when a state was given.
                        if(state != null) {
                            if(state.blend()) {
                                RenderSystem.enableBlend();
                                RenderSystem.blendFunc(state.sourceBlend(), state.destinationBlend());
                            } else {
                                RenderSystem.disableBlend();
                            }
                        }
                        // The last two arguments fix the texture size at 256 by 256 whatever the
                        // image's real size, so tex.u and tex.v are read against that grid. A
                        // missing texture throws out of draw.
                        graphics.m_280163_(texture(tex.resource()).id(), 0, 0, tex.u(), tex.v(),
                                tex.width(), tex.height(), 256, 256);
                    } finally {
                        graphics.m_280168_().m_85849_();
                        // Depth testing is always switched back on here, because the Rect and Text
                        // branches never set RenderSystem depth themselves.
                        RenderSystem.enableDepthTest();
                        if(tex.state() != null) {
                            RenderSystem.disableBlend();
                            RenderSystem.defaultBlendFunc();
                        }
                    }
                } else if(command instanceof LegacyGuiGraphics.Item item) {
                    // The legacy stack is snapshotted and mapped to a modern stack; when m_41619_
                    // is true for the mapped stack there is no modern item to draw.
                    ItemStack stack = ModernItemMapping.renderStack(services.items().snapshot(item.stack()));
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_(item.x(), item.y(), 0);
                    graphics.m_280168_().m_85841_((float) item.sx(), (float) item.sy(), 1);
                    try {
                        if(stack.m_41619_()) {
                            // The fallback draws the original 2D icon at the already translated
                            // origin with scale 1; overlay commands draw nothing for such stacks.
                            if(!item.overlay()) legacyIcon(graphics, new LegacyGuiGraphics.Item(
                                    item.stack(), 0, 0, false, item.label(), 1, 1));
                        } else if(item.overlay()) {
                            // Overlay commands draw with the item's label through the font; others
                            // use the plain item call.
                            graphics.m_280302_(mc.f_91062_, stack, 0, 0, item.label());
                        } else graphics.m_280480_(stack, 0, 0);
                    } finally { graphics.m_280168_().m_85849_(); }
                } else if(command instanceof LegacyGuiGraphics.Mesh mesh) {
                    mesh(graphics, mesh.primitives(), researchBrowser);
                }
                // With depth testing off every command is followed by its own m_280262_ call, and
                // pendingText is cleared so no extra call follows.
                if(!depthTest) { graphics.m_280262_(); pendingText = false; }
            }
        } finally {
            // Runs even when a command throws: one last m_280262_, release of a clip still active,
            // and depth testing back on.
            graphics.m_280262_();
            if(clipping) graphics.m_280618_();
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Consecutive primitives that LegacyGuiGeometry.compatible accepts share one buffer and one
     * upload; a new batch starts, with its own blend function, shader and format, when that check
     * fails or when clipping has to switch. Line modes 1 to 3 become widened quads here, higher
     * modes are split into quads by LegacyGuiGeometry.quads. Depth testing and culling are off and
     * blending on for the whole call, and all three are restored in the finally block.
     */
    private void mesh(GuiGraphics graphics, List<LegacyVertexStream.Primitive> primitives,
                      boolean clipSphereLines) throws Exception {
        graphics.m_280262_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // The matrix is read once, so every vertex uses the transform in effect when the mesh
        // command starts.
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        boolean clipping = false;
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            LegacyVertexStream.Primitive previous = null;
            for(LegacyVertexStream.Primitive primitive : primitives) {
                List<LegacyVertexStream.Vertex> vertices = primitive.vertices();
                // Empty primitives are skipped without ending the batch or touching the clip.
                if(vertices.isEmpty()) continue;
                // Only line primitives are clipped, and only for the research browser; the box
                // matches the one used in draw.
                boolean requestedClip = clipSphereLines && primitive.mode() >= 1
                        && primitive.mode() <= 3;
                if(requestedClip != clipping) {
                    // The open batch is uploaded before the clip changes so its vertices are drawn
                    // under the clip they were added with; clearing previous forces a fresh begin
                    // below.
                    if(previous != null) { BufferUploader.m_231202_(buffer.m_231175_()); previous = null; }
                    if(requestedClip) {
                        Screen screen = Minecraft.m_91087_().f_91080_;
                        int left = (screen.f_96543_ - 256) / 2;
                        int top = (screen.f_96544_ - 230) / 2;
                        graphics.m_280588_(left + 16, top + 16, left + 240, top + 214);
                    } else graphics.m_280618_();
                    clipping = requestedClip;
                }
                // Only modes above 3 with a non-empty texture key get the textured shader and
                // format; lines are always untextured.
                boolean textured = primitive.mode() > 3 && !primitive.texture().isEmpty();
                if(previous == null || !LegacyGuiGeometry.compatible(previous, primitive)) {
                    if(previous != null) BufferUploader.m_231202_(buffer.m_231175_());
                    RenderSystem.blendFunc(primitive.state().sourceBlend(),
                            primitive.state().destinationBlend());
                    if(textured) {
                        RenderSystem.setShader(GameRenderer::m_172820_);
                        RenderSystem.setShaderTexture(0, texture(primitive.texture()).id());
                    } else RenderSystem.setShader(GameRenderer::m_172811_);
                    // Every batch begins as QUADS because both lines and faces are emitted as
                    // four-vertex groups.
                    buffer.m_166779_(VertexFormat.Mode.QUADS,
                            textured ? DefaultVertexFormat.f_85819_
                                    : DefaultVertexFormat.f_85815_);
                }
                previous = primitive;
                // Edge counts per mode: mode 1 pairs vertices, so 6 vertices give 3 edges (0-1,
                // 2-3, 4-5); mode 2 closes the loop, so 4 vertices give 4 edges, the last being
                // 3-0 through the modulo; mode 3 is an open strip, so 4 vertices give 3 edges. An
                // odd count in mode 1 drops the last vertex.
                if(primitive.mode() <= 3) {
                    // Lines are drawn as quads widened by the line width in GUI pixels.
                    int edges = primitive.mode() == 1 ? vertices.size() / 2
                            : primitive.mode() == 2 ? vertices.size() : vertices.size() - 1;
                    for(int edge = 0; edge < edges; ++edge) {
                        LegacyVertexStream.Vertex a = vertices.get(primitive.mode() == 1
                                ? edge * 2 : edge);
                        LegacyVertexStream.Vertex b = vertices.get(primitive.mode() == 1
                                ? edge * 2 + 1 : (edge + 1) % vertices.size());
                        double dx = b.x() - a.x();
                        double dy = b.y() - a.y();
                        double length = Math.hypot(dx, dy);
                        // A zero-length edge has no direction to widen along, so it adds no quad.
                        if(length == 0) continue;
                        // The width is divided by twice the value from m_85449_: lineWidth 3 with
                        // a value of 2 gives half = 0.75.
                        double half = primitive.state().lineWidth()
                                / (2 * Minecraft.m_91087_().m_91268_().m_85449_());
                        // (ox, oy) is the edge's unit normal times half: dx 4 and dy 0 give ox 0
                        // and oy 0.75, so the quad spans 0.75 on each side. Each corner keeps the
                        // colour of its own endpoint.
                        double ox = -dy / length * half;
                        double oy = dx / length * half;
                        vertex(buffer, matrix, a, a.x() + ox, a.y() + oy, false);
                        vertex(buffer, matrix, b, b.x() + ox, b.y() + oy, false);
                        vertex(buffer, matrix, b, b.x() - ox, b.y() - oy, false);
                        vertex(buffer, matrix, a, a.x() - ox, a.y() - oy, false);
                    }
                } else {
                    LegacyGuiGeometry.quads(primitive.mode(), vertices.size(),
                            (a, b, c, d) -> {
                                vertex(buffer, matrix, vertices.get(a), textured);
                                vertex(buffer, matrix, vertices.get(b), textured);
                                vertex(buffer, matrix, vertices.get(c), textured);
                                vertex(buffer, matrix, vertices.get(d), textured);
                            });
                }
            }
            // previous stays null only when every primitive was empty, in which case no batch was
            // begun.
            if(previous != null) BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            // When m_85732_ still reports true, for instance after an exception mid-batch, the
            // pending result is ended and m_231200_ called on it instead of being uploaded.
            if(buffer.m_85732_()) buffer.m_231175_().m_231200_();
            if(clipping) graphics.m_280618_();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
        }
    }

    /**
     * Places the vertex at its own coordinates; used for face quads.
     */
    private void vertex(BufferBuilder buffer, Matrix4f matrix,
                        LegacyVertexStream.Vertex v, boolean textured) {
        vertex(buffer, matrix, v, v.x(), v.y(), textured);
    }

    /**
     * Colour is unpacked from ARGB: 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128, and
     * >>> keeps alpha in 0 to 255 when the top bit is set. UVs are written only for textured
     * batches so each vertex matches the batch format.
     */
    private void vertex(BufferBuilder buffer, Matrix4f matrix, LegacyVertexStream.Vertex v,
                        double x, double y, boolean textured) {
        buffer.m_252986_(matrix, (float) x, (float) y, 0);
        if(textured) buffer.m_7421_(v.u(), v.v());
        buffer.m_6122_(v.argb() >> 16 & 255,
                v.argb() >> 8 & 255, v.argb() & 255, v.argb() >>> 24).m_5752_();
    }

    /**
     * The icon is found reflectively: func_77954_c on the original stack, then func_94215_i on its
     * result gives a name parsed as a ResourceLocation. The blocks directory is tried before
     * items, and the first PNG the legacy loader can find is drawn at item.x/y as a 16 by 16
     * square.
     */
    private void legacyIcon(GuiGraphics graphics, LegacyGuiGraphics.Item item) throws Exception {
        // Falls back to the original block/item texture, then warns once for missing content.
        Object icon = item.stack().getClass().getMethod("func_77954_c").invoke(item.stack());
        if(icon != null) {
            String name = (String) services.loader().loadClass("net.minecraft.util.IIcon")
                    .getMethod("func_94215_i").invoke(icon);
            ResourceLocation id = ResourceLocation.m_135820_(name);
            if(id != null) {
                for(String directory : List.of("blocks", "items")) {
                    String key = id.m_135827_() + ":textures/" + directory + "/" + id.m_135815_() + ".png";
                    // Icons may be vertical animation strips; only the first square frame is drawn.
                    if(services.loader().getResource("assets/" + id.m_135827_() + "/textures/"
                            + directory + "/" + id.m_135815_() + ".png") != null) {
                        Texture texture = texture(key);
                        // For a 16 by 64 image size is 16, so only the top 16 by 16 region is
                        // sampled.
                        int size = Math.min(texture.width(), texture.height());
                        graphics.m_280411_(texture.id(), item.x(), item.y(), 16, 16, 0, 0,
                                size, size, texture.width(), texture.height());
                        return;
                    }
                }
            }
        }
        // Reached when the icon, its name or both PNG files are missing; nothing is drawn for the
        // item.
        LegacyClientData.Stack snapshot = services.items().snapshot(item.stack());
        String key = snapshot.key() + "@" + snapshot.metadata();
        if(missingIcons.add(key)) LogUtils.getLogger().warn("MFCL: no modern model or original 2D icon for {}", key);
    }

    /**
     * Returns the cached entry, or reads the image, passes it as a DynamicTexture with the prefix
     * mfcl/legacy_gui to m_118490_ and caches the returned location with the image size. A missing
     * image throws IllegalArgumentException and is not cached, so it is tried again on the next
     * call.
     */
    private Texture texture(String key) throws Exception {
        Texture cached = textures.get(key);
        if(cached != null) return cached;
        try(InputStream input = openTexture(key)) {
            if(input == null) throw new IllegalArgumentException("Missing original GUI texture: " + key);
            NativeImage image = NativeImage.m_85058_(input);
            ResourceLocation location = Minecraft.m_91087_().m_91097_()
                    .m_118490_("mfcl/legacy_gui", new DynamicTexture(image));
            Texture texture = new Texture(location, image.m_84982_(), image.m_85084_());
            textures.put(key, texture);
            return texture;
        }
    }

    /**
     * The legacy loader path comes first; otherwise the key is mapped to a modern path,
     * lower-cased with Locale.ROOT and looked up through m_91098_. Null comes back when that name
     * does not parse or no resource exists.
     */
    private InputStream openTexture(String key) throws IOException {
        InputStream legacy = services.loader().getResourceAsStream(LegacyTexturePaths.legacyResource(key));
        if(legacy != null) return legacy;
        ResourceLocation id = ResourceLocation.m_135820_(LegacyTexturePaths.modernResource(key)
                .toLowerCase(Locale.ROOT));
        if(id == null) return null;
        Optional<Resource> modern = Minecraft.m_91087_().m_91098_().m_213713_(id);
        return modern.isPresent() ? modern.get().m_215507_() : null;
    }
}
