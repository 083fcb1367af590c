/*
 * Probes legacy blocks through reflection when constructed and records which block and metadata
 * pairs can be drawn, along with their captured geometry, tile previews and bounding cuboids. The
 * constructor resolves the legacy classes and methods through the client data's class loader. For
 * each declared block it then either captures bounds (render type 0) or renders every metadata
 * value in a LegacyBlockScene built from a single-block View. Accepted entries go into the
 * supported, tileSupported and isolated maps. A probe that throws is reduced to its root cause and
 * appended to diagnostics, so construction continues. Callers later query those maps, or call
 * capture with their own View to render a block through data.inLegacy.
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

public final class LegacyBlockRendering {
    /**
     * Read-only description of the world around a rendered block; only block lookup is required,
     * and the defaults describe a plain scene with no tile data, time zero and plains biome
     * everywhere.
     */
    @FunctionalInterface
    public interface View {
        HostWorldAccess.Block block(int x, int y, int z);

        default byte[] tileData(int x, int y, int z) {
            return null;
        }

        default long time() { return 0L; }

        default String biome(int x, int z) { return "minecraft:plains"; }

        /** Whether the position holds a legacy tile; true by default. */
        default boolean legacyTile(int x, int y, int z) { return true; }

        /** Legacy power access at the position; none by default. */
        default HostEnergyAccess energy(int x, int y, int z) { return null; }

        /** Whether what was read through the view may be kept; true unless part of it was unavailable. */
        default boolean cacheable() { return true; }
    }

    /**
     * One render pass worth of captured primitives; the compact constructor copies the list, so
     * later changes to the caller's list do not reach the layer.
     */
    public record Layer(int pass, List<LegacyVertexStream.Primitive> geometry) {
        public Layer { geometry = List.copyOf(geometry); }
    }

    public record Cuboid(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public static final Cuboid FULL = new Cuboid(0, 0, 0, 1, 1, 1);

        /**
         * True only for the exact cube from 0 to 1 on every axis, since record equality compares
         * all six bounds.
         */
        public boolean full() {
            return equals(FULL);
        }
    }

    /**
     * Bounds per "key@metadata" read after func_149683_g and func_149719_a have run against the
     * isolated scene; missing entries fall back to the full cube in cuboid().
     */
    private final Map<String, Cuboid> cuboids = new HashMap<>();
    /**
     * Bounds per "key@metadata" read right after func_149683_g, filled in the same pass as
     * cuboids.
     */
    private final Map<String, Cuboid> inventoryCuboids = new HashMap<>();
    private final LegacyClientData data;
    private final LegacyServices services;
    private final LegacyTileRendering tiles;
    /**
     * Metadata values per block key whose preview position held a tile with a renderer; every
     * entry is also in supported, and keys keep declaration order.
     */
    private final Map<String, java.util.Set<Integer>> tileSupported = new LinkedHashMap<>();
    /**
     * Tile preview primitives from every accepted block and metadata, appended in probe order.
     */
    private final List<LegacyVertexStream.Primitive> tilePreviews = new ArrayList<>();
    private final Class<?> blockType, accessType, rendererType;
    private final Object registry, rendering, tessellator;
    private final Method lookup, render, start, draw, canRender, getPass, setPass;
    /**
     * Metadata values per block key that passed every check in the constructor probe.
     */
    private final Map<String, java.util.Set<Integer>> supported = new LinkedHashMap<>();
    /**
     * Captured layers per "key@metadata"; may hold an empty list for entries accepted without
     * geometry.
     */
    private final Map<String, List<Layer>> isolated = new HashMap<>();
    /**
     * Registry lookups by key, filled lazily by block().
     */
    private final Map<String, Object> blockCache = new HashMap<>();
    /**
     * One line per failed probe, as "key@meta: root cause", in probe order.
     */
    private final List<String> diagnostics = new ArrayList<>();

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
        Class<?> renderingType = loader.loadClass("cpw.mods.fml.client.registry.RenderingRegistry");
        rendering = renderingType.getMethod("instance").invoke(null);
        render = rendererType.getMethod("func_147805_b", blockType, int.class, int.class, int.class);
        Class<?> tessType = loader.loadClass("net.minecraft.client.renderer.Tessellator");
        tessellator = tessType.getField("field_78398_a").get(null);
        start = tessType.getMethod("func_78382_b");
        draw = tessType.getMethod("func_78381_a");
        canRender = blockType.getMethod("canRenderInPass", int.class);
        getPass = loader.loadClass("net.minecraftforge.client.MinecraftForgeClient").getMethod("getRenderPass");
        setPass = loader.loadClass("net.minecraftforge.client.ForgeHooksClient").getMethod("setRenderPass", int.class);
        Class<?> dispatcherType = loader.loadClass("net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher");
        // Looked up only so construction throws at once when the tile dispatcher field or method
        // is absent; neither result is kept.
        dispatcherType.getField("field_147556_a").get(null);
        dispatcherType.getMethod("func_147547_b", loader.loadClass("net.minecraft.tileentity.TileEntity"));
        for (LegacyContent.Block declaration : content.blocks()) {
            // Render type 0 blocks only get their bounds captured and are never added to
            // supported.
            if (declaration.renderType() == 0) {
                captureCuboids(declaration.key());
                continue;
            }
            // Metadata values named by item variants of this block, sorted.
            java.util.Set<Integer> metas = new java.util.TreeSet<>();
            for (LegacyContent.Item item : content.items()) {
                if (declaration.key().equals(item.blockKey())) {
                    for (LegacyContent.Variant variant : item.variants()) metas.add(variant.metadata());
                }
            }
            // catalog keeps the variant values from before widening, so it can later tell listed
            // metadata apart from values probed only because they fall in 0..15.
            java.util.Set<Integer> catalog = java.util.Set.copyOf(metas);
            // A block with at least one variant is probed on all 16 values, while a block no item
            // points at keeps an empty set and is skipped. Example: variants {0, 3} give probes 0
            // through 15, and catalog stays {0, 3}.
            if (!metas.isEmpty()) {
                for (int meta = 0; meta < 16; meta++) metas.add(meta);
            }
            for (int meta : metas) {
                // Variant metadata outside 0..15 is dropped here, so such a variant is never
                // probed.
                if (meta < 0 || meta > 15) continue;
                try {
                    // The probe runs through data.inLegacy; any exception it throws lands in the
                    // catch below and becomes a diagnostic for this key and metadata.
                    data.inLegacy(() -> {
                        block(declaration.key());
                        // The preview scene, unlike the isolated one, adds a partner block above
                        // or below the origin for render type 7.
                        View view = previewView(declaration.key(), meta, declaration.renderType());
                        boolean hasTile = false;
                        List<LegacyVertexStream.Primitive> preview = List.of();
                        try (LegacyBlockScene scene = new LegacyBlockScene(services, view)) {
                            // Asks the scene's world for the tile at the origin; only a tile the
                            // tile renderer accepts yields a preview and marks the entry as having
                            // a tile.
                            Object tile = loader.loadClass("net.minecraft.world.World").getMethod("func_147438_o",
                                    int.class, int.class, int.class).invoke(scene.world(), 0, 0, 0);
                            if (tiles.hasRenderer(tile)) {
                                preview = tiles.capture(tile, 0);
                                hasTile = true;
                            }
                        }
                        List<Layer> layers;
                        // A block render failure is tolerated when a tile preview was captured,
                        // leaving no block layers; without a tile the failure goes on to
                        // diagnostics.
                        try {
                            layers = capture(declaration.key(), meta, view);
                        } catch (Exception failure) {
                            if (!hasTile) throw failure;
                            layers = List.of();
                        }
                        // A render type -1 block none of whose items is creative counts as
                        // deliberately invisible, as does metadata outside the variant catalog;
                        // both are accepted even without geometry.
                        boolean invisibleTechnical = declaration.renderType() == -1 && content.items().stream()
                            .filter(item -> declaration.key().equals(item.blockKey()))
                            .noneMatch(LegacyContent.Item::creative);
                        boolean invisiblePart = !catalog.contains(meta);
                        // Any other entry with no layers and no tile is dropped silently, with no
                        // diagnostic. Example: with catalog {0, 3}, meta 5 without geometry is
                        // accepted with empty layers, while meta 3 without geometry is rejected.
                        if (layers.isEmpty() && !hasTile && !invisibleTechnical && !invisiblePart) return null;
                        // Every primitive must use mode 7, have a vertex count divisible by four
                        // and name a texture present in the icon layout without the MISSING_ICON_
                        // prefix; one failing primitive silently rejects the whole entry.
                        for (Layer layer : layers) {
                            for (LegacyVertexStream.Primitive primitive : layer.geometry()) {
                                if (primitive.mode() != 7 || primitive.vertices().size() % 4 != 0
                                    || !data.iconLayout().containsKey(primitive.texture())
                                    || primitive.texture().startsWith("MISSING_ICON_")) return null;
                            }
                        }
                        // Reached only once every check has passed: the entry goes into supported,
                        // into tileSupported when a tile was found, and into isolated, and its
                        // tile preview is kept.
                        supported.computeIfAbsent(declaration.key(), ignored -> new java.util.TreeSet<>()).add(meta);
                        if (hasTile) tileSupported.computeIfAbsent(declaration.key(), ignored -> new java.util.TreeSet<>())
                            .add(meta);
                        tilePreviews.addAll(preview);
                        isolated.put(declaration.key() + "@" + meta, layers);
                        return null;
                    });
                } catch (Exception failure) {
                    // Walks to the innermost cause so wrapping exceptions from reflective calls do
                    // not hide the real error.
                    Throwable cause = failure;
                    while (cause.getCause() != null) cause = cause.getCause();
                    diagnostics.add(declaration.key() + "@" + meta + ": " + cause);
                }
            }
        }
    }

    /**
     * True only for a key and metadata accepted by the constructor probe; unknown keys read as an
     * empty set.
     */
    public boolean supports(String key, int metadata) {
        return supported.getOrDefault(key, java.util.Set.of()).contains(metadata);
    }

    public boolean supportsAny(String key) {
        return !supported.getOrDefault(key, java.util.Set.of()).isEmpty();
    }

    /**
     * Falls back to the full cube when no bounds were captured, which covers blocks other than
     * render type 0 and metadata whose capture failed.
     */
    public Cuboid cuboid(String key, int metadata) {
        return cuboids.getOrDefault(key + "@" + metadata, Cuboid.FULL);
    }

    /** Bounds after the legacy block's item-render bounds setup. */
    public Cuboid inventoryCuboid(String key, int metadata) {
        return inventoryCuboids.getOrDefault(key + "@" + metadata, Cuboid.FULL);
    }

    /**
     * For each of the 16 metadata values, reads two sets of bounds from six block fields: one
     * after func_149683_g for inventory and one after func_149719_a against an isolated scene for
     * the world. The saved field values are restored around each step, so the block is left as it
     * was found.
     */
    private void captureCuboids(String key) {
        for (int metadata = 0; metadata < 16; metadata++) {
            int meta = metadata;
            try {
                data.inLegacy(() -> {
                    Object block = block(key);
                    // readCuboid builds the Cuboid positionally, so these names must stay in minX,
                    // minY, minZ, maxX, maxY, maxZ order.
                    String[] names = {"field_149759_B", "field_149760_C", "field_149754_D",
                        "field_149755_E", "field_149756_F", "field_149757_G"};
                    Field[] fields = new Field[names.length];
                    double[] saved = new double[names.length];
                    for (int i = 0; i < names.length; i++) {
                        fields[i] = blockType.getDeclaredField(names[i]);
                        fields[i].setAccessible(true);
                        saved[i] = fields[i].getDouble(block);
                    }
                    try (LegacyBlockScene scene = new LegacyBlockScene(services, isolatedView(key, meta))) {
                        blockType.getMethod("func_149683_g").invoke(block);
                        inventoryCuboids.put(key + "@" + meta, readCuboid(block, fields));
                        // Restores the saved values so the world bounds start from the same state
                        // the inventory bounds did, not from what func_149683_g left behind.
                        for (int i = 0; i < saved.length; i++) fields[i].setDouble(block, saved[i]);
                        blockType.getMethod("func_149719_a", accessType, int.class, int.class, int.class)
                            .invoke(block, scene.world(), 0, 0, 0);
                        cuboids.put(key + "@" + meta, readCuboid(block, fields));
                    } finally {
                        // Restores again even when a call or readCuboid throws, so a failed
                        // metadata does not pass altered bounds on to the next one or to later
                        // renders.
                        for (int i = 0; i < saved.length; i++) fields[i].setDouble(block, saved[i]);
                    }
                    return null;
                });
            } catch (Exception failure) {
                // A failure costs only this metadata: its map entries stay absent and the full
                // cube is used.
                Throwable cause = failure;
                while (cause.getCause() != null) cause = cause.getCause();
                diagnostics.add(key + "@" + meta + " cuboid bounds: " + cause);
            }
        }
    }

    /**
     * Rejects any bound that is not finite or lies outside -1..2, and any axis whose minimum
     * exceeds its maximum; captureCuboids turns the exception into a diagnostic. Example: minY 0.5
     * with maxY 0.25 throws, while 0 to 1.5 on every axis passes.
     */
    private static Cuboid readCuboid(Object block, Field[] fields) throws IllegalAccessException {
        double[] value = new double[fields.length];
        for (int i = 0; i < value.length; i++) {
            value[i] = fields[i].getDouble(block);
            if (!Double.isFinite(value[i]) || value[i] < -1.0D || value[i] > 2.0D)
                throw new UnsupportedOperationException("Original cuboid exceeds host model bounds");
        }
        if (value[0] > value[3] || value[1] > value[4] || value[2] > value[5])
            throw new UnsupportedOperationException("Invalid original cuboid bounds");
        return new Cuboid(value[0], value[1], value[2], value[3], value[4], value[5]);
    }

    /**
     * True only when the probe found a tile with a renderer at that metadata.
     */
    public boolean hasTileRenderer(String key, int metadata) {
        return tileSupported.getOrDefault(key, java.util.Set.of()).contains(metadata);
    }

    public LegacyTileRendering tiles() { return tiles; }

    /**
     * Returns a copy, so callers cannot change the stored previews.
     */
    public List<LegacyVertexStream.Primitive> tilePreviews() { return List.copyOf(tilePreviews); }

    /**
     * Read-only view backed by the live map.
     */
    public Map<String, java.util.Set<Integer>> supported() { return Collections.unmodifiableMap(supported); }

    public List<String> diagnostics() { return List.copyOf(diagnostics); }

    /**
     * Empty list both for unknown entries and for entries accepted without geometry.
     */
    public List<Layer> isolated(String key, int metadata) {
        return isolated.getOrDefault(key + "@" + metadata, List.of());
    }

    /**
     * Puts the block at the origin and air with metadata 0 everywhere else.
     */
    public static View isolatedView(String key, int metadata) {
        return (x, y, z) -> new HostWorldAccess.Block(x == 0 && y == 0 && z == 0 ? key : "minecraft:air",
            x == 0 && y == 0 && z == 0 ? metadata : 0);
    }

    /**
     * For render type 7, adds a second copy of the block directly above or below the origin.
     * Metadata below 8 puts one with metadata 8 at y 1; otherwise one with metadata 0 goes at y
     * -1. Example: metadata 2 gives (0,0,0) with meta 2 and (0,1,0) with meta 8, and metadata 9
     * gives (0,-1,0) with meta 0.
     */
    private static View previewView(String key, int metadata, int renderType) {
        View isolated = isolatedView(key, metadata);
        return (x, y, z) -> renderType == 7 && x == 0 && z == 0 && y == (metadata < 8 ? 1 : -1)
            ? new HostWorldAccess.Block(key, metadata < 8 ? 8 : 0)
            : isolated.block(x, y, z);
    }

    /**
     * Renders the block at the origin of a scene built from view, once for each of passes 0 and 1
     * that the block accepts. Returns one Layer per pass that produced primitives, so an empty
     * result means nothing was drawn.
     */
    public List<Layer> capture(String key, int metadata, View view) throws Exception {
        return data.inLegacy(() -> {
            Object block = block(key);
            try (LegacyBlockScene scene = new LegacyBlockScene(services, view)) {
                Object access = scene.world();
                Object renderer = rendererType.getConstructor(accessType).newInstance(access);
                int type = (Integer) blockType.getMethod("func_149645_b").invoke(block);
                // Saves the current Forge render pass so the finally block can put it back.
                int previousPass = (Integer) getPass.invoke(null);
                var result = new ArrayList<Layer>();
                try {
                    for (int pass = 0; pass <= 1; pass++) {
                        if (!(Boolean) canRender.invoke(block, pass)) continue;
                        setPass.invoke(null, pass);
                        // Each pass opens its own LegacyWorldGraphics frame and binds the block
                        // atlas before the tessellator starts.
                        try (var frame = LegacyWorldGraphics.begin()) {
                            LegacyWorldGraphics.texture("minecraft:textures/atlas/blocks.png");
                            start.invoke(tessellator);
                            try {
                                render.invoke(renderer, block, 0, 0, 0);
                            } finally {
                                // draw runs even when rendering throws, so each start is matched
                                // by a draw.
                                draw.invoke(tessellator);
                            }
                            // A pass whose resolved primitive list is empty adds no layer.
                            var geometry = data.resolveIcons(frame.primitives());
                            if (!geometry.isEmpty()) result.add(new Layer(pass, geometry));
                        }
                    }
                } finally {
                    try {
                        // Calls canRenderInPass once more with the previous pass, or 0 when that
                        // pass is negative, and then restores the saved Forge pass; the restore
                        // runs even if that call throws.
                        canRender.invoke(block, previousPass < 0 ? 0 : previousPass);
                    } finally {
                        setPass.invoke(null, previousPass);
                    }
                }
                return List.copyOf(result);
            }
        });
    }

    /**
     * Caches registry lookups per key; a null result is stored but reads as a miss, so that key is
     * looked up again on every call.
     */
    private Object block(String key) throws Exception {
        Object value = blockCache.get(key);
        if (value == null) {
            value = lookup.invoke(registry, key);
            blockCache.put(key, value);
        }
        return value;
    }

    /**
     * Builds a proxy of the legacy block-access interface that answers each handled method name
     * from the view or with a fixed value; any other method throws UnsupportedOperationException
     * instead of returning a default.
     */
    private Object access(View view) {
        return Proxy.newProxyInstance(data.loader(), new Class<?>[] { accessType }, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("toString")) return "MFCL read-only render region";
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            // Two proxies are equal only when they are the same instance.
            if (name.equals("equals")) return proxy == args[0];
            // Block and metadata lookups go through the view, and the block key is turned into the
            // legacy block instance via block().
            if (name.equals("func_147439_a"))
                return block(view.block((Integer) args[0], (Integer) args[1], (Integer) args[2]).legacyKey());
            if (name.equals("func_72805_g"))
                return view.block((Integer) args[0], (Integer) args[1], (Integer) args[2]).metadata();
            // No tile is ever reported through this access.
            if (name.equals("func_147438_o")) return null;
            if (name.equals("func_72802_i")) return 0xf000f0;
            if (name.equals("func_72800_K")) return 256;
            // True only when the view holds minecraft:air at the position.
            if (name.equals("func_72806_s"))
                return view.block((Integer) args[0], (Integer) args[1], (Integer) args[2]).legacyKey()
                    .equals("minecraft:air");
            if (name.equals("func_72807_a")) return services.biomes().resolve(view.biome((Integer) args[0],
                (Integer) args[1]));
            // Side-effect hooks are intentionally inert.
            if (name.equals("func_72879_k")) return false;
            // Answers from func_149662_c of the block the view holds at the given coordinates.
            if (name.equals("isSideSolid")) {
                Object neighbor = block(view.block((Integer) args[0], (Integer) args[1], (Integer) args[2]).legacyKey());
                return blockType.getMethod("func_149662_c").invoke(neighbor);
            }
            if (name.equals("func_72849_a")) return 0;
            throw new UnsupportedOperationException("Unmapped read-only block access: " + method);
        });
    }
}
