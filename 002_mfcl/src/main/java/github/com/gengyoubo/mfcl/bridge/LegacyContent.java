/*
 * Reads the mod-added (non-"minecraft:") blocks, items and creative tabs from a legacy game
 * runtime through reflection, and turns them into immutable records: item variants, render layers,
 * armor data and bow-pull icon frames. It then captures render geometry, both from a legacy block
 * renderer and from the item renderers that Forge registers, into maps keyed by geometryKey. The
 * constructor's order is required: read must fill items, blocks and tabs before either capture
 * pass can walk them. After construction, captureLive renders single stacks on demand into a
 * bounded cache, and the two drops methods query the runtime block objects that read kept in
 * oldBlocks. Each reflective call into the legacy runtime goes through data.inLegacy, and capture
 * problems are gathered as text in captureDiagnostics rather than thrown.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * Built once by its constructor. The geometry maps, customItems and captureDiagnostics are filled
 * only during construction, while liveGeometry and liveFailures keep growing as captureLive is
 * called.
 */
public final class LegacyContent {

    /**
     * Provides the legacy class loader, the stack catalog, stack materializing and snapshotting,
     * icon resolution and the inLegacy wrapper that every runtime call here goes through.
     */
    private final LegacyClientData data;
    /**
     * Sorted by key and made unmodifiable by read; blocks follows the same rule, while tabs is
     * kept as LegacyCreativeTabs.read returned it.
     */
    private final List<Item> items;
    private final List<Block> blocks;
    private final List<LegacyCreativeTabs.Tab> tabs;

    /**
     * One render pass of an item variant: the icon name reported by the runtime and its tint
     * color.
     */
    public record Layer(String icon, int color) {}

    /**
     * One metadata value of an item. The icon and color hold the pass-0 values, and the layers
     * hold one entry per render pass.
     */
    public record Variant(int metadata, String nameKey, String icon, int color,
                          List<Layer> layers) {
        public Variant { layers = List.copyOf(layers); }
    }

    /**
     * The slot, the protection points (possibly replaced by the ISpecialArmor display value) and
     * the texture paths. The overlay is null unless the armor is dyeable.
     */
    public record Armor(int slot, int protection, int enchantability,
                        String texture, String overlay, boolean dyeable, boolean ticks) {}

    /**
     * The per-pass icon names that apply once the item has been in use for the given number of
     * ticks.
     */
    public record Pull(int ticks, List<String> icons) {
        public Pull { icons = List.copyOf(icons); }
    }

    /**
     * blockKey is null for items that are not an ItemBlock. stackLimit is clamped to 1..64, and
     * maxDamage is the highest value seen over all variants.
     */
    public record Item(String key, String blockKey, int stackLimit, int maxDamage,
                       boolean creative, List<Variant> variants, Armor armor,
                       List<Pull> pulls, boolean full3D, boolean rodRotation) {
        public Item { variants = List.copyOf(variants); pulls = List.copyOf(pulls); }
    }

    /**
     * faces holds 16 metadata rows of 6 side icon names each, with "" where there is no icon.
     * tileMetas lists the metadata values that report a tile entity.
     */
    public record Block(String key, float hardness, float resistance, int light,
                        boolean opaque, boolean tileEntity, int renderType, boolean inventory3D,
                        List<List<String>> faces, List<Integer> tileMetas) {
        public Block {
            // Copies each inner side list as well as the outer list, so the whole face table is
            // unmodifiable.
            faces = faces.stream().map(List::copyOf).toList();
            tileMetas = List.copyOf(tileMetas);
        }
        /**
         * True only for render type 0 with no tile entity at any metadata.
         */
        public boolean simple() { return renderType == 0 && !tileEntity; }
        public boolean hasTile(int metadata) { return tileMetas.contains(metadata); }
        /**
         * Returns the value that read got from the RenderBlocks static check on this block's
         * render type.
         */
        public boolean blockModel() { return inventory3D; }
    }

    /**
     * Maps a block key to its live runtime block object. read fills it, and the drops methods look
     * blocks up here.
     */
    private final Map<String, Object> oldBlocks = new HashMap<>();
    /**
     * Holds inventory geometry keyed like geometryKey. Static block captures use item key@metadata
     * with no tag, and inventory item-renderer captures use the full key.
     */
    private final Map<String, List<LegacyVertexStream.Primitive>> geometry = new LinkedHashMap<>();
    /**
     * Holds item-renderer captures for all four render types, keyed as "TYPE|" plus geometryKey,
     * for example "ENTITY|mod:x@0".
     */
    private final Map<String, List<LegacyVertexStream.Primitive>> contextGeometry =
            new LinkedHashMap<>();
    /**
     * Item keys that received any static or INVENTORY geometry, kept in insertion order.
     */
    private final Set<String> customItems = new LinkedHashSet<>();
    /**
     * Free-text notes from every capture pass. Callers only get copies through
     * captureDiagnostics().
     */
    private final List<String> captureDiagnostics = new ArrayList<>();
    // Live captures are keyed by type|item@metadata#tag and kept in an LRU cache
    // bounded to 256 entries.
    private final Map<String, List<LegacyVertexStream.Primitive>> liveGeometry =
            new LinkedHashMap<>(64, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<String, List<LegacyVertexStream.Primitive>> eldest) {
                    // Runs after each put. Because the map is access-ordered, both reads and
                    // writes in captureLive refresh an entry, so the 257th distinct key pushes out
                    // the one used least recently.
                    return size() > 256;
                }
            };
    /**
     * Holds "key|TYPE" pairs that have already been logged, so repeated failures of one item and
     * render type produce a single error whatever the metadata or tag.
     */
    private final Set<String> liveFailures = new java.util.HashSet<>();

    /**
     * Only a failure in read propagates. Both capture passes catch their own failures and record
     * them in diagnostics, or silently skip when the block renderer class is absent.
     */
    public LegacyContent(LegacyClientData data) throws Exception {
        this.data = data;
        progress("Reading legacy blocks, item variants and creative tabs");
        Declarations declarations = data.inLegacy(this::read);
        items = declarations.items;
        blocks = declarations.blocks;
        tabs = declarations.tabs;
        progress("Capturing inventory block models (" + blocks.size() + " blocks)");
        // Runs before captureItemRenderers. An INVENTORY item-renderer capture of a tagless stack
        // produces the same key as a static capture, so the later put replaces the static
        // geometry.
        captureStaticGeometry();
        progress("Capturing custom item renderers");
        captureItemRenderers();
    }

    /**
     * Always logs the message. Pushing it to the Forge startup screen is best effort: a
     * RuntimeException or LinkageError there is swallowed so that progress reporting cannot stop
     * loading.
     */
    private static void progress(String message) {
        com.mojang.logging.LogUtils.getLogger().info("MFCL content: {}", message);
        try {
            net.minecraftforge.fml.loading.progress.StartupNotificationManager
                    .addModMessage("MFCL: " + message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Captures the original IItemRenderer output of one stack, cached per render type. */
    public synchronized List<LegacyVertexStream.Primitive> captureLive(
            LegacyClientData.Stack snapshot, String typeName) {
        // Example: type "EQUIPPED" with stack mod:x, metadata 3 and tag "t" gives
        // "EQUIPPED|mod:x@3#t". The method is synchronized because even a get reorders the
        // access-ordered map.
        String key = typeName + "|" + geometryKey(snapshot.key(), snapshot.metadata(),
                snapshot.tag());
        List<LegacyVertexStream.Primitive> cached = liveGeometry.get(key);
        // Empty lists are cached as well, so a stack with no renderer or a failed render is not
        // retried until its entry is evicted.
        if (cached != null) return cached;
        List<LegacyVertexStream.Primitive> captured = List.of();
        try {
            captured = data.inLegacy(() -> {
                ClassLoader loader = data.loader();
                Class<?> renderType = loader.loadClass(
                        "net.minecraftforge.client.IItemRenderer$ItemRenderType");
                // typeName must be the exact name of an ItemRenderType constant. Any other name
                // makes getField throw, and the catch below leaves the result empty.
                Object type = renderType.getField(typeName).get(null);
                Object stack = data.materialize(snapshot);
                Object renderer = loader.loadClass("net.minecraftforge.client.MinecraftForgeClient")
                        .getMethod("getItemRenderer", loader.loadClass("net.minecraft.item.ItemStack"),
                                renderType).invoke(null, stack, type);
                if (renderer == null) return List.<LegacyVertexStream.Primitive>of();
                // The frame is closed by try-with-resources only after its primitives have been
                // read and resolved inside the block.
                try (var frame = LegacyWorldGraphics.begin()) {
                    new LegacyItemRendering(loader).render(type, renderer, stack);
                    return resolveIcons(frame.primitives());
                }
            });
        } catch (Exception | LinkageError e) {
            // Set.add returns false for a pair already seen, which limits logging to once per item
            // key and render type.
            if (liveFailures.add(snapshot.key() + "|" + typeName)) {
                LogUtils.getLogger().error(
                        "MFCL cannot capture original {} renderer of {}",
                        typeName, snapshot, e);
            }
        }
        // Stores the result even when it is empty, which is how failures are cached.
        liveGeometry.put(key, captured);
        return captured;
    }

    /**
     * Walks the catalog plus tab contents and tab icons, skips vanilla keys, and keeps only stacks
     * that have an INVENTORY renderer. Each of those is rendered under all four render types, and
     * every non-empty, fully completed frame is recorded. Anything thrown outside the per-stack
     * guards ends the whole pass and is reported as "bridge unavailable".
     */
    private void captureItemRenderers() {
        try {
            ClassLoader loader = data.loader();
            Class<?> forgeClient = loader.loadClass("net.minecraftforge.client.MinecraftForgeClient");
            // Loading the interface here makes a runtime without IItemRenderer fail up front, and
            // the outer catch turns that into a single diagnostic.
            loader.loadClass("net.minecraftforge.client.IItemRenderer");
            Class<?> renderType = loader.loadClass("net.minecraftforge.client.IItemRenderer$ItemRenderType");
            Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
            Method getRenderer = forgeClient.getMethod(
                    "getItemRenderer", stackType, renderType);
            LegacyItemRendering pipeline = new LegacyItemRendering(loader);
            ArrayList<Object> renderTypes = new ArrayList<>();
            for (String name : List.of("INVENTORY", "EQUIPPED",
                    "EQUIPPED_FIRST_PERSON", "ENTITY")) {
                renderTypes.add(renderType.getField(name).get(null));
            }
            Object inventory = renderType.getField("INVENTORY").get(null);
            ArrayList<LegacyClientData.Stack> stacks =
                    new ArrayList<>(data.catalog());
            // The catalogue is extended with every creative tab entry and tab icon.
            HashSet<RenderStack> seen = new HashSet<>();
            // The catalog seeds the seen set, so a tab entry with the same key, metadata and tag
            // is not added twice. RenderStack ignores the count and every other field.
            for (LegacyClientData.Stack stack : stacks) seen.add(RenderStack.of(stack));
            for (LegacyCreativeTabs.Tab tab : tabs) {
                for (LegacyClientData.Stack entry : tab.contents()) {
                    if (seen.add(RenderStack.of(entry))) stacks.add(entry);
                }
                // Tabs may have no icon, and an icon already present in the catalog or in an
                // earlier tab is skipped.
                if (tab.icon() != null && seen.add(RenderStack.of(tab.icon()))) {
                    stacks.add(tab.icon());
                }
            }
            int processed = 0;
            for (LegacyClientData.Stack snapshot : stacks) {
                // The post-increment makes the first message read "(1/N)" and the next "(2049/N)",
                // so one message appears every 2048 stacks.
                if ((processed++ % 2048) == 0) {
                    progress("Capturing custom item renderers (" + processed
                            + "/" + stacks.size() + ")");
                }
                if (snapshot.key().startsWith("minecraft:")) continue;
                Object stack;
                Object inventoryRenderer;
                // A failure to build the stack or to look up its renderer is noted, and only that
                // stack is skipped.
                try {
                    stack = data.materialize(snapshot);
                    inventoryRenderer = getRenderer.invoke(null, stack, inventory);
                } catch (Exception | LinkageError failure) {
                    captureDiagnostics.add("item renderer lookup failed "
                            + snapshot.key() + "@" + snapshot.metadata() + ": " + failure);
                    continue;
                }
                // A stack without an INVENTORY renderer is skipped for all four types, even if
                // another type would have a renderer. Only keys containing "Wand" get a note about
                // this.
                if (inventoryRenderer == null) {
                    if (snapshot.key().contains("Wand")) {
                        captureDiagnostics.add("no item renderer for "
                                + snapshot.key() + "@" + snapshot.metadata());
                    }
                    continue;
                }
                for (Object renderTypeValue : renderTypes) {
                    String typeName = ((Enum<?>) renderTypeValue).name();
                    Object renderer = getRenderer.invoke(null, stack, renderTypeValue);
                    if (renderer == null) continue;
                    // A frame is begun before each render and is always closed in the finally
                    // below, whether or not the render succeeded.
                    var frame = LegacyWorldGraphics.begin();
                    boolean complete = false;
                    try {
                        // Runs through inLegacy, which takes a value-returning callable, hence the
                        // null return.
                        data.inLegacy(() -> {
                            pipeline.render(renderTypeValue, renderer, stack);
                            return null;
                        });
                        complete = true;
                    } catch (Throwable failure) {
                        // Follows the cause chain to its deepest link, and the identity check
                        // stops on a self-referencing cause. For example, a wrapper exception
                        // around a RuntimeException around an NPE records the NPE.
                        Throwable cause = failure;
                        while (cause.getCause() != null && cause != cause.getCause()) {
                            cause = cause.getCause();
                        }
                        captureDiagnostics.add(typeName + " item renderer failed "
                                + snapshot.key() + "@" + snapshot.metadata()
                                + ": " + cause);
                    }
                    List<LegacyVertexStream.Primitive> captured;
                    try {
                        // Primitives are read even after a failed render so that close still runs.
                        // A close that throws IllegalStateException marks the capture incomplete.
                        captured = frame.primitives();
                    } finally {
                        try {
                            frame.close();
                        } catch (IllegalStateException failure) {
                            complete = false;
                            captureDiagnostics.add("item capture failed to close "
                                    + snapshot.key() + "@" + snapshot.metadata()
                                    + ": " + failure);
                        }
                    }
                    // Incomplete frames are discarded without resolving their icons.
                    if (!complete) continue;
                    captured = resolveIcons(captured);
                    if (typeName.equals("INVENTORY") && snapshot.key().contains("Wand")) {
                        captureDiagnostics.add("wand renderer "
                                + snapshot.key() + "@" + snapshot.metadata()
                                + " -> " + captured.size() + " primitives");
                    }
                    // An empty capture stores nothing, so no key appears for that type and stack.
                    if (captured.isEmpty()) continue;
                    String key = geometryKey(snapshot.key(), snapshot.metadata(),
                            snapshot.tag());
                    // Every type goes into contextGeometry, but only INVENTORY captures also feed
                    // geometry and customItems.
                    contextGeometry.put(typeName + "|" + key, captured);
                    if (typeName.equals("INVENTORY")) {
                        geometry.put(key, captured);
                        captureDiagnostics.add("captured item renderer "
                                + snapshot.key() + "@" + snapshot.metadata() + ": "
                                + captured.size() + " primitives, "
                                + captured.stream().mapToInt(p-> p.vertices().size()).sum()
                                + " vertices");
                        customItems.add(snapshot.key());
                    } else {
                        captureDiagnostics.add("captured " + typeName + " "
                                + snapshot.key() + "@" + snapshot.metadata() + ": "
                                + captured.size() + " primitives, bounds "
                                + bounds(captured));
                    }
                }
            }
        } catch (Throwable unavailable) {
            captureDiagnostics.add("item renderer bridge unavailable: " + unavailable);
        }
    }

    /**
     * Identity used to de-duplicate stacks: key, metadata and tag only.
     */
    private record RenderStack(String key, int metadata, String tag) {
        static RenderStack of(LegacyClientData.Stack stack) {
            return new RenderStack(stack.key(), stack.metadata(), stack.tag());
        }
    }

    /**
     * Builds LegacyBlockRenderer through the legacy loader and returns without any diagnostic when
     * it cannot. For each block with a positive render type, it scans all items for those whose
     * blockKey matches. It then renders every variant's metadata in inventory form and stores the
     * resolved primitives under item key@metadata.
     */
    private void captureStaticGeometry() {
        Object renderer;
        java.lang.reflect.Method render;
        try {
            Class<?> type = data.loader().loadClass(
                    "github.com.gengyoubo.mfcl.legacy1710.LegacyBlockRenderer");
            renderer = type.getConstructor().newInstance();
            render = type.getMethod("renderInventory", String.class, int.class, int.class);
        } catch (Exception unavailable) {
            return;
        }
        for (Block block : blocks) {
            // Render types 0 and below are skipped and get no static capture.
            if (block.renderType() == 0 || block.renderType() < 0) continue;
            for (Item item : items) {
                if (!block.key().equals(item.blockKey())) continue;
                boolean rendered = false;
                for (Variant variant : item.variants()) {
                    var frame = LegacyWorldGraphics.begin();
                    boolean drawn = false;
                    try {
                        // Boolean.TRUE.equals treats a null or non-Boolean return from
                        // renderInventory as not drawn.
                        drawn = Boolean.TRUE.equals(data.inLegacy(
                                () -> render.invoke(renderer, block.key(), variant.metadata(), 0)));
                    } catch (Throwable failure) {
                        Throwable cause = failure;
                        while (cause.getCause() != null && cause != cause.getCause()) {
                            cause = cause.getCause();
                        }
                        captureDiagnostics.add("capture failed " + block.key()
                                + "@" + variant.metadata() + " renderType="
                                + block.renderType() + ": " + cause);
                    }
                    List<LegacyVertexStream.Primitive> captured;
                    try {
                        captured = frame.primitives();
                    } finally {
                        try {
                            frame.close();
                        } catch (IllegalStateException failure) {
                            drawn = false;
                            captureDiagnostics.add("block capture failed to close "
                                    + block.key() + "@" + variant.metadata()
                                    + ": " + failure);
                        }
                    }
                    // A capture counts only if the renderer reported drawing, the frame closed
                    // cleanly and at least one primitive came out.
                    if (!drawn || captured.isEmpty()) continue;
                    List<LegacyVertexStream.Primitive> resolved = resolveIcons(captured);
                    // If icon resolution leaves nothing, the capture is noted as unresolved
                    // instead of stored.
                    if (resolved.isEmpty()) {
                        captureDiagnostics.add("unresolved icons " + block.key()
                                + "@" + variant.metadata() + " (" + captured.size()
                                + " primitives)");
                        continue;
                    }
                    // Produces the same string as geometryKey with a null tag.
                    geometry.put(item.key() + "@" + variant.metadata(), resolved);
                    captureDiagnostics.add("captured " + item.key() + "@" + variant.metadata()
                            + ": " + resolved.size() + " primitives, " +
                            resolved.stream().mapToInt(p-> p.vertices().size()).sum()
                            + " vertices, bounds " + bounds(resolved));
                    rendered = true;
                }
                // The item counts as custom if any one of its variants produced geometry.
                if (rendered) {
                    customItems.add(item.key());
                }
            }
        }
    }

    private List<LegacyVertexStream.Primitive> resolveIcons(
            List<LegacyVertexStream.Primitive> primitives) {
        return data.resolveIcons(primitives);
    }

    /**
     * Returns the internal map itself rather than a copy, as contextGeometry() and customItems()
     * also do.
     */
    public Map<String, List<LegacyVertexStream.Primitive>> geometry() { return geometry; }

    public Map<String, List<LegacyVertexStream.Primitive>> contextGeometry() {
        return contextGeometry;
    }

    /**
     * Examples: ("mod:x", 2, null) and ("mod:x", 2, "") both give "mod:x@2", while tag "a" gives
     * "mod:x@2#a".
     */
    public static String geometryKey(String key, int metadata, String tag) {
        return key + "@" + metadata + (tag == null || tag.isEmpty() ? "" : "#" + tag);
    }

    public Set<String> customItems() { return customItems; }
    public List<String> captureDiagnostics() { return List.copyOf(captureDiagnostics); }

    /**
     * Finds the min and max over all vertices of all primitives. With no vertices, the sentinel
     * extremes are printed as they are. Locale.ROOT keeps the decimal point independent of the
     * system locale.
     */
    private static String bounds(List<LegacyVertexStream.Primitive> primitives) {
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (var primitive : primitives) for (var vertex : primitive.vertices()) {
            box[0] = Math.min(box[0], vertex.x()); box[1] = Math.min(box[1], vertex.y());
            box[2] = Math.min(box[2], vertex.z()); box[3] = Math.max(box[3], vertex.x());
            box[4] = Math.max(box[4], vertex.y()); box[5] = Math.max(box[5], vertex.z());
        }
        return String.format(java.util.Locale.ROOT, "[%.2f,%.2f,%.2f]-[%.2f,%.2f,%.2f]",
                box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    private record Declarations(List<Item> items, List<Block> blocks,
                                List<LegacyCreativeTabs.Tab> tabs) {}

    /**
     * Must run inside data.inLegacy. It collects the non-vanilla item keys first because
     * LegacyCreativeTabs.read needs them, and the tabs must exist before items so that tab
     * metadata can add variants. Blocks are read before items so that oldBlocks can supply block
     * icons to ItemBlock items.
     */
    private Declarations read() throws Exception {
        ClassLoader loader = data.loader();
        Class<?> blockType = loader.loadClass("net.minecraft.block.Block");
        Class<?> itemType = loader.loadClass("net.minecraft.item.Item");
        Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> itemBlock = loader.loadClass("net.minecraft.item.ItemBlock");
        Class<?> iconType = loader.loadClass("net.minecraft.util.IIcon");
        Class<?> armorType = loader.loadClass("net.minecraft.item.ItemArmor");
        // Both registries come from static fields. Their key lookup method is found on each
        // registry's own runtime class with an Object parameter and is reused in both loops below.
        Object blockRegistry = blockType.getField("field_149771_c").get(null);
        Object itemRegistry = itemType.getField("field_150901_e").get(null);
        Method blockKey = blockRegistry.getClass().getMethod("func_148750_c", Object.class);
        Method itemKey = itemRegistry.getClass().getMethod("func_148750_c", Object.class);
        // All non-vanilla item keys are passed to the creative tab reader.
        Set<String> customItems = new HashSet<>();
        for (Object item : (Iterable<?>) itemRegistry) {
            String key = (String) itemKey.invoke(itemRegistry, item);
            if (key != null && !key.startsWith("minecraft:")) customItems.add(key);
        }
        List<LegacyCreativeTabs.Tab> tabValues = LegacyCreativeTabs.read(data, customItems);

        ArrayList<Block> blockValues = new ArrayList<>();
        for (Object block : (Iterable<?>) blockRegistry) {
            String key = (String) blockKey.invoke(blockRegistry, block);
            if (key == null || key.startsWith("minecraft:")) continue;
            ArrayList<List<String>> faces = new ArrayList<>();
            // Queries 16 metadata values times 6 sides, which is 96 icon names per block, through
            // icon().
            for (int meta = 0; meta < 16; meta++) {
                ArrayList<String> sides = new ArrayList<>();
                for (int side = 0; side < 6; side++)
                    sides.add(icon(blockType, block, side, meta, iconType));
                faces.add(sides);
            }
            ArrayList<Integer> tileMetas = new ArrayList<>();
            for (int meta = 0; meta < 16; meta++) {
                if ((Boolean) blockType.getMethod("hasTileEntity", int.class)
                        .invoke(block, meta)) tileMetas.add(meta);
            }
            // Argument order: hardness from a declared float field, resistance from a method
            // called with a null Entity, then light, opaque, tile entity (true if any metadata
            // reported one), render type and the RenderBlocks check on that render type. The null
            // goes in an Object[] because invoke treats a bare null as an empty argument list.
            blockValues.add(new Block(key, number(blockType, block, "field_149782_v"),
                    ((Number) blockType.getMethod("func_149638_a", loader.loadClass("net.minecraft.entity.Entity"))
                            .invoke(block, new Object[]{null})).floatValue(),
                    (Integer) blockType.getMethod("func_149750_m").invoke(block),
                    (Boolean) blockType.getMethod("func_149662_c").invoke(block), !tileMetas.isEmpty(),
                    (Integer) blockType.getMethod("func_149645_b").invoke(block),
                    (Boolean) data.loader().loadClass("net.minecraft.client.renderer.RenderBlocks")
                            .getMethod("func_147739_a", int.class)
                            .invoke(null, (Integer) blockType.getMethod("func_149645_b")
                                    .invoke(block)),
                    faces, tileMetas));
            oldBlocks.put(key, block);
        }

        ArrayList<Item> itemValues = new ArrayList<>();
        // Gathers metadata from the catalog and from tab contents into sorted sets. The union
        // decides which variants each item gets.
        HashMap<String, Set<Integer>> metadataByItem = new HashMap<>();
        for (LegacyClientData.Stack stack : data.catalog()) {
            metadataByItem.computeIfAbsent(stack.key(), ignored -> new TreeSet<>()).add(stack.metadata());
        }
        for (LegacyCreativeTabs.Tab tab : tabValues) {
            for (LegacyClientData.Stack stack : tab.contents()) {
                metadataByItem.computeIfAbsent(stack.key(), ignored -> new TreeSet<>()).add(stack.metadata());
            }
        }
        for (Object item : (Iterable<?>) itemRegistry) {
            String key = (String) itemKey.invoke(itemRegistry, item);
            if (key == null || key.startsWith("minecraft:")) continue;
            String linkedBlock = null;
            if (itemBlock.isInstance(item)) {
                linkedBlock = (String) blockKey.invoke(blockRegistry,
                        itemBlock.getField("field_150939_a").get(item));
            }
            ArrayList<Variant> variants = new ArrayList<>();
            // Copies into a TreeSet so variants come out in ascending metadata order. An item seen
            // nowhere still gets metadata 0.
            TreeSet<Integer> metas = new TreeSet<>(metadataByItem.getOrDefault(key, Set.of()));
            if (metas.isEmpty()) metas.add(0);
            int limit = (Integer) itemType.getMethod("func_77639_j").invoke(item);
            int damage = 0;
            for (int meta : metas) {
                Object stack = stackType.getConstructor(itemType, int.class, int.class)
                        .newInstance(item, 1, meta);
                String name;
                String texture;
                int color;
                try {
                    name = (String) itemType.getMethod("func_77667_c", stackType).invoke(item, stack);
                    Object block = linkedBlock == null ? null : oldBlocks.get(linkedBlock);
                    Object icon;
                    // ItemBlock items take their linked block's side-2 icon for the metadata.
                    // Other items try the stack-and-pass icon method first and fall back to the
                    // metadata icon method.
                    if (block != null) {
                        icon = blockType.getMethod("func_149691_a", int.class, int.class)
                                .invoke(block, 2, meta);
                    } else {
                        icon = itemType.getMethod("getIcon", stackType, int.class).invoke(item, stack, 0);
                        if (icon == null) {
                            icon = itemType.getMethod("func_77617_a", int.class).invoke(item, meta);
                        }
                    }
                    texture = icon == null ? "" : (String) iconType.getMethod("func_94215_i").invoke(icon);
                    color = (Integer) itemType.getMethod("func_82790_a", stackType, int.class)
                            .invoke(item, stack, 0);
                    // maxDamage keeps the largest value over all metadata values tried.
                    damage = Math.max(damage, (Integer) itemType.getMethod("getMaxDamage", stackType).invoke(item, stack));
                } catch (ReflectiveOperationException missingEnumerateMethod) {
                    name = (String) itemType.getMethod("func_77658_a").invoke(item);
                    texture = "";
                    color = 0xffffff;
                }
                ArrayList<Layer> layers = new ArrayList<>();
                try {
                    // Block items always get one pass. Other items ask getRenderPasses for this
                    // metadata.
                    int passes = linkedBlock == null
                            ? (Integer) itemType.getMethod("getRenderPasses", int.class).invoke(item, meta)
                            : 1;
                    for (int pass = 0; pass < passes; pass++) {
                        Object icon = linkedBlock == null
                                ? itemType.getMethod("getIcon", stackType, int.class)
                                .invoke(item, stack, pass) : null;
                        // A pass without its own icon reuses the variant texture, which always
                        // happens for block items.
                        String layerIcon = icon == null ? texture
                                : (String) iconType.getMethod("func_94215_i").invoke(icon);
                        int layerColor = linkedBlock == null
                                ? (Integer) itemType.getMethod("func_82790_a", stackType, int.class)
                                .invoke(item, stack, pass) : color;
                        layers.add(new Layer(layerIcon, layerColor));
                    }
                } catch (ReflectiveOperationException unavailableInThisPort) {
                    // Discards any layers added before the failure, so the variant ends up with
                    // exactly one layer.
                    layers.clear();
                    layers.add(new Layer(texture, color));
                }
                // Example: a name of "item.foo" gives the key "item.foo.name".
                variants.add(new Variant(meta, name + ".name", texture, color, layers));
            }
            // The item counts as creative when the returned tab array holds at least one non-null
            // tab.
            boolean creative = Arrays.stream((Object[]) itemType.getMethod("getCreativeTabs").invoke(item))
                    .anyMatch(java.util.Objects::nonNull);
            Armor armor = armorType.isInstance(item) ? armor(loader, item,
                    stackType.getConstructor(itemType, int.class, int.class)
                            .newInstance(item, 1, 0)) : null;
            // Pull frames are read only for items that are not an ItemBlock, using a fresh count-1
            // stack at metadata 0, as armor does.
            List<Pull> pulls = linkedBlock == null ? pulls(loader, item,
                    stackType.getConstructor(itemType, int.class, int.class)
                            .newInstance(item, 1, 0)) : List.of();
            boolean full3D = false;
            boolean rodRotation = false;
            // Both flags stay false when either lookup fails, and rodRotation is queried only when
            // full3D is true.
            try {
                full3D = (Boolean) itemType.getMethod("func_77662_d").invoke(item);
                rodRotation = full3D && (Boolean) itemType.getMethod("func_77629_n_").invoke(item);
            } catch (ReflectiveOperationException unavailableInThisPort) {
            }
            // Example: a limit of 0 becomes 1, and 100 becomes 64.
            itemValues.add(new Item(key, linkedBlock, Math.max(1, Math.min(64, limit)), damage,
                    creative, variants, armor, pulls, full3D, rodRotation));
        }
        // Sorting by key gives an order that does not depend on how the registries iterate.
        blockValues.sort(Comparator.comparing(Block::key));
        itemValues.sort(Comparator.comparing(Item::key));
        return new Declarations(List.copyOf(itemValues), List.copyOf(blockValues), tabValues);
    }

    /**
     * Indexed by floorMod of an int armor field. For example, 7 selects "iron" and -1 selects
     * "gold".
     */
    private static final String[] VANILLA_ARMOR = {
            "leather", "chainmail", "iron", "diamond", "gold"};

    /**
     * Static because it writes nothing to this instance. Failures other than the guarded
     * special-armor and texture calls propagate to read.
     */
    private static Armor armor(ClassLoader loader, Object item, Object stack)
            throws Exception {
        Class<?> armorType = loader.loadClass("net.minecraft.item.ItemArmor");
        Class<?> itemType = loader.loadClass("net.minecraft.item.Item");
        Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> entityType = loader.loadClass("net.minecraft.entity.Entity");
        int slot = armorType.getField("field_77881_a").getInt(item);
        int points = armorType.getField("field_77879_b").getInt(item);
        Class<?> special = loader.loadClass("net.minecraftforge.common.ISpecialArmor");
        // For ISpecialArmor items, the points come from getArmorDisplay with a null player and
        // index 3 - slot, so slot 0 asks for 3. Any failure keeps the field value.
        if (special.isInstance(item)) {
            try {
                points = (Integer) special.getMethod("getArmorDisplay",
                        loader.loadClass("net.minecraft.entity.player.EntityPlayer"),
                        stackType, int.class).invoke(item, null, stack, 3 - slot);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        int enchantability = (Integer) itemType.getMethod("func_77619_b").invoke(item);
        Object material = armorType.getMethod("func_82812_d").invoke(item);
        // Dyeable if the material is CLOTH, or if the method found by that name is declared by
        // some class other than ItemArmor itself.
        boolean dyeable = material == loader.loadClass(
                "net.minecraft.item.ItemArmor$ArmorMaterial").getField("CLOTH").get(null)
                || item.getClass().getMethod("func_82814_b", stackType)
                .getDeclaringClass() != armorType;
        // True when the item's onArmorTick is declared below the base Item class.
        boolean ticks = item.getClass().getMethod("onArmorTick",
                loader.loadClass("net.minecraft.world.World"),
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"), stackType)
                .getDeclaringClass() != itemType;
        String prefix = VANILLA_ARMOR[Math.floorMod(
                armorType.getField("field_77880_c").getInt(item), VANILLA_ARMOR.length)];
        // The fallback uses layer 2 only for slot 2. Example: prefix "iron" with slot 2 gives
        // ".../iron_layer_2.png".
        String texture = armorTexture(itemType, stackType, entityType, item, stack, slot,
                null, String.format(java.util.Locale.ROOT,
                        "minecraft:textures/models/armor/%s_layer_%d.png",
                        prefix, slot == 2 ? 2 : 1));
        // Non-dyeable armor gets no overlay. Dyeable armor without the "leather" prefix has a null
        // fallback, so it keeps an overlay only if the item supplies one.
        String overlay = !dyeable ? null : armorTexture(itemType, stackType, entityType,
                item, stack, slot, "overlay", prefix.equals("leather")
                        ? String.format(java.util.Locale.ROOT,
                        "minecraft:textures/models/armor/leather_layer_%d_overlay.png",
                        slot == 2 ? 2 : 1) : null);
        return new Armor(slot, points, enchantability, texture, overlay, dyeable, ticks);
    }

    /**
     * Asks the item with a null entity. Any failure or null result yields the fallback, and a path
     * without ":" gets the "minecraft:" prefix, for example "textures/a.png" becomes
     * "minecraft:textures/a.png".
     */
    private static String armorTexture(Class<?> itemType, Class<?> stackType,
                                       Class<?> entityType, Object item, Object stack,
                                       int slot, String type, String fallback) {
        String texture = null;
        try {
            texture = (String) itemType.getMethod("getArmorTexture", stackType,
                    entityType, int.class, String.class)
                    .invoke(item, stack, null, slot, type);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        if (texture == null) return fallback;
        return texture.contains(":") ? texture : "minecraft:" + texture;
    }

    /**
     * Not static, unlike armor, because failures are written to captureDiagnostics. Only items
     * whose use action is named "bow" get frames; all others return an empty list.
     */
    private List<Pull> pulls(ClassLoader loader, Object item, Object stack) {
        try {
            Class<?> itemType = loader.loadClass("net.minecraft.item.Item");
            Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
            Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
            Class<?> iconType = loader.loadClass("net.minecraft.util.IIcon");
            Object action = itemType.getMethod("func_77661_b", stackType).invoke(item, stack);
            if (action == null || !((Enum<?>) action).name().equals("bow")) return List.of();
            int duration = (Integer) itemType.getMethod("func_77626_a", stackType).invoke(item, stack);
            int passes = (Integer) itemType.getMethod("getRenderPasses", int.class).invoke(item, 0);
            Class<?> mc = loader.loadClass("net.minecraft.client.Minecraft");
            Object client = mc.getMethod("func_71410_x").invoke(null);
            // Player is null when no client instance exists, and it is passed to the icon method
            // as it is.
            Object player = client == null ? null : mc.getField("field_71439_g").get(client);
            var icon = itemType.getMethod("getIcon", stackType, int.class, playerType, stackType, int.class);
            ArrayList<Pull> result = new ArrayList<>();
            // Starts from the idle icons, so a Pull is recorded only once the in-use icons first
            // differ from them.
            List<String> previous = new ArrayList<>();
            for (int pass = 0; pass < passes; pass++) {
                Object idle = itemType.getMethod("getIcon", stackType, int.class).invoke(item, stack, pass);
                previous.add(idle == null ? "" : (String) iconType.getMethod("func_94215_i").invoke(idle));
            }
            // Samples at most 72 ticks. For example, a use duration of 72000 samples ticks 1..72,
            // and the remaining-use argument runs from 71999 down to 71928.
            for (int ticks = 1; ticks <= Math.min(duration, 72); ticks++) {
                ArrayList<String> icons = new ArrayList<>();
                for (int pass = 0; pass < passes; pass++) {
                    Object value = icon.invoke(item, stack, pass, player, stack, duration - ticks);
                    icons.add(value == null ? "" : (String) iconType.getMethod("func_94215_i").invoke(value));
                }
                // A Pull is added only when the icon list changes. If the icons change at tick 14
                // and again at tick 18, exactly two Pulls result.
                if (!icons.equals(previous)) {
                    result.add(new Pull(ticks, icons));
                    previous = icons;
                }
            }
            return List.copyOf(result);
        } catch (ReflectiveOperationException | RuntimeException unsupported) {
            captureDiagnostics.add("held-use icons unavailable for " + item + ": " + unsupported);
            return List.of();
        }
    }

    /**
     * Returns "" for a missing icon or a reflective failure, so one bad side does not stop the
     * block.
     */
    private static String icon(Class<?> blockType, Object block, int side, int meta,
                               Class<?> iconType) throws Exception {
        try {
            Object icon = blockType.getMethod("func_149691_a", int.class, int.class)
                    .invoke(block, side, meta);
            return icon == null ? "" : (String) iconType.getMethod("func_94215_i").invoke(icon);
        } catch (ReflectiveOperationException unavailable) {
            return "";
        }
    }

    /**
     * getDeclaredField looks only in the given class, not its superclasses. setAccessible allows
     * non-public fields to be read.
     */
    private static float number(Class<?> type, Object target, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(target);
    }

    public List<Item> items() { return items; }
    public List<Block> blocks() { return blocks; }
    public List<LegacyCreativeTabs.Tab> tabs() { return tabs; }
    public ClassLoader loader() { return data.loader(); }
    /**
     * Returns a copy of the icon layout's keys.
     */
    public Set<String> registeredIcons() { return Set.copyOf(data.iconLayout().keySet()); }
    public byte[] iconTexture(String name) { return data.iconTexture(name); }
    public String iconTextureMetadata(String name) { return data.iconTextureMetadata(name); }

    /**
     * Throws NullPointerException for a key that read did not keep, such as a vanilla or unknown
     * block. Null snapshots and counts of zero or less are left out.
     */
    public List<LegacyClientData.Stack> drops(String key, int metadata, Object world,
                                              int x, int y, int z, int fortune)
            throws Exception {
        return data.inLegacy(() -> {
            Object block = Objects.requireNonNull(oldBlocks.get(key));
            Class<?> type = data.loader().loadClass("net.minecraft.block.Block");
            Class<?> worldType = data.loader().loadClass("net.minecraft.world.World");
            ArrayList<LegacyClientData.Stack> result = new ArrayList<>();
            for (Object stack : (List<?>) type.getMethod(
                    "getDrops", worldType, int.class, int.class, int.class, int.class, int.class)
                    .invoke(block, world, x, y, z, metadata, fortune)) {
                LegacyClientData.Stack snapshot = data.snapshot(stack);
                if (snapshot != null && snapshot.count() > 0) result.add(snapshot);
            }
            return List.copyOf(result);
        });
    }

    /**
     * One Random seeded per call makes the same seed repeat the same drops. The count draw uses
     * the first values, and each drop's item draw uses the following ones.
     */
    public List<LegacyClientData.Stack> drops(String key, int metadata, long seed)
            throws Exception {
        return data.inLegacy(() -> {
            Object block = Objects.requireNonNull(oldBlocks.get(key));
            Class<?> type = data.loader().loadClass("net.minecraft.block.Block");
            Random random = new Random(seed);
            // The drop count comes from a method called with 0 and the shared Random, and the
            // damage comes from a method called with the metadata.
            int count = (Integer) type.getMethod("func_149679_a", int.class, Random.class)
                    .invoke(block, 0, random);
            int damage = (Integer) type.getMethod("func_149692_a", int.class)
                    .invoke(block, metadata);
            Class<?> itemType = data.loader().loadClass("net.minecraft.item.Item");
            Class<?> stackType = data.loader().loadClass("net.minecraft.item.ItemStack");
            ArrayList<LegacyClientData.Stack> result = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Object item = type.getMethod("func_149650_a", int.class, Random.class, int.class)
                        .invoke(block, metadata, random, 0);
                // A null item skips that drop. Each kept drop is a count-1 stack with the computed
                // damage.
                if (item != null) {
                    result.add(data.snapshot(stackType.getConstructor(
                            itemType, int.class, int.class).newInstance(item, 1, damage)));
                }
            }
            return List.copyOf(result);
        });
    }
}
