// Stand-in for Minecraft's RenderStateShard: one named piece of render state with its set-up and clear steps.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Every built-in shard here sets up and clears nothing, ignoring its flag, texture, depth function
 * or masks, unlike Minecraft, where these shards change cull, depth, write-mask, texture and
 * shader state; only a transparency shard runs the steps it is given.
 */
public abstract class RenderStateShard {
    protected final String f_110133_;
    private final Runnable setup;
    private final Runnable clear;

    public RenderStateShard(String name, Runnable setup, Runnable clear) { this.f_110133_ = name; this.setup = setup; this.clear = clear; }

    public void m_110185_() { setup.run(); }
    public void m_110188_() { clear.run(); }

    @Override public String toString() { return f_110133_; }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) { super(name, () -> {}, () -> {}); }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture", () -> {}, () -> {}); this.texture = texture; }
    }

    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, boolean enabled) { super(name, () -> {}, () -> {}); this.enabled = enabled; }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) { super("cull", cull); }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap", lightmap); }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) { super("overlay", overlay); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name, int function) { super("depth_test", () -> {}, () -> {}); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean color, depth;

        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask_state", () -> {}, () -> {}); this.color = color; this.depth = depth; }
    }

    protected static final ShaderStateShard f_173066_ = new ShaderStateShard("rendertype_entity_translucent");
    protected static final CullStateShard f_110158_ = new CullStateShard(true);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
}
