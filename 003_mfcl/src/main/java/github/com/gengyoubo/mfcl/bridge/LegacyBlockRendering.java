/*
 * Probes each declared legacy block by running its original Forge renderer against a synthetic
 * world, then keeps the resulting geometry, bounds and failures for later lookup. The constructor
 * does all of this work up front. Blocks of render type 0 only get their bounds measured for each
 * metadata, while other blocks that some item points at are rendered for every metadata from 0 to
 * 15. A state counts as supported when all its captured quads map to known atlas icons, or when a
 * tile-entity renderer or the invisible-block rule covers it. The public getters read the maps
 * filled there, keyed as key@metadata, and fall back to a full cube or an empty list for states
 * never recorded.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Captures original Forge block-renderer output into the modern scene model. */
public final class LegacyBlockRendering {
    /** Block bounds read from the original block's bound fields. */
    public record Cuboid(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * Unit cube from 0 to 1 on every axis; it is the fallback whenever no bounds were recorded
         * for a state.
         */
        public static final Cuboid FULL = new Cuboid(0, 0, 0, 1, 1, 1);

        /**
         * Uses exact record equality on all six doubles, so bounds that differ from the unit cube
         * by any rounding error do not count as full.
         */
        public boolean full() { return equals(FULL); }
    }

    /** One render pass of captured geometry. */
    public record Layer(int pass, List<LegacyVertexStream.Primitive> geometry) {
        /**
         * Stores an immutable copy, so later changes to the caller's list do not alter the
         * captured layer.
         */
        public Layer { geometry = List.copyOf(geometry); }
    }

    private final LegacyServices services;
    private final LegacyClientData data;
    private final LegacyTileRendering tiles;
    private final Class<?> blockType;
    private final Class<?> accessType;
    private final Class<?> rendererType;
    private final Object registry;
    private final Object rendering;
    private final Method lookup;
    private final Method render;
    private final Method start;
    private final Method draw;
    private final Method getPass;
    private final Method setPass;
    private final Method canRender;
    private final Object tessellator;
    /**
     * Metadata values per block key that passed probing. The TreeSet keeps them sorted and the
     * LinkedHashMap keeps declaration order.
     */
    private final Map<String, Set<Integer>> supported = new LinkedHashMap<>();
    /**
     * Subset of the supported states where a tile with a renderer was found at the origin.
     */
    private final Map<String, Set<Integer>> tileSupported = new LinkedHashMap<>();
    private final List<LegacyVertexStream.Primitive> tilePreviews = new ArrayList<>();
    /**
     * Per-pass geometry keyed key@metadata, filled only for states that were also added to
     * supported.
     */
    private final Map<String, List<Layer>> isolated = new HashMap<>();
    /**
     * World-aware bounds keyed key@metadata, filled only for render type 0 blocks whose bounds
     * passed readCuboid.
     */
    private final Map<String, Cuboid> cuboids = new HashMap<>();
    /**
     * Inventory bounds with the same keys and the same filling rule as cuboids.
     */
    private final Map<String, Cuboid> inventoryCuboids = new HashMap<>();
    /**
     * Registry lookups by key, shared by probing, bounds capture and capture().
     */
    private final Map<String, Object> blockCache = new HashMap<>();
    /**
     * One line per failed probe or bounds capture, holding the innermost cause.
     */
    private final List<String> diagnostics = new ArrayList<>();

    /** Initializes Forge renderer instances and immediately probes the supplied declarations. */
    public LegacyBlockRendering(LegacyServices services, LegacyContent content) throws Exception {
        this.services = services;
        data = services.items();
        tiles = new LegacyTileRendering(services);
        ClassLoader loader = data.loader();
        blockType = loader.loadClass("net.minecraft.block.Block");
        accessType = loader.loadClass("net.minecraft.world.IBlockAccess");
        rendererType = loader.loadClass("net.minecraft.client.renderer.RenderBlocks");
        registry = blockType.getField("field_149771_c").get(null);
        lookup = registry.getClass().getMethod("func_82594_a", String.class);
        Class<?> renderingType = loader
                .loadClass("cpw.mods.fml.client.registry.RenderingRegistry");
        rendering = renderingType.getMethod("instance").invoke(null);
        render = rendererType.getMethod("func_147805_b", blockType, int.class, int.class,
                int.class);
        Class<?> tess = loader.loadClass("net.minecraft.client.renderer.Tessellator");
        tessellator = tess.getField("field_78398_a").get(null);
        start = tess.getMethod("func_78382_b");
        draw = tess.getMethod("func_78381_a");
        canRender = blockType.getMethod("canRenderInPass", int.class);
        getPass = loader.loadClass("net.minecraftforge.client.MinecraftForgeClient")
                .getMethod("getRenderPass");
        setPass = loader.loadClass("net.minecraftforge.client.ForgeHooksClient")
                .getMethod("setRenderPass", int.class);
        Class<?> tileDispatcher = loader.loadClass(
                "net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher");
        tileDispatcher.getField("field_147556_a").get(null);
        tileDispatcher.getMethod("func_147547_b",
                loader.loadClass("net.minecraft.tileentity.TileEntity"));
        for (LegacyContent.Block declaration : content.blocks()) {
            // Render type 0 states are never rendered here; only their bounds are measured, so
            // they never appear in supported.
            if (declaration.renderType() == 0) { captureCuboids(declaration.key()); continue; }
            // If no item points at this block, metas stays empty, the expansion below is skipped
            // and the block is never probed.
            Set<Integer> metas = new TreeSet<>();
            for (LegacyContent.Item item : content.items())
                if (declaration.key().equals(item.blockKey()))
                    for (LegacyContent.Variant variant : item.variants())
                        metas.add(variant.metadata());
            // Content variants define item ids, not every 4-bit block state,
            // so probe the whole metadata range once any variant exists.
            if (!metas.isEmpty()) for (int meta = 0; meta < 16; meta++) metas.add(meta);
            for (int meta : metas) {
                // A variant may carry a value outside 0..15, and such values are dropped here
                // rather than probed.
                if (meta < 0 || meta > 15) continue;
                try {
                    // Probing runs inside the legacy loader context.
                    data.inLegacy(() -> {
                        block(declaration.key());
                        // For render type 7 the preview world also holds the matching other half.
                        // For example, metadata 3 gets metadata 8 at y=1, and metadata 9 gets
                        // metadata 0 at y=-1.
                        View previewView = previewView(declaration.key(), meta, declaration.renderType());
                        boolean tilePreview = false;
                        List<LegacyVertexStream.Primitive> preview = List.of();
                        try (LegacyBlockScene previewScene = new LegacyBlockScene(
                                services, previewView)) {
                            // The origin tile is requested through the bound preview world, so the
                            // scene creates it. Its geometry is added to tilePreviews only once the
                            // state passes the checks below.
                            Object previewTile = loader.loadClass("net.minecraft.world.World")
                                    .getMethod("func_147438_o", int.class, int.class, int.class)
                                    .invoke(previewScene.world(), 0, 0, 0);
                            // Only a tile that has a renderer marks the state as tile-previewed.
                            if (tiles.hasRenderer(previewTile)) {
                                preview = tiles.capture(previewTile, 0);
                                tilePreview = true;
                            }
                        }
                        List<Layer> layers;
                        // Block rendering reuses the preview view, so both halves of a render type
                        // 7 block are present during capture.
                        try { layers = capture(declaration.key(), meta, previewView); }
                        catch (Exception captureFailure) {
                            // A failing block renderer is tolerated only when the tile renderer
                            // already produced a preview. Otherwise the failure goes to
                            // diagnostics.
                            if (!tilePreview) throw captureFailure;
                            layers = List.of();
                        }
                        // Render type -1 blocks with no creative item are accepted even when they
                        // yield no geometry at all.
                        boolean nativeInvisibleBlock = declaration.renderType() == -1
                                && content.items().stream().filter(item -> declaration.key().equals(item.blockKey()))
                                .noneMatch(LegacyContent.Item::creative);
                        // Returning here leaves the state unsupported without adding a diagnostic
                        // entry.
                        if (layers.isEmpty() && !tilePreview && !nativeInvisibleBlock) return null;
                        for (Layer layer : layers)
                            for (LegacyVertexStream.Primitive primitive : layer.geometry()) {
                                // Each primitive must be mode 7 with a vertex count divisible by
                                // four. For example, 8 vertices pass, while 6 vertices reject the
                                // whole state, because one bad primitive drops every layer of that
                                // state.
                                if (primitive.mode() != 7
                                        || primitive.vertices().size() % 4 != 0) return null;
                                // Every retained quad must resolve to a known atlas icon.
                                if (!data.iconLayout().containsKey(primitive.texture())
                                        || primitive.texture().startsWith("MISSING_ICON_"))
                                    return null;
                            }
                        // Reached only after every check passed. The four records below are made
                        // together, so supported, tileSupported, tilePreviews and isolated stay in
                        // agreement.
                        supported.computeIfAbsent(declaration.key(), ignored -> new TreeSet<>()).add(meta);
                        if (tilePreview) tileSupported.computeIfAbsent(declaration.key(), ignored -> new TreeSet<>()).add(meta);
                        tilePreviews.addAll(preview);
                        isolated.put(declaration.key() + "@" + meta, layers);
                        return null;
                    });
                } catch (Exception failure) {
                    // Unwraps to the innermost cause so reflection wrappers don't hide the real
                    // error. The loop stops at the first throwable whose cause is null.
                    Throwable cause = failure;
                    while (cause.getCause() != null) cause = cause.getCause();
                    diagnostics.add(declaration.key() + "@" + meta + ": " + cause);
                }
            }
        }
    }

    /**
     * False for unknown keys and for metadata that was rejected or never probed.
     */
    public boolean supports(String key, int metadata) { return supported.getOrDefault(key, Set.of()).contains(metadata); }

    /**
     * True when at least one metadata of the key passed probing.
     */
    public boolean supportsAny(String key) { return !supported.getOrDefault(key, Set.of()).isEmpty(); }

    /** Returns the original cube probed with the same isolated metadata as {@link #isolated(String, int)}. */
    public Cuboid cuboid(String key, int metadata) { return cuboids.getOrDefault(key + "@" + metadata, Cuboid.FULL); }

    /** Returns the bounds set by the block's inventory bounds method. */
    public Cuboid inventoryCuboid(String key, int metadata) {
        return inventoryCuboids.getOrDefault(key + "@" + metadata, Cuboid.FULL);
    }

    /**
     * Measures both bound sets for metadata 0 to 15 on the shared block instance. For each state
     * it saves the six bound fields, calls the inventory-bounds method and records the result,
     * then restores the fields. It then runs the world-aware bounds method against an isolated
     * scene and records that result. A failure for one metadata goes to diagnostics and leaves
     * that metadata without a world-aware entry; if the first step failed, the inventory entry is
     * missing too, so the getters return FULL.
     */
    private void captureCuboids(String key) {
        for (int metadata = 0; metadata < 16; metadata++) {
            int meta = metadata;
            try {
                // Bounds methods run inside the legacy loader context.
                data.inLegacy(() -> {
                    Object block = block(key);
                    String[] names = {"field_149759_B", "field_149760_C", "field_149754_D",
                            "field_149755_E", "field_149756_F", "field_149757_G"};
                    Field[] fields = new Field[names.length];
                    double[] old = new double[names.length];
                    for (int i = 0; i < names.length; i++) {
                        // The fields are declared on Block itself, so getDeclaredField on
                        // blockType finds them for any subclass instance. setAccessible lets the
                        // reflective reads and writes proceed whatever the fields' access
                        // modifiers are.
                        fields[i] = blockType.getDeclaredField(names[i]);
                        fields[i].setAccessible(true);
                        old[i] = fields[i].getDouble(block);
                    }
                    try (LegacyBlockScene scene = new LegacyBlockScene(services,
                            isolatedView(key, meta))) {
                        blockType.getMethod("func_149683_g").invoke(block);
                        inventoryCuboids.put(key + "@" + meta, readCuboid(block, fields));
                        // Restoring before the second call makes the world-aware bounds start from
                        // the original values, not from the inventory bounds.
                        for (int i = 0; i < names.length; i++) fields[i].setDouble(block, old[i]);
                        blockType.getMethod("func_149719_a", accessType, int.class, int.class, int.class)
                                .invoke(block, scene.world(), 0, 0, 0);
                        cuboids.put(key + "@" + meta, readCuboid(block, fields));
                    } finally {
                        // Restores the fields again on every exit, because the block object is the
                        // single registry instance that all other probes and callers share.
                        for (int i = 0; i < names.length; i++) fields[i].setDouble(block, old[i]);
                    }
                    return null;
                });
            } catch (Exception failure) {
                Throwable cause = failure;
                while (cause.getCause() != null) cause = cause.getCause();
                diagnostics.add(key + "@" + meta + " cuboid bounds: " + cause);
            }
        }
    }

    /**
     * Reads the six fields in the order of the Cuboid components. For example, 0,0,0,1,0.5,1
     * passes; a max of 2.5 throws, and so does a min x of 0.8 with a max x of 0.2. Equal min and
     * max values are allowed.
     */
    private static Cuboid readCuboid(Object block, Field[] fields) throws IllegalAccessException {
            // Accept only finite, ordered bounds within [-1, 2].
            double a0 = fields[0].getDouble(block), a1 = fields[1].getDouble(block);
            double a2 = fields[2].getDouble(block), a3 = fields[3].getDouble(block);
            double a4 = fields[4].getDouble(block), a5 = fields[5].getDouble(block);
            double[] values = {a0, a1, a2, a3, a4, a5};
            for (double value : values) if (!Double.isFinite(value) || value < -1 || value > 2)
                throw new UnsupportedOperationException("Original cuboid exceeds host model bounds");
            if (a0 > a3 || a1 > a4 || a2 > a5) throw new UnsupportedOperationException("Invalid original cuboid bounds");
        return new Cuboid(a0, a1, a2, a3, a4, a5);
    }

    /** True when the probed block state has a tile-entity renderer. */
    public boolean hasTileRenderer(String key, int metadata) {
        return tileSupported.getOrDefault(key, Set.of()).contains(metadata);
    }

    /** Tile-entity renderer bridge. */
    public LegacyTileRendering tiles() { return tiles; }

    /** Geometry captured from tile-entity renderers while probing. */
    public List<LegacyVertexStream.Primitive> tilePreviews() { return List.copyOf(tilePreviews); }

    /** Block states whose renderer output was captured successfully. */
    public Map<String, Set<Integer>> supported() { return Collections.unmodifiableMap(supported); }

    /**
     * Copy of the failure lines from construction, in the order they occurred.
     */
    public List<String> diagnostics() { return List.copyOf(diagnostics); }

    /** Captured per-render-pass geometry for a probed block state. */
    public List<Layer> isolated(String key, int metadata) { return isolated.getOrDefault(key + "@" + metadata, List.of()); }

    /** A read-only view holding only the given block at the origin and air elsewhere. */
    public static View isolatedView(String key, int metadata) {
        // Every position other than the origin reports air with metadata 0.
        return (x, y, z) -> new HostWorldAccess.Block(
                x == 0 && y == 0 && z == 0 ? key : "minecraft:air",
                x == 0 && y == 0 && z == 0 ? metadata : 0);
    }

    /** Like {@link #isolatedView}, but adds the matching second half for render type 7. */
    private static View previewView(String key, int metadata, int renderType) {
        // Delegates to the isolated view for every position except the single extra half.
        View base = isolatedView(key, metadata);
        return (x, y, z) -> {
            if (renderType == 7 && x == 0 && z == 0 && y == (metadata < 8 ? 1 : -1))
                // Lower halves (metadata below 8) get an upper half above, upper halves a lower half below.
                return new HostWorldAccess.Block(key, metadata < 8 ? 8 : 0);
            return base.block(x, y, z);
        };
    }

    /**
     * Renders the block at the origin of a scene built from view, once for each of passes 0 and 1
     * that the block accepts. It returns one Layer per pass that yielded primitives, so a block
     * that draws nothing gets an empty list. The global render pass is set for each pass and
     * restored afterwards, even when rendering throws. The constructor calls this method while
     * probing.
     */
    public List<Layer> capture(String key, int metadata, View view) throws Exception {
        // Every call crosses into bytecode compiled against the legacy Minecraft API.
        return data.inLegacy(() -> {
            Object block = block(key);
            try (LegacyBlockScene scene = new LegacyBlockScene(services, view)) {
                Object world = scene.world();
                // Creates a new renderer on each call, bound to this scene's world.
                Object renderer = rendererType.getConstructor(accessType).newInstance(world);
                int renderType = (Integer) blockType.getMethod("func_149645_b").invoke(block);
                // Saved so that the finally block can hand the global pass back to its earlier
                // value.
                int oldPass = (Integer) getPass.invoke(null);
                ArrayList<Layer> layers = new ArrayList<>();
                try {
                    for (int pass = 0; pass <= 1; pass++)
                        if ((Boolean) canRender.invoke(block, pass)) {
                            setPass.invoke(null, pass);
                            try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
                                // Bind the block atlas before rendering.
                                LegacyWorldGraphics.texture("minecraft:textures/atlas/blocks.png");
                                start.invoke(tessellator);
                                // draw runs even when render throws, so every start is matched by
                                // a draw before the next call.
                                try { render.invoke(renderer, block, 0, 0, 0); }
                                finally { draw.invoke(tessellator); }
                                // Passes the frame primitives through resolveIcons; the
                                // constructor later checks the resulting texture names against
                                // iconLayout.
                                List<LegacyVertexStream.Primitive> primitives = data.resolveIcons(frame.primitives());
                                if (!primitives.isEmpty()) layers.add(new Layer(pass, primitives));
                            }
                        }
                } finally {
                    try {
                        // A negative saved pass is clamped to 0 for this call only. setPass still
                        // receives the original value, and it runs even if this call throws.
                        canRender.invoke(block, oldPass < 0 ? 0 : oldPass);
                    } finally {
                        setPass.invoke(null, oldPass);
                    }
                }
                // Passes that produced nothing were never added, so the list holds at most two
                // layers in pass order.
                return List.copyOf(layers);
            }
        });
    }

    /**
     * Caches registry lookups by name. A null result is stored, but because get then returns null,
     * the lookup simply repeats on the next call.
     */
    private Object block(String name) throws Exception {
        Object block = blockCache.get(name);
        if (block == null) {
            block = lookup.invoke(registry, name);
            blockCache.put(name, block);
        }
        return block;
    }

    private Object access(View view) {
        return Proxy.newProxyInstance(data.loader(), new Class<?>[] { accessType },
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("toString")) return "MFCL read-only render region";
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    if (name.equals("equals")) return proxy == args[0];
                    if (name.equals("func_147439_a"))
                        return block(view.block((Integer) args[0], (Integer) args[1], (Integer) args[2]).legacyKey());
                    if (name.equals("func_72805_g"))
                        return view.block((Integer) args[0], (Integer) args[1], (Integer) args[2]).metadata();
                    if (name.equals("func_147438_o")) return null;
                    if (name.equals("func_72802_i")) return 0xF000F0;
                    if (name.equals("func_72800_K")) return 256;
                    if (name.equals("func_72806_s"))
                        return view.block((Integer) args[0], (Integer) args[1], (Integer) args[2])
                                .legacyKey().equals("minecraft:air");
                    if (name.equals("func_72807_a"))
                        return services.biomes().resolve(view.biome((Integer) args[0], (Integer) args[1]));
                    if (name.equals("func_72879_k")) return false;
                    if (name.equals("isSideSolid")) {
                        Object neighbor = block(view.block((Integer) args[0], (Integer) args[1],
                                (Integer) args[2]).legacyKey());
                        return blockType.getMethod("func_149662_c").invoke(neighbor);
                    }
                    if (name.equals("func_72849_a")) return 0;
                    throw new UnsupportedOperationException("Unmapped read-only block access: " + method);
                });
    }

    @FunctionalInterface
    public interface View {
        /**
         * Block at the given coordinates; probes place the block under test at the origin.
         */
        HostWorldAccess.Block block(int x, int y, int z);
        /** Optional native block-entity payload for preview blocks whose renderer depends on its data. */
        default byte[] tileData(int x, int y, int z) { return null; }
        /** World time reported to the scene. */
        default long time() { return 0; }
        /** Biome id reported for the given column. */
        default String biome(int x, int z) { return "minecraft:plains"; }
        /** False when the tile at this position comes from host energy state instead of a legacy tile. */
        default boolean legacyTile(int x, int y, int z) { return true; }
        /** Host energy state backing a non-legacy tile, or null. */
        default HostEnergyAccess energy(int x, int y, int z) { return null; }
    }
}
