// Stand-in for Minecraft's RenderType: a vertex format, primitive mode and render state that draws share.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Composite types here only record their shards in order and run those shards' set-up and clear
 * steps; the outline, crumbling and sort flags are ignored. Unlike Minecraft, the four chunk
 * layers differ only in name, all sharing the block atlas and lightmap with no shader or
 * transparency; the GUI types set only depth testing; and the entity-translucent and text types
 * carry no transparency shard.
 */
public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize;
    }

    public VertexFormat m_110508_() { return format; }
    public VertexFormat.Mode m_173186_() { return mode; }

    /** The shards a composite render type sets up in order. */
    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) { this.shards = List.copyOf(shards); }

        public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private CompositeStateBuilder add(RenderStateShard shard) { shards.add(shard); return this; }

            public CompositeStateBuilder m_173292_(ShaderStateShard shard) { return add(shard); }
            public CompositeStateBuilder m_173290_(TextureStateShard shard) { return add(shard); }
            public CompositeStateBuilder m_110685_(TransparencyStateShard shard) { return add(shard); }
            public CompositeStateBuilder m_110661_(CullStateShard shard) { return add(shard); }
            public CompositeStateBuilder m_110671_(LightmapStateShard shard) { return add(shard); }
            public CompositeStateBuilder m_110677_(OverlayStateShard shard) { return add(shard); }
            public CompositeStateBuilder m_110687_(WriteMaskStateShard shard) { return add(shard); }
            public CompositeStateBuilder m_110663_(DepthTestStateShard shard) { return add(shard); }
            public CompositeState m_110691_(boolean outline) { return new CompositeState(shards); }
        }
    }

    private static final class Composite extends RenderType {
        private final CompositeState state;

        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, CompositeState state) {
            super(name, format, mode, size, crumbling, sort, () -> state.shards.forEach(RenderStateShard::m_110185_), () -> state.shards.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, CompositeState state) {
        return new Composite(name, format, mode, size, crumbling, sort, state);
    }

    private static final RenderType GUI = m_173215_("gui", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false, CompositeState.m_110628_().m_110663_(f_110113_).m_110691_(false));
    private static final RenderType GUI_OVERLAY = m_173215_("gui_overlay", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false, CompositeState.m_110628_().m_110663_(f_110111_).m_110691_(false));

    private static RenderType chunkLayer(String name) {
        return m_173215_(name, DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 2097152, true, false,
                CompositeState.m_110628_().m_173290_(new TextureStateShard(new net.minecraft.resources.ResourceLocation("minecraft", "textures/atlas/blocks.png"), false, true)).m_110671_(f_110152_).m_110691_(true));
    }

    private static final RenderType SOLID = chunkLayer("solid");
    private static final RenderType CUTOUT_MIPPED = chunkLayer("cutout_mipped");
    private static final RenderType CUTOUT = chunkLayer("cutout");
    private static final RenderType TRANSLUCENT = chunkLayer("translucent");

    /** The chunk layers blocks are drawn in. */
    public static RenderType m_110451_() { return SOLID; }
    public static RenderType m_110457_() { return CUTOUT_MIPPED; }
    public static RenderType m_110463_() { return CUTOUT; }
    public static RenderType m_110466_() { return TRANSLUCENT; }

    public static RenderType m_285907_() { return GUI; }
    public static RenderType m_286086_() { return GUI_OVERLAY; }

    private static final java.util.Map<net.minecraft.resources.ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new java.util.concurrent.ConcurrentHashMap<>();

    /** Translucent entity quads over a texture, drawn from both sides, one render type per texture. */
    public static RenderType m_110473_(net.minecraft.resources.ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, t -> m_173215_("entity_translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
                CompositeState.m_110628_().m_173292_(f_173066_).m_173290_(new TextureStateShard(t, false, false)).m_110661_(f_110110_)
                        .m_110671_(f_110152_).m_110677_(f_110154_).m_110691_(true)));
    }

    private static final java.util.Map<net.minecraft.resources.ResourceLocation, RenderType> TEXT = new java.util.concurrent.ConcurrentHashMap<>();

    /** Lit, coloured quads over a texture, one render type per texture. */
    public static RenderType m_110500_(net.minecraft.resources.ResourceLocation texture) {
        return TEXT.computeIfAbsent(texture, t -> m_173215_("text", DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, false,
                CompositeState.m_110628_().m_173290_(new TextureStateShard(t, false, false)).m_110671_(f_110152_).m_110691_(false)));
    }
}
