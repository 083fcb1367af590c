/*
 * Reads the legacy runtime's non-"minecraft:" blocks, items and creative tabs through reflection,
 * then captures their rendered geometry for the host side. The constructor runs three phases in a
 * fixed order. read builds immutable Item, Block and tab lists and fills the legacy block lookup
 * and the mining tags. captureStaticGeometry renders inventory models for blocks whose render type
 * is positive, and captureItemRenderers replays custom item renderers across four render modes.
 * Captured primitives go into maps keyed by geometryKey, and capture failures become diagnostic
 * strings. Afterwards captureLive renders on demand through a bounded cache, and the two drops
 * methods run the legacy block drop logic.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import net.minecraftforge.fml.loading.progress.StartupNotificationManager;

public final class LegacyContent {
    /**
     * One render pass of an item variant: the icon name the legacy icon reports, and the tint that
     * pass returned.
     */
    public record Layer(String icon, int color) {}

    /**
     * A single metadata value of an item, with its display name key (the legacy name plus
     * ".name"), its base icon and tint, and one Layer per render pass.
     */
    public record Variant(int metadata, String nameKey, String icon, int color, List<Layer> layers) {
        public Variant {
            // List.copyOf makes the record immutable and throws if the list or any layer is null.
            layers = List.copyOf(layers);
        }
    }

    /**
     * Armour data read by armor(): slot is the legacy render index, overlay is null unless the
     * piece is dyeable, and ticks is true when a subclass supplies its own onArmorTick.
     */
    public record Armor(int slot, int protection, int enchantability, String texture, String overlay,
                        boolean dyeable, boolean ticks) {}

    /**
     * One step of the bow-style use animation: ticks is the first use tick at which the per-pass
     * icon names change to icons.
     */
    public record Pull(int ticks, List<String> icons) {
        public Pull {
            icons = List.copyOf(icons);
        }
    }

    /**
     * Everything declared for one legacy item. blockKey is null for plain items and holds the
     * block key for block items; stackLimit is already clamped to 1..64; armor is null for
     * non-armour items.
     */
    public record Item(String key, String blockKey, int stackLimit, int maxDamage, boolean creative,
                       List<Variant> variants, Armor armor, List<Pull> pulls,
                       boolean full3D, boolean rodRotation) {
        public Item {
            variants = List.copyOf(variants);
            pulls = List.copyOf(pulls);
        }
    }

    /**
     * Block sounds as volume, pitch and three sound names. The names are filled, in the order
     * shown in read, from three separate legacy methods.
     */
    public record Sound(float volume, float pitch, String breaking, String stepping, String placing) {}

    /**
     * Declaration of one legacy block. faces holds 16 rows, one per metadata value, each with 6
     * side icon names. tileMetas lists the metadata values for which hasTileEntity returned true.
     */
    public record Block(String key, float hardness, float resistance, int light, boolean opaque,
                        boolean tileEntity, int renderType, boolean inventory3D,
                        List<List<String>> faces, List<Integer> tileMetas, boolean randomTicks, Sound sound) {
        public Block {
            // Each face row is copied as well, so later changes to the lists that read built
            // cannot reach the record.
            faces = faces.stream().map(List::copyOf).toList();
            tileMetas = List.copyOf(tileMetas);
        }

        /**
         * True only for render type 0 with no tile entity at any metadata.
         */
        public boolean simple() {
            return renderType == 0 && !tileEntity;
        }

        public boolean hasTile(int metadata) {
            return tileMetas.contains(metadata);
        }

        /**
         * Reports the inventory3D flag, which read takes from RenderBlocks.func_147739_a for this
         * block's render type.
         */
        public boolean blockModel() {
            return inventory3D;
        }
    }

    /**
     * Result bundle of read(), used only so that the constructor can unpack all three lists from
     * one inLegacy call.
     */
    private record Declarations(List<Item> items, List<Block> blocks,
                                List<LegacyCreativeTabs.Tab> tabs) {}

    private final LegacyClientData data;
    private final List<Item> items;
    private final List<Block> blocks;
    private final List<LegacyCreativeTabs.Tab> tabs;
    /**
     * Legacy block objects by registry key. read fills it, block-item icon lookup uses it, and
     * both drops methods use it, so only non-"minecraft:" keys are present.
     */
    private final Map<String, Object> oldBlocks = new HashMap<>();
    /**
     * Tag name to block keys, kept in insertion order. readMining fills it, and a block can appear
     * under several tags.
     */
    private final Map<String, List<String>> miningTags = new LinkedHashMap<>();
    /**
     * Keys of blocks whose material reports that it cannot be harvested by hand.
     */
    private final Set<String> toolRequired = new HashSet<>();
    /**
     * Static inventory geometry keyed by geometryKey. Block captures write "item@meta", and
     * INVENTORY item-renderer captures may later overwrite the same key.
     */
    private final Map<String, List<LegacyVertexStream.Primitive>> geometry =
            new LinkedHashMap<>();
    /**
     * Geometry for every captured render mode, keyed "MODE|" plus geometryKey, for example
     * "EQUIPPED|mod:thing@0".
     */
    private final Map<String, List<LegacyVertexStream.Primitive>> contextGeometry =
            new LinkedHashMap<>();
    /**
     * Item keys that got at least one entry in geometry, from either capture phase.
     */
    private final Set<String> customItems = new LinkedHashSet<>();
    private final List<String> captureDiagnostics = new ArrayList<>();
    /**
     * Access-ordered map, so get moves an entry to the end and the eviction below drops the least
     * recently used entry rather than the oldest inserted one.
     */
    private final Map<String, List<LegacyVertexStream.Primitive>> liveGeometry =
            new LinkedHashMap<>(64, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<String, List<LegacyVertexStream.Primitive>> eldest
                ) {
                    // Bounds the cache at 256 entries; inserting the 257th evicts one.
                    return size() > 256;
                }
            };
    /**
     * Pairs of item key and render type that have already been logged, so that each failing pair
     * is logged once. Metadata is not part of this key.
     */
    private final Set<String> liveFailures = new HashSet<>();

    /**
     * Fields are assigned from the declarations before either capture phase runs, because
     * captureStaticGeometry walks blocks and items and captureItemRenderers walks tabs.
     */
    public LegacyContent(LegacyClientData data) throws Exception {
        this.data = data;
        progress("Reading legacy blocks, item variants and creative tabs");
        // read runs inside the legacy context because it calls legacy registries and methods
        // reflectively.
        var declarations = data.inLegacy(this::read);
        items = declarations.items;
        blocks = declarations.blocks;
        tabs = declarations.tabs;
        progress("Capturing inventory block models (" + blocks.size() + " blocks)");
        captureStaticGeometry();
        progress("Capturing custom item renderers");
        captureItemRenderers();
    }

    /**
     * Writes to the log and to the startup progress screen. If the notification manager throws or
     * cannot be linked, only the log line remains and startup continues.
     */
    private static void progress(String message) {
        LogUtils.getLogger().info("MFCL content: {}", message);
        try {
            StartupNotificationManager
                    .addModMessage("MFCL: " + message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Captures one item renderer for the given render type and caches
     * the resolved result for that render type. */
    public synchronized List<LegacyVertexStream.Primitive> captureLive(LegacyClientData.Stack snapshot,
                                                                      String typeName) {
        // The cache key combines render type and geometry key, for example
        // "ENTITY|mod:thing@2#tag". The same stack therefore caches separately per render type.
        String key = typeName + "|" + geometryKey(snapshot.key(), snapshot.metadata(), snapshot.tag());
        var cached = liveGeometry.get(key);
        if (cached != null) return cached;
        // Stays empty when the lookup or render throws, and that empty result is cached below. A
        // failing stack is not retried until its entry is evicted.
        var result = List.<LegacyVertexStream.Primitive>of();
        try {
            result = data.inLegacy(() -> {
                ClassLoader loader = data.loader();
                Class<?> renderTypes = loader
                        .loadClass("net.minecraftforge.client.IItemRenderer$ItemRenderType");
                Object renderType = renderTypes.getField(typeName).get(null);
                Object stack = data.materialize(snapshot);
                Object renderer = loader.loadClass("net.minecraftforge.client.MinecraftForgeClient")
                        .getMethod("getItemRenderer",
                                loader.loadClass("net.minecraft.item.ItemStack"), renderTypes)
                        .invoke(null, stack, renderType);
                // A stack without a custom renderer yields an empty list, which is cached like any
                // other result.
                if (renderer == null) return List.of();
                // The frame collects what the legacy renderer draws. try-with-resources closes it
                // even when rendering throws.
                try (var frame = LegacyWorldGraphics.begin()) {
                    new LegacyItemRendering(loader).render(renderType, renderer, stack);
                    return resolveIcons(frame.primitives());
                }
            });
        } catch (Exception | LinkageError e) {
            // Set.add returns false for a pair already seen, which limits logging to once per item
            // and render type.
            if (liveFailures.add(snapshot.key() + "|" + typeName)) {
                LogUtils.getLogger().error(
                        "MFCL cannot capture original {} renderer of {}", typeName, snapshot, e);
            }
        }
        // The put happens in both the success and the failure path. synchronized protects the map,
        // since even get reorders an access-ordered map.
        liveGeometry.put(key, result);
        return result;
    }

    /**
     * Replays every non-"minecraft:" custom item renderer into primitive lists. Stacks come from
     * the catalog first, then from each tab's contents and icon. A stack is probed in INVENTORY
     * mode first; when that probe finds no renderer, the stack is skipped for all four modes. Any
     * throwable that escapes the per-stack handling ends with one "bridge unavailable" diagnostic,
     * and the remaining stacks are not processed.
     */
    private void captureItemRenderers() {
        try {
            ClassLoader loader = data.loader();
            Class<?> client = loader.loadClass("net.minecraftforge.client.MinecraftForgeClient");
            loader.loadClass("net.minecraftforge.client.IItemRenderer");
            Class<?> type = loader.loadClass("net.minecraftforge.client.IItemRenderer$ItemRenderType");
            Class<?> itemStack = loader.loadClass("net.minecraft.item.ItemStack");
            // The method is resolved once and reused for every stack and mode.
            var getItemRenderer = client.getMethod("getItemRenderer", itemStack, type);
            var pipeline = new LegacyItemRendering(loader);
            // The four modes are captured in this order for each stack; only INVENTORY feeds
            // geometry and customItems.
            var modeNames = java.util.List.of("INVENTORY", "EQUIPPED",
                    "EQUIPPED_FIRST_PERSON", "ENTITY");
            var modes = new ArrayList<Object>();
            for (String name : modeNames) modes.add(type.getField(name).get(null));
            Object inventory = type.getField("INVENTORY").get(null);
            // Copy of the catalog, so that appending tab stacks below leaves the catalog
            // untouched.
            var poly141Stacks = new ArrayList<>(data.catalog());
            // Record equality on key, metadata and tag removes duplicates. A tab stack equal to a
            // catalog stack is added only once.
            var poly141StackKeys = new HashSet<RenderStack>();
            for (var stack : poly141Stacks) poly141StackKeys.add(RenderStack.of(stack));
            for (var tab : tabs) {
                for (var tabStack : tab.contents()) {
                    if (poly141StackKeys.add(RenderStack.of(tabStack))) {
                        poly141Stacks.add(tabStack);
                    }
                }
                if (tab.icon() != null
                        && poly141StackKeys.add(RenderStack.of(tab.icon()))) {
                    poly141Stacks.add(tab.icon());
                }
            }
            int progressIndex = 0;
            for (var snapshot : poly141Stacks) {
                // The index is incremented before it is shown, so messages read "1/N", "2049/N"
                // and so on, once every 2048 stacks.
                if (progressIndex++ % 2048 == 0) {
                    progress("Capturing custom item renderers ("
                            + progressIndex + "/" + poly141Stacks.size() + ")");
                }
                // Stacks with a "minecraft:" key are never captured.
                if (snapshot.key().startsWith("minecraft:")) continue;
                Object stack;
                Object probe;
                try {
                    stack = data.materialize(snapshot);
                    // The INVENTORY lookup acts as a probe. Failures here only skip this stack.
                    probe = getItemRenderer.invoke(null, stack, inventory);
                } catch (Exception | LinkageError failure) {
                    captureDiagnostics.add("item renderer lookup failed "
                            + snapshot.key() + "@" + snapshot.metadata() + ": " + failure);
                    continue;
                }
                if (probe == null) {
                    if (snapshot.key().contains("Wand")) {
                        captureDiagnostics.add("no item renderer for "
                                + snapshot.key() + "@" + snapshot.metadata());
                    }
                    continue;
                }
                for (Object renderType : modes) {
                    String modeName = ((Enum<?>) renderType).name();
                    // This lookup has no per-stack try, so an exception here reaches the outer
                    // handler and stops the whole capture.
                    Object renderer = getItemRenderer.invoke(null, stack, renderType);
                    if (renderer == null) continue;
                // Each mode gets its own frame. Primitives are read before close, and close runs
                // in a finally block.
                var frame = LegacyWorldGraphics.begin();
                boolean captureOk = true;
                try {
                    data.inLegacy(() -> {
                        pipeline.render(renderType, renderer, stack);
                        return null;
                    });
                } catch (Throwable error) {
                    captureOk = false;
                    Throwable cause = error;
                    // Walks to the deepest cause so that the diagnostic shows the legacy exception
                    // instead of reflection wrappers. The self-reference check stops the walk on a
                    // cause that points to itself.
                    while (cause.getCause() != null && cause != cause.getCause()) {
                        cause = cause.getCause();
                    }
                    captureDiagnostics.add(modeName + " item renderer failed "
                            + snapshot.key() + "@" + snapshot.metadata() + ": " + cause);
                }
                List<LegacyVertexStream.Primitive> primitives;
                try {
                    // Read before closing, because closing ends the capture.
                    primitives = frame.primitives();
                } finally {
                    try {
                        // A close failure marks the capture as failed even if rendering succeeded,
                        // so the primitives are discarded.
                        frame.close();
                    } catch (IllegalStateException error) {
                        captureOk = false;
                        captureDiagnostics.add("item capture failed to close "
                                + snapshot.key() + "@" + snapshot.metadata()
                                + ": " + error);
                    }
                }
                    // Icon resolution happens only for successful captures; a failed mode leaves
                    // no entry in either map.
                    if (!captureOk) continue;
                    primitives = resolveIcons(primitives);
                    if (modeName.equals("INVENTORY") && snapshot.key().contains("Wand")) {
                        captureDiagnostics.add("wand renderer " + snapshot.key() + "@"
                                + snapshot.metadata() + " -> " + primitives.size()
                                + " primitives");
                    }
                    // An empty result leaves no map entry, so an earlier block capture under the
                    // same key survives.
                    if (primitives.isEmpty()) continue;
                    String geometryKey = geometryKey(snapshot.key(), snapshot.metadata(),
                            snapshot.tag());
                    // Every mode is recorded here, including INVENTORY.
                    contextGeometry.put(modeName + "|" + geometryKey, primitives);
                    // Only the inventory render type becomes the item's static geometry.
                    if (modeName.equals("INVENTORY")) {
                        geometry.put(geometryKey, primitives);
                        captureDiagnostics.add("captured item renderer "
                                + snapshot.key() + "@" + snapshot.metadata() + ": "
                                + primitives.size() + " primitives, "
                                + primitives.stream().mapToInt(p -> p.vertices().size()).sum()
                                + " vertices");
                        customItems.add(snapshot.key());
                    } else {
                        captureDiagnostics.add("captured " + modeName + " "
                                + snapshot.key() + "@" + snapshot.metadata() + ": "
                                + primitives.size() + " primitives, bounds "
                                + bounds(primitives));
                    }
                }
            }
        } catch (Throwable e) {
            captureDiagnostics.add("item renderer bridge unavailable: " + e);
        }
    }

    /**
     * Identity of a stack for deduplication: the key, metadata and tag only.
     */
    private record RenderStack(String key, int metadata, String tag) {
        static RenderStack of(LegacyClientData.Stack stack) {
            return new RenderStack(stack.key(), stack.metadata(), stack.tag());
        }
    }

    /**
     * Render type given a 90 degree turn before its inventory capture.
     */
    private static final int STAIRS_RENDER_TYPE = 10;

    /**
     * Captures inventory geometry for blocks through the legacy
     * LegacyBlockRenderer.renderInventory(key, metadata, 0). If that class or method cannot be
     * loaded, the method returns with no geometry and no diagnostic. Each item whose blockKey
     * matches a captured block gets one capture per variant, stored under "itemKey@meta".
     */
    private void captureStaticGeometry() {
        Object capture;
        Method render;
        try {
            Class<?> type = data.loader().loadClass("github.com.gengyoubo.mfcl.legacy1710.LegacyBlockRenderer");
            capture = type.getConstructor().newInstance();
            render = type.getMethod("renderInventory", String.class, int.class, int.class);
        } catch (Exception unavailable) {
            return;
        }
        for (var block : blocks) {
            // Only blocks with a non-standard, non-negative render type are captured.
            if (block.renderType() == 0 || block.renderType() < 0) continue;
            // Items are matched to blocks by key. An item can only match one block, but several
            // items can share a block and each gets its own capture.
            for (var item : items) {
                if (!block.key().equals(item.blockKey())) continue;
                boolean registered = false;
                for (var variant : item.variants()) {
                    // A new frame for each variant, so geometry from one metadata value does not
                    // leak into the next.
                    var frame = LegacyWorldGraphics.begin();
                    boolean ok = false;
                    // Stairs are captured with a 90 degree yaw around the Y axis.
                    if (block.renderType() == STAIRS_RENDER_TYPE) {
                        // The turn is applied after the frame is opened and before rendering.
                        LegacyWorldGraphics.rotate(90.0, 0.0, 1.0, 0.0);
                    }
                    try {
                        // ok becomes true only when renderInventory returns Boolean.TRUE; false or
                        // null counts as not captured.
                        ok = Boolean.TRUE.equals(data.inLegacy(() ->
                                render.invoke(capture, block.key(),
                                        variant.metadata(), 0)));
                    } catch (Throwable error) {
                        var cause = error;
                        while (cause.getCause() != null && cause != cause.getCause()) cause = cause.getCause();
                        captureDiagnostics.add("capture failed " + block.key() + "@"
                                + variant.metadata() + " renderType=" + block.renderType()
                                + ": " + cause);
                    }
                    List<LegacyVertexStream.Primitive> primitives;
                    try {
                        primitives = frame.primitives();
                    } finally {
                        try {
                            frame.close();
                        } catch (IllegalStateException error) {
                            ok = false;
                            captureDiagnostics.add("block capture failed to close "
                                    + block.key() + "@" + variant.metadata() + ": " + error);
                        }
                    }
                    // Side normals are corrected only after icons resolve. An empty list after
                    // resolution is reported as unresolved instead of being stored.
                    if (ok && !primitives.isEmpty()) {
                        var resolved = LegacyVertexStream.correctSwappedSideNormals(
                                resolveIcons(primitives));
                        if (resolved.isEmpty()) {
                            captureDiagnostics.add("unresolved icons " + block.key()
                                    + "@" + variant.metadata() + " (" + primitives.size() + " primitives)");
                        } else {
                        // Same form as geometryKey with an empty tag. An INVENTORY item-renderer
                        // capture of the same untagged stack later overwrites this entry.
                        geometry.put(item.key() + "@" + variant.metadata(), resolved);
                        registered = true;
                        captureDiagnostics.add("captured " + item.key() + "@"
                                + variant.metadata() + ": " + resolved.size()
                                + " primitives, "
                                + resolved.stream().mapToInt(p -> p.vertices().size()).sum()
                                + " vertices, bounds " + bounds(resolved));
                        }
                    }
                }
                // An item is marked custom if at least one variant produced resolved geometry.
                if (registered) customItems.add(item.key());
            }
        }
    }

    private List<LegacyVertexStream.Primitive> resolveIcons(
            List<LegacyVertexStream.Primitive> primitives
    ) {
        return data.resolveIcons(primitives);
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    public Map<String, List<LegacyVertexStream.Primitive>> geometry() {
        return geometry;
    }

    public Map<String, List<LegacyVertexStream.Primitive>> contextGeometry() {
        return contextGeometry;
    }

    /**
     * For example ("mod:thing", 3, null) gives "mod:thing@3", and tag "abc" gives
     * "mod:thing@3#abc". A null tag and an empty tag give the same key.
     */
    public static String geometryKey(String key, int metadata, String tag) {
        return key + "@" + metadata + (tag == null || tag.isEmpty() ? "" : "#" + tag);
    }

    public Set<String> customItems() {
        return customItems;
    }

    /**
     * Returns a snapshot copy; later diagnostics do not appear in it.
     */
    public List<String> captureDiagnostics() {
        return List.copyOf(captureDiagnostics);
    }

    /**
     * Axis-aligned bounds of all vertices, formatted with two decimals, for diagnostics.
     */
    private static String bounds(List<LegacyVertexStream.Primitive> primitives) {
        // Minimums start at Double.MAX_VALUE and maximums at its negative, so an empty list prints
        // those extremes unchanged.
        double[] values = {
                Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE
        };
        for (var primitive : primitives) {
            for (var vertex : primitive.vertices()) {
                values[0] = Math.min(values[0], vertex.x());
                values[1] = Math.min(values[1], vertex.y());
                values[2] = Math.min(values[2], vertex.z());
                values[3] = Math.max(values[3], vertex.x());
                values[4] = Math.max(values[4], vertex.y());
                values[5] = Math.max(values[5], vertex.z());
            }
        }
        return String.format(Locale.ROOT, "[%.2f,%.2f,%.2f]-[%.2f,%.2f,%.2f]",
                values[0], values[1], values[2], values[3], values[4], values[5]
        );
    }

    /**
     * Builds all declarations in a dependency order. First the custom item keys, which
     * LegacyCreativeTabs.read needs. Then blocks, which fill oldBlocks and the mining tags. Then
     * the metadata sets from the catalog and the tabs, and finally the items, whose icon lookup
     * uses oldBlocks. Both lists are sorted by key and returned as immutable copies. Any
     * reflective failure outside the per-variant try blocks aborts the whole read.
     */
    private Declarations read() throws Exception {
        ClassLoader loader = data.loader();
        Class<?> blockClass = loader.loadClass("net.minecraft.block.Block");
        Class<?> itemClass = loader.loadClass("net.minecraft.item.Item");
        Class<?> stackClass = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> itemBlockClass = loader.loadClass("net.minecraft.item.ItemBlock");
        Class<?> iconClass = loader.loadClass("net.minecraft.util.IIcon");
        Class<?> armorClass = loader.loadClass("net.minecraft.item.ItemArmor");
        // Both registries are read as static fields and then iterated. func_148750_c turns each
        // entry into its string key.
        Object blocks = blockClass.getField("field_149771_c").get(null);
        Object itemRegistry = itemClass.getField("field_150901_e").get(null);
        Method blockKey = blocks.getClass().getMethod("func_148750_c", Object.class);
        Method itemKey = itemRegistry.getClass().getMethod("func_148750_c", Object.class);
        // Only non-null, non-"minecraft:" keys are collected.
        Set<String> registeredCustomItems = new HashSet<>();
        for (Object item : (Iterable<?>) itemRegistry) {
            String key = (String) itemKey.invoke(itemRegistry, item);
            if (key != null && !key.startsWith("minecraft:")) registeredCustomItems.add(key);
        }
        List<LegacyCreativeTabs.Tab> tabValues =
                LegacyCreativeTabs.read(data, registeredCustomItems);
        List<Block> blockValues = new ArrayList<>();
        // Blocks with a null or "minecraft:" key are skipped, so they never reach oldBlocks or the
        // mining tags.
        for (Object block : (Iterable<?>) blocks) {
            String key = (String) blockKey.invoke(blocks, block);
            if (key == null || key.startsWith("minecraft:")) continue;
            var faces = new ArrayList<List<String>>();
            // Samples all 16 metadata values and all 6 sides. A side whose icon lookup fails or
            // returns null is stored as "".
            for (int meta = 0; meta < 16; meta++) {
                var row = new ArrayList<String>();
                for (int side = 0; side < 6; side++) row.add(icon(blockClass, block, side, meta, iconClass));
                faces.add(row);
            }
            var tileMetas = new ArrayList<Integer>();
            // tileEntity on the record is true when any of the 16 metadata values reports a tile
            // entity.
            for (int meta = 0; meta < 16; meta++) {
                boolean hasTile = (Boolean) blockClass.getMethod("hasTileEntity", int.class)
                        .invoke(block, meta);
                if (hasTile) tileMetas.add(meta);
            }
            Object soundType = blockClass.getField("field_149762_H").get(block);
            Class<?> soundTypeClass = loader.loadClass("net.minecraft.block.Block$SoundType");
            // Arguments are positional. hardness comes from the private field read by number(),
            // and the resistance call gets a null entity. renderType is fetched twice: once for
            // the record and once as the argument that gives inventory3D.
            blockValues.add(new Block(key, number(blockClass, block, "field_149782_v"),
                    ((Number) blockClass.getMethod("func_149638_a",
                            loader.loadClass("net.minecraft.entity.Entity")).invoke(block, new Object[]{null}))
                            .floatValue(),
                    (Integer) blockClass.getMethod("func_149750_m").invoke(block),
                    (Boolean) blockClass.getMethod("func_149662_c").invoke(block),
                    !tileMetas.isEmpty(),
                    (Integer) blockClass.getMethod("func_149645_b").invoke(block),
                    (Boolean) data.loader().loadClass("net.minecraft.client.renderer.RenderBlocks")
                            .getMethod("func_147739_a", int.class)
                            .invoke(null, (int) (Integer) blockClass.getMethod("func_149645_b").invoke(block)),
                    faces,
                    tileMetas,
                    (Boolean) blockClass.getMethod("func_149653_t").invoke(block),
                    new Sound(
                            ((Float) soundTypeClass.getMethod("func_150497_c").invoke(soundType)),
                            ((Float) soundTypeClass.getMethod("func_150494_d").invoke(soundType)),
                            (String) soundTypeClass.getMethod("func_150495_a").invoke(soundType),
                            (String) soundTypeClass.getMethod("func_150498_e").invoke(soundType),
                            (String) soundTypeClass.getMethod("func_150496_b").invoke(soundType))));
            // Stored after the Block is built. Later item icon lookups depend on this entry.
            oldBlocks.put(key, block);
            readMining(key, blockClass, block);
        }

        var items = new ArrayList<Item>();
        // Metadata values per item key. TreeSet gives ascending, duplicate-free variants.
        Map<String, Set<Integer>> catalogVariants = new HashMap<>();
        for (var stack : data.catalog()) {
            catalogVariants.computeIfAbsent(stack.key(), ignored -> new TreeSet<>())
                    .add(stack.metadata());
        }
        for (var tab : tabValues) {
            // Creative-tab stacks contribute metadata values that the catalog may lack.
            for (var stack : tab.contents()) {
                catalogVariants.computeIfAbsent(stack.key(), ignored -> new TreeSet<>())
                        .add(stack.metadata());
            }
        }
        for (Object item : (Iterable<?>) itemRegistry) {
            String key = (String) itemKey.invoke(itemRegistry, item);
            if (key == null || key.startsWith("minecraft:")) continue;
            String blockKeyValue = null;
            if (itemBlockClass.isInstance(item)) {
                Object block = itemBlockClass.getField("field_150939_a").get(item);
                blockKeyValue = (String) blockKey.invoke(blocks, block);
            }
            var variants = new ArrayList<Variant>();
            // Every observed metadata value becomes a variant; items without any get metadata 0.
            var metas = new TreeSet<Integer>(catalogVariants.getOrDefault(key, Set.of()));
            if (metas.isEmpty()) metas.add(0);
            // Read once per item. It is clamped to 1..64 when the Item is built, so 0 becomes 1
            // and 100 becomes 64.
            int maxStack = (Integer) itemClass.getMethod("func_77639_j").invoke(item);
            int maxDamage = 0;
            for (int meta : metas) {
                Object stack = stackClass.getConstructor(itemClass, int.class, int.class)
                        .newInstance(item, 1, meta);
                String name;
                String icon;
                int tint;
                try {
                    // InvocationTargetException is a ReflectiveOperationException, so an exception
                    // thrown by the legacy method also lands in the fallback below.
                    name = (String) itemClass.getMethod("func_77667_c", stackClass).invoke(item, stack);
                    // Block items take the icon of side 2 of their block at this metadata. Other
                    // items ask the stack for pass 0 and fall back to the metadata-only icon when
                    // that returns null.
                    Object block = blockKeyValue == null ? null : oldBlocks.get(blockKeyValue);
                    Object iconObject;
                    if (block != null) {
                        iconObject = blockClass.getMethod("func_149691_a", int.class, int.class)
                                .invoke(block, 2, meta);
                    } else {
                        iconObject = itemClass.getMethod("getIcon", stackClass, int.class).invoke(item, stack, 0);
                        if (iconObject == null) iconObject = itemClass.getMethod("func_77617_a", int.class).invoke(item, meta);
                    }
                    // A missing icon becomes "".
                    icon = iconObject == null ? "" : (String) iconClass.getMethod("func_94215_i").invoke(iconObject);
                    tint = (Integer) itemClass.getMethod("func_82790_a", stackClass, int.class).invoke(item, stack, 0);
                    // maxDamage keeps the largest value seen across all metadata values.
                    maxDamage = Math.max(maxDamage,
                            (Integer) itemClass.getMethod("getMaxDamage", stackClass).invoke(item, stack));
                } catch (ReflectiveOperationException ignored) {
                    // The fallback uses the unqualified name, an empty icon and white tint
                    // 0xFFFFFF. maxDamage keeps whatever earlier variants set.
                    name = (String) itemClass.getMethod("func_77658_a").invoke(item);
                    icon = "";
                    tint = 0xFFFFFF;
                }
                var layers = new ArrayList<Layer>();
                try {
                    // Block items always get one layer, reusing the variant's icon and tint. Other
                    // items get one layer per reported render pass.
                    int passes = blockKeyValue == null ? (Integer) itemClass.getMethod("getRenderPasses", int.class)
                            .invoke(item, meta) : 1;
                    for (int pass = 0; pass < passes; pass++) {
                        Object passIcon = blockKeyValue == null ? itemClass.getMethod("getIcon",
                                stackClass, int.class).invoke(item, stack, pass) : null;
                        // A pass without an icon reuses the variant's base icon.
                        String passTexture = passIcon == null ? icon
                                : (String) iconClass.getMethod("func_94215_i").invoke(passIcon);
                        int passTint = blockKeyValue == null ? (Integer) itemClass.getMethod(
                                "func_82790_a", stackClass, int.class).invoke(item, stack, pass) : tint;
                        layers.add(new Layer(passTexture, passTint));
                    }
                } catch (ReflectiveOperationException ignored) {
                    layers.clear();
                    layers.add(new Layer(icon, tint));
                }
                variants.add(new Variant(meta, name + ".name", icon, tint, layers));
            }
            // Counts as creative when any entry in the item's creative tab array is non-null.
            boolean creative = Arrays.stream((Object[]) itemClass.getMethod("getCreativeTabs").invoke(item))
                    .anyMatch(Objects::nonNull);
            // Armour data and use-animation steps are read from a metadata-0 stack only, whatever
            // variants exist.
            Armor armor = armorClass.isInstance(item)
                    ? armor(loader, item, stackClass.getConstructor(itemClass, int.class, int.class)
                    .newInstance(item, 1, 0))
                    : null;
            // Block items never get pull steps.
            var pulls = blockKeyValue == null ? pulls(loader, item,
                    stackClass.getConstructor(itemClass, int.class, int.class)
                            .newInstance(item, 1, 0)) : List.<Pull>of();
            boolean isFull3D = false;
            boolean isRodRotation = false;
            try {
                isFull3D = (Boolean) itemClass.getMethod("func_77662_d").invoke(item);
                // Rod rotation can only be true when full3D is true; the second call is skipped
                // otherwise.
                isRodRotation = isFull3D && (Boolean) itemClass.getMethod("func_77629_n_").invoke(item);
            } catch (ReflectiveOperationException ignored) {
            }
            // Uses the value read once before the variant loop.
            items.add(new Item(key, blockKeyValue, Math.max(1, Math.min(64, maxStack)),
                    maxDamage, creative, variants, armor, pulls,
                    isFull3D, isRodRotation));
        }
        // Sorting by key makes the order independent of registry iteration order.
        blockValues.sort(Comparator.comparing(Block::key));
        items.sort(Comparator.comparing(Item::key));
        return new Declarations(List.copyOf(items), List.copyOf(blockValues), tabValues);
    }

    /**
     * Fallback texture name chosen by the armour's material index.
     */
    private static final String[] VANILLA_ARMOR =
            {"leather", "chainmail", "iron", "diamond", "gold"};

    // Reads slot, protection, textures and dye support from the legacy armour item.
    private static Armor armor(ClassLoader loader, Object item, Object stack) throws Exception {
        // Classes are loaded from the given loader on each call.
        Class<?> armorClass = loader.loadClass("net.minecraft.item.ItemArmor");
        Class<?> itemClass = loader.loadClass("net.minecraft.item.Item");
        Class<?> stackClass = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> entityClass = loader.loadClass("net.minecraft.entity.Entity");
        // The render index doubles as the slot and selects the texture layer.
        int renderIndex = armorClass.getField("field_77881_a").getInt(item);
        int protection = armorClass.getField("field_77879_b").getInt(item);
        Class<?> specialClass = loader.loadClass("net.minecraftforge.common.ISpecialArmor");
        // Items implementing ISpecialArmor report their own protection. The display slot is 3
        // minus the render index, so index 0 asks for slot 3. If that call fails, the field value
        // stays.
        if (specialClass.isInstance(item)) {
            try {
                protection = (Integer) specialClass.getMethod("getArmorDisplay",
                        loader.loadClass("net.minecraft.entity.player.EntityPlayer"),
                        stackClass, int.class).invoke(item, null, stack, 3 - renderIndex);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        int enchantability = (Integer) itemClass.getMethod("func_77619_b").invoke(item);
        Object material = armorClass.getMethod("func_82812_d").invoke(item);
        // Dyeable when the material is CLOTH, or when the item's class declares func_82814_b
        // itself instead of inheriting ItemArmor's.
        boolean dyeable = material == loader.loadClass("net.minecraft.item.ItemArmor$ArmorMaterial")
                .getField("CLOTH").get(null)
                || item.getClass().getMethod("func_82814_b", stackClass).getDeclaringClass() != armorClass;
        // True when onArmorTick is declared anywhere below the base Item class.
        boolean ticks = item.getClass().getMethod("onArmorTick", loader.loadClass("net.minecraft.world.World"),
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"), stackClass)
                .getDeclaringClass() != itemClass;
        // floorMod keeps the index in range: a field value of 7 maps to 2, "iron", and -1 maps to
        // 4, "gold".
        String fallbackName = VANILLA_ARMOR[Math.floorMod(
                armorClass.getField("field_77880_c").getInt(item), VANILLA_ARMOR.length)];
        // Render index 2 uses layer 2 and every other index uses layer 1. For example, "iron" at
        // index 0 gives ".../iron_layer_1.png".
        String texture = armorTexture(itemClass, stackClass, entityClass, item, stack,
                renderIndex, null, String.format(Locale.ROOT,
                        "minecraft:textures/models/armor/%s_layer_%d.png",
                        fallbackName, renderIndex == 2 ? 2 : 1));
        // The overlay default exists only for leather. A dyeable non-leather piece with no custom
        // overlay texture gets null.
        String overlay = dyeable ? armorTexture(itemClass, stackClass, entityClass,
                item, stack, renderIndex, "overlay",
                fallbackName.equals("leather") ? String.format(Locale.ROOT,
                        "minecraft:textures/models/armor/leather_layer_%d_overlay.png",
                        renderIndex == 2 ? 2 : 1) : null) : null;
        return new Armor(renderIndex, protection, enchantability,
                texture, overlay, dyeable, ticks);
    }

    /**
     * Asks the item's getArmorTexture with a null entity. Failures and null results give the
     * fallback.
     */
    private static String armorTexture(Class<?> itemClass, Class<?> stackClass,
                                       Class<?> entityClass, Object item, Object stack,
                                       int slot, String type, String fallback) {
        String value = null;
        try {
            value = (String) itemClass.getMethod("getArmorTexture", stackClass,
                    entityClass, int.class, String.class).invoke(item, stack, null, slot, type);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        if (value == null) return fallback;
        // Bare paths get the "minecraft:" namespace: "textures/x.png" becomes
        // "minecraft:textures/x.png", while "mod:textures/x.png" is kept.
        return value.contains(":") ? value : "minecraft:" + value;
    }

    /**
     * Samples how a bow-style item's icons change while it is being used. Only changes are
     * recorded, against the idle icons read first. Any failure adds a diagnostic and returns an
     * empty list.
     */
    private List<Pull> pulls(ClassLoader loader, Object item, Object stack) {
        try {
            Class<?> itemClass = loader.loadClass("net.minecraft.item.Item");
            Class<?> stackClass = loader.loadClass("net.minecraft.item.ItemStack");
            Class<?> playerClass = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
            Class<?> iconClass = loader.loadClass("net.minecraft.util.IIcon");
            Object action = itemClass.getMethod("func_77661_b", stackClass).invoke(item, stack);
            // Only items whose use action is named "bow" are sampled.
            if (action == null || !((Enum<?>) action).name().equals("bow")) return List.of();
            int maxTicks = (Integer) itemClass.getMethod("func_77626_a", stackClass).invoke(item, stack);
            int passes = (Integer) itemClass.getMethod("getRenderPasses", int.class).invoke(item, 0);
            Class<?> mc = loader.loadClass("net.minecraft.client.Minecraft");
            Object minecraft = mc.getMethod("func_71410_x").invoke(null);
            // The player is null when no client instance exists and is passed to getIcon as is.
            Object player = minecraft == null ? null : mc.getField("field_71439_g").get(minecraft);
            Method getIcon = itemClass.getMethod("getIcon", stackClass, int.class, playerClass, stackClass, int.class);
            var result = new ArrayList<Pull>();
            var previous = new ArrayList<String>();
            // The idle icons per pass form the baseline, so the first Pull appears only when the
            // use icons differ from them.
            for (int pass = 0; pass < passes; pass++) {
                Object icon = itemClass.getMethod("getIcon", stackClass, int.class).invoke(item, stack, pass);
                previous.add(icon == null ? "" : (String) iconClass.getMethod("func_94215_i").invoke(icon));
            }
            // At most 72 ticks are sampled. An item whose use duration is at most 0 produces no
            // steps.
            for (int ticks = 1; ticks <= Math.min(maxTicks, 72); ticks++) {
                var names = new ArrayList<String>();
                for (int pass = 0; pass < passes; pass++) {
                    // The last argument is the remaining use time. With maxTicks 72000, tick 1
                    // passes 71999.
                    Object icon = getIcon.invoke(item, stack, pass, player, stack, maxTicks - ticks);
                    names.add(icon == null ? "" : (String) iconClass.getMethod("func_94215_i").invoke(icon));
                }
                // If icons change at ticks 7 and 13 and stay the same otherwise, the result holds
                // exactly two Pulls.
                if (!names.equals(previous)) {
                    result.add(new Pull(ticks, names));
                    previous = names;
                }
            }
            return List.copyOf(result);
        } catch (ReflectiveOperationException | RuntimeException unsupported) {
            captureDiagnostics.add("held-use icons unavailable for " + item + ": " + unsupported);
            return List.of();
        }
    }

    /**
     * Name of the icon on one side and metadata of a block. "" stands for both a null icon and a
     * failed lookup.
     */
    private static String icon(Class<?> blockClass, Object block, int side, int meta,
                               Class<?> iconClass) throws Exception {
        try {
            Object icon = blockClass.getMethod("func_149691_a", int.class, int.class)
                    .invoke(block, side, meta);
            return icon == null ? "" : (String) iconClass.getMethod("func_94215_i").invoke(icon);
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * getDeclaredField finds only fields declared on type itself, not inherited ones.
     * setAccessible allows private fields.
     */
    private static float number(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(object);
    }

    public List<Item> items() {
        return items;
    }

    public List<Block> blocks() {
        return blocks;
    }

    public Map<String, List<String>> miningTags() {
        return miningTags;
    }

    /**
     * Only keys added by readMining can return true.
     */
    public boolean requiresTool(String key) {
        return toolRequired.contains(key);
    }

    /**
     * Derives tags from the block's harvest tool and level. It requires every one of the 16
     * metadata values to agree; otherwise no tag and no tool requirement is recorded. For example,
     * tool "pickaxe" at level 2 gives "mineable/pickaxe" and "needs_iron_tool".
     */
    private void readMining(String key, Class<?> blockClass, Object block) throws Exception {
        Object material = blockClass.getMethod("func_149688_o").invoke(block);
        Set<String> tools = new LinkedHashSet<>();
        Set<Integer> levels = new HashSet<>();
        // LinkedHashSet accepts null, so "no tool at every metadata" collapses to a single null
        // entry.
        for (int meta = 0; meta < 16; meta++) {
            tools.add((String) blockClass.getMethod("getHarvestTool", int.class).invoke(block, meta));
            levels.add((Integer) blockClass.getMethod("getHarvestLevel", int.class).invoke(block, meta));
        }
        if (tools.size() != 1 || levels.size() != 1) return;
        boolean materialCanBeHarvested = (Boolean) data.loader()
                .loadClass("net.minecraft.block.material.Material")
                .getMethod("func_76229_l").invoke(material);
        // Blocks whose material cannot be harvested by hand require a tool.
        if (!materialCanBeHarvested) toolRequired.add(key);
        // The tool requirement above is recorded before this check, so a level above 3 still marks
        // the block but adds no tag.
        int level = levels.iterator().next();
        if (level > 3) return;
        String tool = tools.iterator().next();
        // With no declared tool, each of the three diamond tools is tried. Every tool that mines
        // faster than 1.0 adds its tag, so one block can get several.
        if (tool == null) {
            Class<?> itemClass = data.loader().loadClass("net.minecraft.item.Item");
            for (String name : List.of("pickaxe", "axe", "shovel")) {
                // The diamond stacks are created through materialize.
                Object diamond = data.materialize(new LegacyClientData.Stack(
                        "minecraft:diamond_" + name, 0, 1, "", ""));
                Object diamondItem = data.loader().loadClass("net.minecraft.item.ItemStack")
                        .getMethod("func_77973_b").invoke(diamond);
                float speed = (Float) itemClass.getMethod("func_150893_a",
                        data.loader().loadClass("net.minecraft.item.ItemStack"), blockClass)
                        .invoke(diamondItem, diamond, block);
                if (speed > 1.0F) miningTag("mineable/" + name, key);
            }
        } else if (Set.of("pickaxe", "axe", "shovel", "hoe").contains(tool)) {
            miningTag("mineable/" + tool, key);
        }
        // Level 0 adds no "needs" tag.
        if (level >= 1 && level <= 3) {
            miningTag(level == 1 ? "needs_stone_tool"
                    : level == 2 ? "needs_iron_tool" : "needs_diamond_tool", key);
        }
    }

    /**
     * The first use of a tag creates its list. A key is appended each time, with no duplicate
     * check.
     */
    private void miningTag(String tag, String key) {
        miningTags.computeIfAbsent(tag, ignored -> new ArrayList<>()).add(key);
    }
    public List<LegacyCreativeTabs.Tab> tabs() { return tabs; }

    public ClassLoader loader() { return data.loader(); }

    /**
     * Immutable copy of the icon names currently in the layout.
     */
    public Set<String> registeredIcons() { return Set.copyOf(data.iconLayout().keySet()); }

    public byte[] iconTexture(String name) { return data.iconTexture(name); }

    public String iconTextureMetadata(String name) { return data.iconTextureMetadata(name); }

    /**
     * Runs the block's drop logic in the legacy world. When the block's class overrides
     * func_149690_a, that override runs and the spawned entities are captured as stacks. Otherwise
     * getDrops supplies the list directly. Empty or unreadable stacks are left out, and an unknown
     * key throws NullPointerException.
     */
    public List<LegacyClientData.Stack> drops(String key, int metadata, Object world,
                                              int x, int y, int z, int fortune) throws Exception {
        return data.inLegacy(() -> {
            Object block = Objects.requireNonNull(oldBlocks.get(key));
            Class<?> blockClass = data.loader().loadClass("net.minecraft.block.Block");
            Class<?> worldClass = data.loader().loadClass("net.minecraft.world.World");
            var result = new ArrayList<LegacyClientData.Stack>();
            Method native141 = blockClass.getMethod("func_149690_a", worldClass, int.class,
                    int.class, int.class, int.class, float.class, int.class);
            // The override check compares the declaring class of the method resolved on the
            // block's own class with the base Block class.
            if (block.getClass().getMethod(native141.getName(),
                    native141.getParameterTypes()).getDeclaringClass() != blockClass) {
                // Every entity handed to the consumer while the second callback runs is turned
                // into a stack snapshot.
                LegacyDeviceContainers.withDrops(entity -> {
                    Object stack = entity.getClass().getMethod("func_92059_d").invoke(entity);
                    var snapshot = data.snapshot(stack);
                    if (snapshot != null && snapshot.count() > 0) result.add(snapshot);
                }, () -> {
                    native141.invoke(block, world, x, y, z, metadata, 1.0F, fortune);
                    return null;
                });
                return List.copyOf(result);
            }
            Method method = blockClass.getMethod("getDrops", worldClass, int.class,
                    int.class, int.class, int.class, int.class);
            // The list getDrops returns is converted entry by entry. Entries with a null snapshot
            // or a count of 0 or less are skipped.
            for (Object raw : (List<?>) method.invoke(block, world, x, y, z, metadata, fortune)) {
                var snapshot = data.snapshot(raw);
                if (snapshot != null && snapshot.count() > 0) result.add(snapshot);
            }
            return List.copyOf(result);
        });
    }

    /**
     * Rolls drops with a Random seeded from seed, so the same seed replays the same draws for the
     * same block. Every drop has stack size 1 and shares one damage value.
     */
    public List<LegacyClientData.Stack> drops(String key, int metadata, long seed) throws Exception {
        return data.inLegacy(() -> {
            Object block = Objects.requireNonNull(oldBlocks.get(key));
            Class<?> blockClass = data.loader().loadClass("net.minecraft.block.Block");
            var random = new Random(seed);
            // The count is drawn first from the shared Random, and the item draws follow.
            // Reordering these calls would change the results for a given seed.
            int count = (Integer) blockClass.getMethod("func_149679_a", int.class, Random.class)
                    .invoke(block, 0, random);
            int damage = (Integer) blockClass.getMethod("func_149692_a", int.class).invoke(block, metadata);
            Class<?> itemClass = data.loader().loadClass("net.minecraft.item.Item");
            Class<?> stackClass = data.loader().loadClass("net.minecraft.item.ItemStack");
            List<LegacyClientData.Stack> result = new ArrayList<>();
            // Each iteration asks for an item again. A null item is skipped, so the list can be
            // shorter than the count.
            for (int i = 0; i < count; i++) {
                Object item = blockClass.getMethod("func_149650_a", int.class, Random.class, int.class)
                        .invoke(block, metadata, random, 0);
                if (item != null) result.add(data.snapshot(stackClass
                        .getConstructor(itemClass, int.class, int.class)
                        .newInstance(item, 1, damage)));
            }
            return List.copyOf(result);
        });
    }
}
