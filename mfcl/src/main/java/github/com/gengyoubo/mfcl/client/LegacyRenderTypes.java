/*
 * Builds and caches one quad render type per texture and legacy render state, so repeated draws
 * with the same pair reuse one instance. The legacy state decides blending, face culling, depth
 * writes and depth testing.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Interns one render type per texture and legacy render state. */
public abstract class LegacyRenderTypes extends RenderType {
    /**
     * Map key. Two requests share a render type only when both texture and state compare equal.
     */
    private record Key(ResourceLocation texture, LegacyVertexStream.RenderState state) {}

    /**
     * Grows by one entry for each distinct pair. Nothing here removes entries.
     */
    private static final Map<Key, RenderType> TYPES = new HashMap<>();

    /**
     * Never called here. The subclass exists so that create can reach RenderType's protected
     * shards and factory.
     */
    private LegacyRenderTypes() {
        super("mfcl_unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
              false, false, () -> {}, () -> {});
    }

    public static RenderType get(ResourceLocation texture, LegacyVertexStream.RenderState state) {
        return TYPES.computeIfAbsent(new Key(texture, state), LegacyRenderTypes::create);
    }

    private static RenderType create(Key key) {
        var state = key.state();
        RenderStateShard.TransparencyStateShard transparency =
                new RenderStateShard.TransparencyStateShard("mfcl_blend", () -> {
                    // Runs when the type is set up. Blending is turned on with the state's own
                    // source and destination factors, or turned off.
                    if (state.blend()) {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(state.sourceBlend(), state.destinationBlend());
                    } else {
                        RenderSystem.disableBlend();
                    }
                }, () -> {
                    // Cleanup turns blending off and restores the default function for whatever
                    // draws next.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });
        var setup = RenderType.CompositeState.m_110628_()
                .m_173292_(f_173066_)
                .m_173290_(new RenderStateShard.TextureStateShard(key.texture(), false, false))
                .m_110685_(transparency)
                .m_110661_(state.cull() ? f_110158_ : f_110110_)
                .m_110671_(f_110152_).m_110677_(f_110154_)
                .m_110687_(new RenderStateShard.WriteMaskStateShard(true, state.depthWrite()))
                .m_110663_(state.depthTest() ? f_110113_ : f_110111_)
                .m_110691_(true);
        // All interned types share this name and a 65536 buffer size. Only blended states are
        // requested with sorting on upload.
        return m_173215_("mfcl_legacy_tile", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                         65536, false, state.blend(), setup);
    }
}
