/*
 * Bridges a legacy Minecraft/Forge runtime, loaded in its own class loader, to the host.
 * Reflective handles built in the constructor let the host turn live legacy stacks into immutable
 * Stack records (snapshot) and turn those records back into fresh legacy stacks (materialize);
 * every snapshot records a copy of its source so that materialize can reuse it. initializeContext
 * must run first: it assembles a minimal client, a measurement font, languages and icon atlases. A
 * catalog must then be loaded or replaced before catalog, importHostItems or projectHostRecipes
 * will run. Most work passes through inLegacy, which serializes calls on this object and switches
 * the thread's class loader and graphics domain while the work runs.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

public final class LegacyClientData {
    private final ClassLoader loader;
    private final Class<?> stackType;
    private final Class<?> itemType;
    /**
     * Static item registry read from Item.field_150901_e. It is iterated as an Iterable and
     * queried through nameOfItem and itemByName.
     */
    private final Object registry;
    private final Method itemOfStack;
    private final Method nameOfItem;
    private final Method itemByName;
    private final Method copyStack;

    /** Offline identity used only to initialize the legacy Minecraft side. */
    public record ClientSession(String name, String uuid, String accessToken, String type) {
        /**
         * Fixed offline identity named MFCL whose UUID is the name-based UUID of
         * "OfflinePlayer:MFCL", so every call returns equal values; the token and type are
         * constant strings.
         */
        public static ClientSession offline() {
            String name = "MFCL";
            return new ClientSession(name,
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString(),
                    "0", "legacy");
        }

        /**
         * Redacted so that logging a session never prints its name, UUID or token.
         */
        @Override
        public String toString() {
            return "ClientSession[credentials redacted]";
        }
    }

    /**
     * Immutable view of a legacy stack: registry or host key, metadata, count, display name and
     * the tag's string form ("" when there is none). Record equality covers all five fields, which
     * makes a Stack the exact key of the originals map.
     */
    public record Stack(String key, int metadata, int count, String name, String tag) {}

    /**
     * One slot position with the stacks accepted there. The list is copied so later caller changes
     * do not reach the record, and List.copyOf rejects a null list or null entries.
     */
    public record Ingredient(int x, int y, List<Stack> alternatives) {
        public Ingredient { alternatives = List.copyOf(alternatives); }
    }

    /**
     * Both ingredient lists are copied the same way as in Ingredient.
     */
    public record Recipe(String handler, String name, List<Ingredient> ingredients, Stack result,
                         List<Ingredient> other) {
        public Recipe { ingredients = List.copyOf(ingredients); other = List.copyOf(other); }
    }

    /**
     * Host-side recipe. kind selects smelting, shaped or shapeless handling in projectHostRecipes,
     * and each ingredient slot holds its alternatives. The outer list and every inner list are
     * copied.
     */
    public record HostRecipe(String id, String kind, int width, int height, List<List<Stack>> ingredients,
                             Stack result, float experience) {
        public HostRecipe { ingredients = ingredients.stream().map(List::copyOf).toList(); }

        /**
         * Form for recipes without experience; experience defaults to 0.
         */
        public HostRecipe(String id, String kind, int width, int height, List<List<Stack>> ingredients,
                          Stack result) {
            this(id, kind, width, height, ingredients, result, 0F);
        }
    }

    /**
     * Item defined by the host and shown in the legacy catalog through a generated facade item;
     * see importHostItems.
     */
    public record HostItem(String key, String name, int stackLimit, int maxDamage) {}

    /**
     * Builds with no extra resource packs.
     */
    public LegacyClientData(ClassLoader loader) throws Exception {
        this(loader, List.of());
    }

    /**
     * Raw legacy stacks in catalog order. catalogSnapshots and catalogByKey are caches derived
     * from it and are set to null whenever it is replaced.
     */
    private List<Object> catalog = List.of();
    private List<Stack> catalogSnapshots;
    private Map<String, List<Stack>> catalogByKey;
    /**
     * Maps every Stack that snapshot ever produced to a func_77946_l copy of its source stack, so
     * materialize can start from that copy. Entries are never removed.
     */
    private final Map<Stack, Object> originals = new HashMap<>();
    /**
     * Secondary index that ignores count and name. The first stack seen for a variant wins because
     * snapshot uses putIfAbsent.
     */
    private final Map<Variant, Object> originalsByVariant = new HashMap<>();

    /**
     * Lookup key made of key, metadata and tag only, so stacks that differ just in count or
     * display name share one entry.
     */
    private record Variant(String key, int metadata, String tag) {
        static Variant of(Stack stack) {
            return new Variant(stack.key(), stack.metadata(), stack.tag());
        }
    }

    /**
     * Read once per instance. "scan" makes variantOriginal search originals linearly. "verify"
     * uses the index but cross-checks each lookup against a full scan. Any other value uses the
     * index alone.
     */
    private final String indexMode = System.getProperty("mfcl.debug.materializeIndex", "");
    private final MaterializeIndexCheck indexCheck = new MaterializeIndexCheck();

    /** Counters gathered while checking the variant index against the full scan. */
    public record MaterializeIndexStats(long exactHits, long variantHits, long misses, long entriesVisited,
                                        long ambiguousVariants, long mismatches, long failures,
                                        int originals, int variants) {}

    /**
     * Counters for verify mode. They are only changed from synchronized methods of the enclosing
     * object.
     */
    private static final class MaterializeIndexCheck {
        /**
         * Caps mismatch warnings and failure warnings at 20 each; counting continues after the
         * cap.
         */
        private static final int MAX_LOGGED = 20;
        /**
         * Statistics are logged at most once per ten seconds, measured with System.nanoTime.
         */
        private static final long REPORT_NANOS = 10_000_000_000L;

        long exactHits;
        long variantHits;
        long misses;
        long entriesVisited;
        long ambiguousVariants;
        long mismatches;
        long failures;
        long lastReport = System.nanoTime();
    }

    private final List<String> diagnostics = new ArrayList<>();
    /**
     * Set by replaceCatalog. Until then requireReady rejects catalog, importHostItems and
     * projectHostRecipes.
     */
    private boolean ready;
    /**
     * Crafting recipes kept across projections. It stays null until preserveCrafting or the first
     * projectHostRecipes call fills it.
     */
    private List<Object> ownCrafting;
    /**
     * Furnace entries captured on the first projection and re-added on every later one.
     */
    private List<FurnaceRecipe> ownFurnace;
    private record FurnaceRecipe(Object input, Object output, float experience) {}
    /**
     * Keyed by facade identity so snapshot can map a facade item back to its host key and name
     * without relying on the facade's equals.
     */
    private final Map<Object, HostItem> hostItems = new IdentityHashMap<>();
    /**
     * Maps each rewritten host key to its facade item. materialize uses it, and importHostItems
     * uses it to skip repeat imports.
     */
    private final Map<String, Object> hostItemsByKey = new HashMap<>();
    private Class<?> facadeType;
    /**
     * The icon fields are replaced together by prepareIconMetadata. Before initializeContext runs
     * they are empty and resolve through an empty layout.
     */
    private Map<String, float[]> iconLayout = Map.of();
    private LegacyIconResolver iconResolver = new LegacyIconResolver(Map.of());
    private Map<String, LegacySpriteTextures.Texture> iconTextures = Map.of();
    /**
     * Set only at the end of a full initializeContext pass. A failure partway leaves it false, and
     * the next call repeats the whole setup.
     */
    private boolean contextInitialized;
    private LegacyClientResources.Context resourceContext;
    private final List<Path> resourcePacks;
    /**
     * Notified with an immutable catalog copy after importHostItems; replaceCatalog does not call
     * them.
     */
    private final List<Consumer<List<Object>>> catalogListeners = new ArrayList<>();
    private String currentLanguage;
    /**
     * Resolves the legacy ItemStack and Item classes, the static item registry and four reflective
     * methods once. Any missing class, field or method makes construction fail. The pack list is
     * copied.
     */
    public LegacyClientData(ClassLoader loader, List<Path> resourcePacks) throws Exception {
        this.loader = loader; this.resourcePacks = List.copyOf(resourcePacks);
        stackType = loader.loadClass("net.minecraft.item.ItemStack");
        itemType = loader.loadClass("net.minecraft.item.Item");
        registry = itemType.getField("field_150901_e").get(null);
        itemOfStack = stackType.getMethod("func_77973_b");
        copyStack = stackType.getMethod("func_77946_l");
        nameOfItem = registry.getClass().getMethod("func_148750_c", Object.class);
        itemByName = registry.getClass().getMethod("func_82594_a", String.class);
    }
    public ClassLoader loader() { return loader; }

    /**
     * Host registry mappings take priority; otherwise the key goes through func_82594_a on the
     * legacy registry. materialize treats a null result as an unknown item.
     */
    public Object legacyItem(String key) throws Exception {
        Object represented = LegacyHostRegistry.item(loader, key);
        return represented != null ? represented : itemByName.invoke(registry, key);
    }

    public Map<String, float[]> iconLayout() { return iconLayout; }

    public List<LegacyVertexStream.Primitive> resolveIcons(List<LegacyVertexStream.Primitive> primitives) {
        return iconResolver.resolve(primitives);
    }

    /**
     * Returns a clone of the stored PNG bytes so callers cannot alter the shared texture. Unknown
     * names give null.
     */
    public byte[] iconTexture(String name) {
        var value = iconTextures.get(name);
        return value == null ? null : value.png().clone();
    }

    public String iconTextureMetadata(String name) {
        var value = iconTextures.get(name);
        return value == null ? null : value.metadata();
    }

    /**
     * Linear search for the icon whose layout cell contains the point, allowing 0.0001 slack on
     * every edge. cell[0] and cell[2] bound u; cell[1] and cell[3] bound v. Example: the cell {0,
     * 0, 0.0625, 0.0625} matches u = 0.06255. When cells overlap, the name returned depends on
     * iteration order, which Map.copyOf leaves unspecified.
     */
    public String iconAt(float u, float v) {
        for (var entry : iconLayout.entrySet()) {
            var cell = entry.getValue();
            if (u >= cell[0] - 0.0001F && u <= cell[2] + 0.0001F
                    && v >= cell[1] - 0.0001F && v <= cell[3] + 0.0001F) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Uses the fixed offline session.
     */
    public synchronized void initializeContext(Path gameDir, List<String> languageResources) throws Exception {
        initializeContext(gameDir, languageResources, ClientSession.offline());
    }

    /**
     * Builds just enough of a legacy client to render items and translate text; a repeat call
     * after success only loads the extra language resources. The order of steps matters. The
     * resource manager is stored before func_110442_L is read for the texture manager. Game
     * settings are stored before the render manager and sound manager use them. Icon metadata
     * comes last because it needs the texture manager and the resource context.
     */
    public synchronized void initializeContext(Path gameDir, List<String> languageResources,
                                               ClientSession session) throws Exception {
        inLegacy(() -> {
            if (contextInitialized) { addLanguages(languageResources); return null; }
            Class<?> mcType = loader.loadClass("net.minecraft.client.Minecraft");
            // allocateInstance creates objects without running any constructor. It is used here
            // for the client, the pack repository, the font, the game renderer and the sound
            // handler, so each of them gets only the fields set explicitly below.
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true); Object unsafe = unsafeField.get(null);
            Object client = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, mcType);
            Object oldSession = loader.loadClass("net.minecraft.util.Session")
                    .getConstructor(String.class, String.class, String.class, String.class)
                    .newInstance(session.name(), session.uuid(), session.accessToken(), session.type());
            // Assigns the offline session and points field_71432_P at the client itself.
            setField(mcType, client, "field_71449_j", oldSession); setField(mcType, client, "field_71432_P", client);
            setField(mcType, client, "field_71412_D", gameDir.toFile());
            // Closes a context left by an earlier failed pass before creating a new one, so
            // repeated attempts do not leave an old context open.
            if (resourceContext != null) { resourceContext.close(); resourceContext = null; }
            resourceContext = LegacyClientResources.create(loader, resourcePacks);
            setField(mcType, client, "field_110451_am", resourceContext.manager());
            // Keep an empty repository instead of null.
            Class<?> packRepositoryType = loader.loadClass("net.minecraft.client.resources.ResourcePackRepository");
            // The constructor never runs, so the repository's two directory fields and two empty
            // lists are set directly.
            Object packRepository = unsafe.getClass().getMethod("allocateInstance", Class.class)
                    .invoke(unsafe, packRepositoryType);
            setField(packRepositoryType, packRepository, "field_110618_d", gameDir.resolve("resourcepacks").toFile());
            setField(packRepositoryType, packRepository, "field_148534_e", gameDir.resolve("server-resource-packs").toFile());
            setField(packRepositoryType, packRepository, "field_110619_e", new ArrayList<>());
            setField(packRepositoryType, packRepository, "field_110617_f", new ArrayList<>());
            setField(mcType, client, "field_110448_aq", packRepository);
            // FML's client handler is pointed at the constructed client.
            Class<?> fmlClient = loader.loadClass("cpw.mods.fml.client.FMLClientHandler");
            setField(fmlClient, fmlClient.getMethod("instance").invoke(null), "client", client);
            setField(mcType, client, "field_71474_y", loader.loadClass("net.minecraft.client.settings.GameSettings").getConstructor().newInstance());
            setField(mcType, client, "field_71428_T", loader.loadClass("net.minecraft.util.Timer").getConstructor(float.class).newInstance(20F));
            setField(mcType, client, "field_71424_I", loader.loadClass("net.minecraft.profiler.Profiler").getConstructor().newInstance());
            setField(mcType, client, "field_71443_c", 854); setField(mcType, client, "field_71440_d", 480);
            // Create a measurement-only font without allocating OpenGL text textures.
            Class<?> fontType = loader.loadClass("net.minecraft.client.gui.FontRenderer");
            Object font = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, fontType);
            // Per-character widths come from the ASCII font sheet, read as a 16 by 16 grid of
            // square cells. A missing sheet aborts initialization.
            int[] widths = new int[256]; try (InputStream in = loader.getResourceAsStream("assets/minecraft/textures/font/ascii.png")) {
                if (in == null) throw new IllegalStateException("Legacy font texture missing"); BufferedImage image = ImageIO.read(in);
                // A 128-pixel-wide sheet gives cell = 8.
                int cell = image.getWidth() / 16;
                for (int character = 0; character < 256; character++) {
                    // Scans the columns of each character's cell from the right edge and stops at
                    // the first column that has any pixel with alpha above 16. The labeled break
                    // exits both loops, leaving right at that column; a fully transparent cell
                    // ends with right = -1.
                    int right = cell - 1; search:
                    for (; right >= 0; right--) for (int y = 0; y < cell; y++)
                        if ((image.getRGB(character % 16 * cell + right, character / 16 * cell + y) >>> 24) > 16) break search;
                    // Scales the width to an 8-pixel cell and adds one. With cell 8 and rightmost
                    // opaque column 4 this gives 5*8/8+1 = 6; with right = -1 it gives 1.
                    widths[character] = (right + 1) * 8 / cell + 1;
                }
                // Character 32 is fixed at 4, whatever the scan measured.
                widths[32] = 4;
            }
            setField(fontType, font, "field_78286_d", widths); setField(fontType, font, "field_78288_b", 9);
            try (InputStream in = loader.getResourceAsStream("assets/minecraft/font/glyph_sizes.bin")) {
                // A missing glyph_sizes.bin is replaced by 65536 zero bytes, one per char value.
                setField(fontType, font, "field_78287_e", in == null ? new byte[65536] : in.readAllBytes());
            }
            // The same measurement font fills both font fields of the client.
            setField(mcType, client, "field_71466_p", font); setField(mcType, client, "field_71464_q", font);
            setField(mcType, client, "field_71456_v", loader.loadClass("net.minecraft.client.gui.GuiIngame").getConstructor(mcType).newInstance(client));
            Object textureManager = loader.loadClass("net.minecraft.client.renderer.texture.TextureManager")
                    .getConstructor(loader.loadClass("net.minecraft.client.resources.IResourceManager"))
                    .newInstance(mcType.getMethod("func_110442_L").invoke(client));
            setField(mcType, client, "field_71446_o", textureManager);
            // The game renderer is allocated without calling its constructor.
            Class<?> renderManagerType = loader.loadClass("net.minecraft.client.renderer.entity.RenderManager");
            // The render manager singleton may be null, so its wiring is skipped in that case.
            Object renderManager = renderManagerType.getField("field_78727_a").get(null);
            Object heldRenderer = loader.loadClass("net.minecraft.client.renderer.ItemRenderer")
                    .getConstructor(mcType).newInstance(client);
            Class<?> gameRendererType = loader.loadClass("net.minecraft.client.renderer.EntityRenderer");
            // Only the held-item renderer field is set on this constructorless renderer.
            Object gameRenderer = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, gameRendererType);
            setField(gameRendererType, gameRenderer, "field_78516_c", heldRenderer);
            setField(mcType, client, "field_71460_t", gameRenderer);
            if (renderManager != null) {
                setField(renderManagerType, renderManager, "field_78721_f", heldRenderer);
                setField(renderManagerType, renderManager, "field_78724_e", textureManager);
                setField(renderManagerType, renderManager, "field_78736_p", font);
                setField(renderManagerType, renderManager, "field_78733_k", mcType.getField("field_71474_y").get(client));
            }
            Class<?> dispatcherType = loader.loadClass("net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher");
            Object dispatcher = dispatcherType.getField("field_147556_a").get(null);
            setField(dispatcherType, dispatcher, "field_147553_e", textureManager);
            setField(dispatcherType, dispatcher, "field_147557_n", font);
            // The sound handler is allocated without its constructor.
            Class<?> soundHandlerType = loader.loadClass("net.minecraft.client.audio.SoundHandler");
            // The sound manager is built from the unconstructed handler and the client's settings,
            // then attached back to the handler.
            Object soundHandler = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, soundHandlerType);
            Object soundManager = loader.loadClass("net.minecraft.client.audio.SoundManager")
                    .getConstructor(soundHandlerType, loader.loadClass("net.minecraft.client.settings.GameSettings"))
                    .newInstance(soundHandler, mcType.getField("field_71474_y").get(client));
            setField(soundHandlerType, soundHandler, "field_147694_f", soundManager);
            setField(mcType, client, "field_147127_av", soundHandler);
            // The language manager gets a null metadata serializer and en_US; selectLanguage then
            // registers en_US in its table.
            setField(mcType, client, "field_135017_as", loader.loadClass("net.minecraft.client.resources.LanguageManager")
                    .getConstructor(loader.loadClass("net.minecraft.client.resources.data.IMetadataSerializer"), String.class)
                    .newInstance(null, "en_US"));
            selectLanguage(client, "en_US");
            Class<?> localeType = loader.loadClass("net.minecraft.client.resources.Locale");
            Object locale = localeType.getConstructor().newInstance();
            // func_135021_a is not public, so it is made accessible. Each resource is opened twice
            // because the first read consumes the stream: once for the new Locale and once for
            // StringTranslate.inject. Resources that cannot be found are skipped without error.
            Method loadLanguage = localeType.getDeclaredMethod("func_135021_a", InputStream.class); loadLanguage.setAccessible(true);
            for (String resource : languageResources) {
                try (InputStream in = loader.getResourceAsStream(resource)) {
                    if (in != null) loadLanguage.invoke(locale, in);
                }
                try (InputStream in = loader.getResourceAsStream(resource)) {
                    if (in != null) loader.loadClass("net.minecraft.util.StringTranslate").getMethod("inject", InputStream.class).invoke(null, in);
                }
            }
            // Installs the filled Locale into I18n's static field.
            setField(loader.loadClass("net.minecraft.client.resources.I18n"), null, "field_135054_a", locale);
            prepareIconMetadata();
            contextInitialized = true; return null;
        });
    }

    /**
     * Repeat-call path. It appends resources to the Locale already installed in I18n instead of
     * building a new one, reading each resource twice as the initial setup does.
     */
    private void addLanguages(List<String> resources) throws Exception {
        Class<?> i18n = loader.loadClass("net.minecraft.client.resources.I18n");
        Field field = i18n.getDeclaredField("field_135054_a"); field.setAccessible(true); Object locale = field.get(null);
        Method method = locale.getClass().getDeclaredMethod("func_135021_a", InputStream.class); method.setAccessible(true);
        for (String resource : resources) {
            try (InputStream in = loader.getResourceAsStream(resource)) {
                if (in != null) method.invoke(locale, in);
            }
            try (InputStream in = loader.getResourceAsStream(resource)) {
                if (in != null) loader.loadClass("net.minecraft.util.StringTranslate").getMethod("inject", InputStream.class).invoke(null, in);
            }
        }
    }

    /**
     * Asks every registry item for its variants through func_150895_a with a null tab. An item
     * that adds none still gets one stack of count 1 and metadata 0, so every registered item
     * appears at least once.
     */
    public synchronized void loadRegistryCatalog() throws Exception {
        inLegacy(() -> {
            ArrayList<Object> values = new ArrayList<>();
            Class<?> tab = loader.loadClass("net.minecraft.creativetab.CreativeTabs");
            Method variants = itemType.getMethod("func_150895_a", itemType, tab, List.class);
            for (Object item : (Iterable<?>) registry) {
                ArrayList<Object> entries = new ArrayList<>();
                variants.invoke(item, item, null, entries);
                if (entries.isEmpty()) entries.add(stackType.getConstructor(itemType, int.class, int.class).newInstance(item, 1, 0));
                values.addAll(entries);
            }
            replaceCatalog(values); return null;
        });
    }

    /** Accepts only legacy ItemStack objects from this runtime. */
    public synchronized void replaceCatalog(List<?> values) {
        for (Object value : values) if (!stackType.isInstance(value)) throw new IllegalArgumentException("Stack belongs to a different runtime");
        catalog = new ArrayList<>(values); catalogSnapshots = null; catalogByKey = null; ready = true;
    }

    /**
     * A null listener is rejected at registration.
     */
    public synchronized void onCatalogChanged(Consumer<List<Object>> listener) {
        catalogListeners.add(Objects.requireNonNull(listener));
    }

    /**
     * Snapshots are built lazily inside the legacy context and cached until the catalog changes.
     * Building them also records an original for each stack.
     */
    public synchronized List<Stack> catalog() throws Exception {
        requireReady(); return inLegacy(() -> {
            if (catalogSnapshots == null) {
                ArrayList<Stack> values = new ArrayList<>(); for (Object value : catalog) values.add(snapshot(value));
                catalogSnapshots = List.copyOf(values);
            }
            return catalogSnapshots;
        });
    }

    public synchronized boolean ready() { return ready; }

    /**
     * Groups the cached snapshots by key into immutable lists; an unknown key yields an empty
     * list. Because it goes through catalog(), it throws when the catalog is not ready.
     */
    public synchronized List<Stack> catalog(String key) throws Exception {
        if (catalogByKey == null) {
            var grouped = new HashMap<String, List<Stack>>();
            for (Stack stack : catalog()) grouped.computeIfAbsent(stack.key(), ignored -> new ArrayList<>()).add(stack);
            grouped.replaceAll((name, values) -> List.copyOf(values));
            catalogByKey = grouped;
        }
        return catalogByKey.getOrDefault(key, List.of());
    }

    /**
     * Counts registry entries per namespace for items and blocks, and adds the raw catalog size.
     */
    public Map<String, Object> registrySummary() throws Exception {
        return inLegacy(() -> {
            Object blocks = loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
            return Map.of("itemsByNamespace", namespaces(registry), "blocksByNamespace", namespaces(blocks),
                    "catalogStacks", catalog.size());
        });
    }

    /**
     * The namespace is the text before the first colon; a null name or a name without a colon
     * counts as minecraft. Example: "thaumcraft:wand" adds 1 to thaumcraft, and "stone" adds 1 to
     * minecraft. The result is immutable.
     */
    private Map<String, Integer> namespaces(Object registry) throws Exception {
        TreeMap<String, Integer> names = new TreeMap<>();
        Method keyOf = registry.getClass().getMethod("func_148750_c", Object.class);
        for (Object value : (Iterable<?>) registry) {
            String key = (String) keyOf.invoke(registry, value);
            String namespace = key == null || !key.contains(":") ? "minecraft" : key.substring(0, key.indexOf(':'));
            names.merge(namespace, 1, Integer::sum);
        }
        return Map.copyOf(names);
    }

    /**
     * Releases the host tools and registry state bound to this loader, then the resource context
     * if one exists.
     */
    public void close() throws IOException {
        LegacyHostTools.close(loader);
        LegacyHostRegistry.close(loader);
        if (resourceContext != null) resourceContext.close();
    }

    public Object copyLegacyStack(Object value) throws Exception { return copyStack.invoke(value); }

    /**
     * Materializes the stack and passes its func_82833_r name through eggName.
     */
    public String displayName(Stack value) throws Exception {
        return inLegacy(() -> {
            Object stack = materialize(value);
            return eggName(stack, (String) stackType.getMethod("func_82833_r").invoke(stack));
        });
    }

    /**
     * Rewrites the unresolved names of three Thaumcraft spawner eggs. The input comes back
     * unchanged unless all of these hold: the name contains %, func_82837_s is false, the item's
     * class is thaumcraft.common.entities.ItemSpawnerEgg, the metadata is a valid index into its
     * static spawnList, and that entry's name is one of the three ids checked below.
     */
    private String eggName(Object stack, String name) throws Exception {
        if (!name.contains("%") || (Boolean) stackType.getMethod("func_82837_s").invoke(stack)) return name;
        Object item = itemOfStack.invoke(stack); Class<?> type = item.getClass();
        if (!type.getName().equals("thaumcraft.common.entities.ItemSpawnerEgg")) return name;
        var list = type.getDeclaredField("spawnList"); list.setAccessible(true);
        List<?> entries = (List<?>) list.get(null);
        int metadata = (Integer) stackType.getMethod("func_77960_j").invoke(stack);
        if (metadata < 0 || metadata >= entries.size()) return name;
        Object entry = entries.get(metadata); var entityName = entry.getClass().getDeclaredField("name");
        entityName.setAccessible(true); String id = (String) entityName.get(entry);
        if (!(id.equals("Thaumcraft.CultistLeader") || id.equals("Thaumcraft.EldritchWarden")
                || id.equals("Thaumcraft.EldritchGolem"))) return name;
        // Example: "Thaumcraft.EldritchWarden" gives shortId EldritchWarden and the key
        // mfcl.thaumcraft.egg.EldritchWarden.
        String shortId = id.substring(id.indexOf('.') + 1);
        Method translate = loader.loadClass("net.minecraft.util.StatCollector").getMethod("func_74838_a", String.class);
        String template = (String) translate.invoke(null, "entity." + id + ".name");
        String baseKey = "mfcl.thaumcraft.egg." + shortId;
        // A key that translates to itself has no entry, so built-in English names are used
        // instead.
        String base = (String) translate.invoke(null, baseKey);
        if (base.equals(baseKey)) base = switch (shortId) {
            case "CultistLeader" -> "Crimson Praetor"; case "EldritchWarden" -> "Eldritch Warden";
            default -> "Eldritch Construct";
        };
        // Only the translated entity template inside the name is replaced; a name that lacks it is
        // returned as is.
        return name.contains(template) ? name.replace(template, base) : name;
    }

    /**
     * Reads func_77976_d from a materialized stack.
     */
    public int stackLimit(Stack value) throws Exception {
        return inLegacy(() -> (Integer) stackType.getMethod("func_77976_d").invoke(materialize(value)));
    }

    /**
     * True for ItemMonsterPlacer instances and for the Thaumcraft egg class, which is matched by
     * its class name.
     */
    public boolean isSpawnEgg(Stack value) throws Exception {
        return inLegacy(() -> {
            Object item = itemOfStack.invoke(materialize(value));
            return loader.loadClass("net.minecraft.item.ItemMonsterPlacer").isInstance(item)
                    || item.getClass().getName().equals("thaumcraft.common.entities.ItemSpawnerEgg");
        });
    }

    /**
     * player is passed straight through as the EntityPlayer argument of func_82840_a.
     */
    public List<String> tooltip(Stack value, Object player, boolean advanced) throws Exception {
        return inLegacy(() -> tooltipLegacyStack(materialize(value), player, advanced));
    }

    @SuppressWarnings("unchecked")
    public List<String> tooltipLegacyStack(Object stack, Object player, boolean advanced) throws Exception {
        return inLegacy(() -> {
            List<String> lines = (List<String>) stackType.getMethod("func_82840_a",
                    loader.loadClass("net.minecraft.entity.player.EntityPlayer"), boolean.class)
                    .invoke(stack, player, advanced);
            if (!lines.isEmpty()) {
                String corrected = eggName(stack, lines.get(0));
                if (!corrected.equals(lines.get(0))) { lines = new ArrayList<>(lines); lines.set(0, corrected); }
            }
            return List.copyOf(lines);
        });
    }

    /**
     * Calls the item's func_82790_a with the materialized stack and the render pass.
     */
    public int itemColor(Stack value, int pass) throws Exception {
        return inLegacy(() -> {
            Object stack = materialize(value);
            return (Integer) itemType.getMethod("func_82790_a", stackType, int.class)
                    .invoke(itemOfStack.invoke(stack), stack, pass);
        });
    }

    /**
     * State that lets language() skip a rebuild: the host registry revision and the supplement
     * revision seen at the last rebuild, compared with the current ones.
     */
    private long hostLanguageRevision = -1L;
    /**
     * Supplements and overrides are keyed by the normalized legacy code.
     */
    private final Map<String, Map<String, String>> supplements = new HashMap<>();
    private final Map<String, Map<String, String>> overrides = new HashMap<>();
    private long supplementRevision;
    private long appliedSupplementRevision = -1L;

    /** Adds message keys for a language. Existing translations win. */
    public synchronized void supplement(String language, Map<String, String> entries) {
        addTranslations(supplements, language, entries);
    }

    /** Adds translations that replace the loaded ones for a language. */
    public synchronized void override(String language, Map<String, String> entries) {
        addTranslations(overrides, language, entries);
    }

    /**
     * Copies the entries; Map.copyOf rejects null keys and values. An empty map is ignored without
     * bumping the revision. Entries merge under the normalized code, so a later entry replaces an
     * earlier one for the same key. The revision bump makes the next language() call rebuild.
     */
    private void addTranslations(Map<String, Map<String, String>> target, String language,
                                 Map<String, String> entries) {
        var copy = Map.copyOf(entries); if (copy.isEmpty()) return;
        target.computeIfAbsent(legacyCode(language), ignored -> new HashMap<>()).putAll(copy);
        supplementRevision++;
    }

    /**
     * Returns, sorted, the keys that the en_US file has and the language's own file lacks;
     * supplements and overrides are not counted. It reads resourceContext, so initializeContext
     * must have run.
     */
    public synchronized Set<String> missingKeys(String language) throws Exception {
        return inLegacy(() -> {
            var result = new TreeSet<>(originalLanguage("en_US").keySet());
            result.removeAll(originalLanguage(legacyCode(language)).keySet());
            return Collections.unmodifiableSet(result);
        });
    }

    /**
     * Lowercases the part before the first underscore and uppercases the rest, so "ZH_cn" becomes
     * "zh_CN". A code without an underscore, such as "en", is returned unchanged, case included.
     */
    private static String legacyCode(String code) {
        int split = code.indexOf('_');
        return split < 0 ? code : code.substring(0, split).toLowerCase(Locale.ROOT)
                + "_" + code.substring(split + 1).toUpperCase(Locale.ROOT);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> originalLanguage(String oldCode) throws Exception {
        Class<?> localeType = loader.loadClass("net.minecraft.client.resources.Locale");
        Object locale = localeType.getConstructor().newInstance();
        localeType.getMethod("func_135022_a", loader.loadClass("net.minecraft.client.resources.IResourceManager"), List.class)
                .invoke(locale, resourceContext.manager(), List.of(oldCode));
        var translations = localeType.getDeclaredField("field_135032_a");
        translations.setAccessible(true);
        return (Map<String, String>) translations.get(locale);
    }

    @SuppressWarnings("unchecked")
    public synchronized void language(String code) throws Exception {
        long revision = LegacyHostRegistry.revision(loader);
        if (code.equals(currentLanguage) && revision == hostLanguageRevision
                && supplementRevision == appliedSupplementRevision) return;
        inLegacy(() -> {
            String oldCode = legacyCode(code);
            Class<?> localeType = loader.loadClass("net.minecraft.client.resources.Locale");
            Object locale = localeType.getConstructor().newInstance();
            // en_US is loaded first so the requested language lies over it; for en_US itself it is
            // loaded only once.
            localeType.getMethod("func_135022_a", loader.loadClass("net.minecraft.client.resources.IResourceManager"), List.class)
                    .invoke(locale, resourceContext.manager(), oldCode.equals("en_US") ? List.of("en_US") : List.of("en_US", oldCode));
            setField(loader.loadClass("net.minecraft.client.resources.I18n"), null, "field_135054_a", locale);
            var translations = localeType.getDeclaredField("field_135032_a");
            translations.setAccessible(true); Map<String, String> table = (Map<String, String>) translations.get(locale);
            Class<?> fmlLanguages = loader.loadClass("cpw.mods.fml.common.registry.LanguageRegistry");
            Object fml = fmlLanguages.getMethod("instance").invoke(null);
            fmlLanguages.getMethod("mergeLanguageTable", Map.class, String.class).invoke(fml, table, oldCode);
            Map<String, String> own = supplements.get(oldCode);
            if (own != null) {
                // For en_US the merged table serves as the defined set. For other languages only
                // that language's own file counts, so en_US fallback text never blocks a
                // supplement. Example: a key defined only in en_US still takes a zh_CN supplement
                // for it.
                HashSet<String> defined = new HashSet<>(oldCode.equals("en_US")
                        ? table.keySet() : originalLanguage(oldCode).keySet());
                var registered = fmlLanguages.getDeclaredField("modLanguageData");
                registered.setAccessible(true);
                Map<String, Map<Object, Object>> fmlData = (Map<String, Map<Object, Object>>) registered.get(fml);
                Map<Object, Object> fmlNames = fmlData.get(oldCode);
                // Keys that FML mods registered for this language also count as defined.
                if (fmlNames != null) fmlNames.keySet().forEach(key -> defined.add(key.toString()));
                own.forEach((key, value) -> { if (!defined.contains(key)) table.put(key, value); });
            }
            table.putAll(overrides.getOrDefault(oldCode, Map.of()));
            table.putAll(LegacyHostRegistry.translations(loader));
            // The final table is pushed into StringTranslate, then the code into game settings and
            // the language manager. currentLanguage keeps the caller's spelling, so "ZH_cn" after
            // "zh_CN" is not treated as a repeat.
            loader.loadClass("net.minecraft.util.StringTranslate").getMethod("func_135063_a", Map.class).invoke(null, table);
            Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
            Object client = minecraft.getMethod("func_71410_x").invoke(null);
            Object settings = minecraft.getField("field_71474_y").get(client);
            setField(settings.getClass(), settings, "field_74363_ab", oldCode);
            selectLanguage(client, oldCode); currentLanguage = code;
            // Revisions are recorded only after a successful rebuild, so a failed one is retried
            // on the next call.
            hostLanguageRevision = revision;
            appliedSupplementRevision = supplementRevision; return null;
        });
    }

    /**
     * Ensures Language entries exist for en_US and the target, keeping any entry already there.
     * The code is split at the first underscore, so "zh_CN" gets region text "CN" and a code
     * without an underscore gets "". It then sets the manager's current code.
     */
    private void selectLanguage(Object client, String oldCode) throws Exception {
        Class<?> managerType = loader.loadClass("net.minecraft.client.resources.LanguageManager");
        Class<?> languageType = loader.loadClass("net.minecraft.client.resources.Language");
        Field managerField = loader.loadClass("net.minecraft.client.Minecraft").getDeclaredField("field_135017_as");
        managerField.setAccessible(true);
        Object manager = managerField.get(client);
        Field mapField = managerType.getDeclaredField("field_135046_d");
        mapField.setAccessible(true);
        @SuppressWarnings("unchecked") Map<Object, Object> languages = (Map<Object, Object>) mapField.get(manager);
        Constructor<?> constructor = languageType.getConstructor(String.class, String.class, String.class, boolean.class);
        for (String code : List.of("en_US", oldCode)) {
            String[] parts = code.split("_", 2);
            languages.putIfAbsent(code, constructor.newInstance(code, parts.length > 1 ? parts[1] : "", code, false));
        }
        setField(managerType, manager, "field_135048_c", oldCode);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void prepareIconMetadata() throws Exception {
        Class<?> register = loader.loadClass("net.minecraft.client.renderer.texture.IIconRegister");
        Class<?> atlas = loader.loadClass("net.minecraft.client.renderer.texture.TextureMap");
        Class<?> sprite = loader.loadClass("net.minecraft.client.renderer.texture.TextureAtlasSprite");
        // metadataAtlas gives the block atlas type 0 and the item atlas type 1.
        Object blocks = metadataAtlas(atlas, 0, "textures/blocks");
        Object items = metadataAtlas(atlas, 1, "textures/items");
        Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
        Object client = minecraft.getMethod("func_71410_x").invoke(null);
        // The block atlas goes on the client, and both atlases go into the texture manager's map
        // under the static keys field_110575_b and field_110576_c.
        setField(minecraft, client, "field_147128_au", blocks);
        Object manager = minecraft.getField("field_71446_o").get(client);
        var textures = manager.getClass().getDeclaredField("field_110585_a");
        textures.setAccessible(true); Map<Object, Object> textureObjects =
                (Map<Object, Object>) textures.get(manager);
        textureObjects.put(atlas.getField("field_110575_b").get(null), blocks);
        textureObjects.put(atlas.getField("field_110576_c").get(null), items);

        Class<?> block = loader.loadClass("net.minecraft.block.Block");
        // Every block registers icons into the block atlas. Each item uses the block atlas when
        // func_94901_k returns 0 and the item atlas otherwise.
        for (Object b : (Iterable<?>) block.getField("field_149771_c").get(null)) block.getMethod("func_149651_a", register).invoke(b, blocks);
        Method atlasOfItem = itemType.getMethod("func_94901_k");
        for (Object i : (Iterable<?>) registry) itemType.getMethod("func_94581_a", register)
                .invoke(i, ((Integer) atlasOfItem.invoke(i)) == 0 ? blocks : items);

        // Pre events are fired after registration and before sprites are collected; Post events
        // are fired after placement.
        for (Object map : List.of(blocks, items)) LegacySpriteTextures.event(loader, map, "Pre");
        var entries = atlas.getDeclaredField("field_110574_e"); entries.setAccessible(true);
        var missing = atlas.getDeclaredField("field_94249_f"); missing.setAccessible(true);
        var uploaded = atlas.getDeclaredField("field_94252_e"); uploaded.setAccessible(true);
        // The TreeMap sorts icon names, so grid cells follow name order. A name found in both
        // atlases keeps both sprites in its list, and each atlas adds its missing sprite under
        // missingno.
        Map<String, List<Object>> icons = new TreeMap<>();
        Map<String, LegacySpriteTextures.Texture> images = new LinkedHashMap<>();
        for (Object map : List.of(blocks, items)) {
            images.putAll(LegacySpriteTextures.load(loader, resourceContext.manager(),
                    (Map) entries.get(map)));
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) entries.get(map)).entrySet())
                icons.computeIfAbsent((String) entry.getKey(), ignored -> new ArrayList<>()).add(entry.getValue());
            icons.computeIfAbsent("missingno", ignored -> new ArrayList<>()).add(missing.get(map));
            Map<Object, Object> lookup = (Map<Object, Object>) uploaded.get(map);
            // Entries are also copied into field_94252_e.
            lookup.putAll((Map<?, ?>) entries.get(map));
        }
        Map<String, float[]> layout = new LinkedHashMap<>();
        Method width = sprite.getMethod("func_110966_b", int.class);
        Method height = sprite.getMethod("func_110969_c", int.class);
        Method initialize = sprite.getMethod("func_110971_a", int.class, int.class, int.class, int.class, boolean.class);
        // Each icon name gets one cell in a 16-column grid with 16-unit steps; cell 17 gives x 16,
        // y 16. Each sprite is sized from func_94211_a and func_94216_b, using 16 when a value is
        // not positive. It is then initialized in an atlas 16 sprites wide and high, at column
        // x/16 and row y/16 scaled by its own size. With w = h = 16 that atlas is 256 by 256 and
        // the origin is (16, 16).
        int cell = 0;
        for (var entry : icons.entrySet()) {
            int x = cell % 16 * 16, y = cell / 16 * 16; cell++;
            for (Object value : entry.getValue()) {
                int w = (Integer) sprite.getMethod("func_94211_a").invoke(value);
                int h = (Integer) sprite.getMethod("func_94216_b").invoke(value);
                if (w <= 0) w = 16; if (h <= 0) h = 16;
                width.invoke(value, w); height.invoke(value, h);
                initialize.invoke(value, w * 16, h * 16, x / 16 * w, y / 16 * h, false);
            }
        }
        for (Object map : List.of(blocks, items)) LegacySpriteTextures.event(loader, map, "Post");
        // Export only the first sprite of each icon name.
        for (var entry : icons.entrySet()) {
            // The four values come from func_94209_e, func_94206_g, func_94212_f and func_94210_h
            // in that order; iconAt reads indices 0 and 2 as u bounds and 1 and 3 as v bounds.
            Object value = entry.getValue().get(0);
            layout.put(entry.getKey(), new float[]{
                    (Float) sprite.getMethod("func_94209_e").invoke(value),
                    (Float) sprite.getMethod("func_94206_g").invoke(value),
                    (Float) sprite.getMethod("func_94212_f").invoke(value),
                    (Float) sprite.getMethod("func_94210_h").invoke(value)});
        }
        // Layout, resolver and textures are replaced together at the very end, so a failure
        // earlier in the method keeps the previous metadata.
        iconLayout = Map.copyOf(layout);
        iconResolver = new LegacyIconResolver(iconLayout);
        iconTextures = Map.copyOf(images);
    }

    /**
     * Creates a TextureMap with -1 and the path, then sets its type field directly.
     */
    private Object metadataAtlas(Class<?> atlas, int type, String path) throws Exception {
        Object value = atlas.getConstructor(int.class, String.class).newInstance(-1, path);
        setField(atlas, value, "field_94255_a", type); return value;
    }

    /**
     * Rebuilds the icon metadata inside the legacy context; it uses resourceContext and the
     * client's texture manager, so initializeContext must have run.
     */
    public void refreshIconMetadata() throws Exception { inLegacy(() -> { prepareIconMetadata(); return null; }); }

    /**
     * Writes through ModernEnumSupport.setFailsafeFieldValue loaded from the legacy loader. The
     * field is found with getDeclaredField on owner, so it must be declared there rather than
     * inherited; static fields are written with a null target.
     */
    private void setField(Class<?> owner, Object target, String name, Object value) throws Exception {
        loader.loadClass("github.com.gengyoubo.mfcl.legacy1710.ModernEnumSupport")
                .getMethod("setFailsafeFieldValue", Field.class, Object.class, Object.class)
                .invoke(null, owner.getDeclaredField(name), target, value);
    }

    /**
     * Adds one facade item and one stack of count 1 and metadata 0 per new host item. A key
     * becomes "mfcl_host:" plus the host key with colons turned into slashes, so "mod:ore" becomes
     * "mfcl_host:mod/ore". Keys already imported are skipped, including repeats within the same
     * list. The facade class is defined once per instance. Caches are dropped, each listener gets
     * an immutable copy of the catalog, and the count of newly added items is returned.
     */
    public synchronized int importHostItems(List<HostItem> items) throws Exception {
        requireReady();
        return inLegacy(() -> {
            if (facadeType == null) facadeType = LegacyItemFacades.define(loader);
            ArrayList<Object> next = new ArrayList<>(catalog);
            int imported = 0;
            for (HostItem item : items) {
                String key = "mfcl_host:" + item.key().replace(':', '/');
                if (hostItemsByKey.containsKey(key)) continue;
                Object facade = facadeType.getConstructor(String.class, int.class, int.class)
                        .newInstance(item.name(), item.stackLimit(), item.maxDamage());
                hostItems.put(facade, new HostItem(key, item.name(), item.stackLimit(), item.maxDamage()));
                hostItemsByKey.put(key, facade);
                Object stack = stackType.getConstructor(itemType, int.class, int.class).newInstance(facade, 1, 0);
                next.add(stack); imported++;
            }
            catalog = List.copyOf(next); catalogSnapshots = null; catalogByKey = null;
            for (Consumer<List<Object>> listener : catalogListeners) listener.accept(List.copyOf(catalog));
            return imported;
        });
    }

    /** Sets the crafting recipes that later projections keep. */
    public synchronized void preserveCrafting(List<Object> recipes) { ownCrafting = List.copyOf(recipes); }

    /**
     * Runs the static func_77970_a on two freshly materialized stacks.
     */
    public boolean tagsEqual(Stack first, Stack second) throws Exception {
        return inLegacy(() -> (Boolean) stackType.getMethod("func_77970_a", stackType, stackType)
                .invoke(null, materialize(first), materialize(second)));
    }

    /** Replaces shaped, shapeless, and furnace recipes with the kept ones plus the host's recipes. */
    @SuppressWarnings("unchecked")
    public synchronized int projectHostRecipes(List<HostRecipe> recipes) throws Exception {
        requireReady();
        return inLegacy(() -> {
            Class<?> craftingType = loader.loadClass("net.minecraft.item.crafting.CraftingManager");
            Object crafting = craftingType.getMethod("func_77594_a").invoke(null);
            List<Object> target = (List<Object>) craftingType.getMethod("func_77592_b").invoke(crafting);
            // On a first projection without preserveCrafting, recipes whose output key does not
            // start with minecraft: are kept. A recipe with a null output is dropped.
            if (ownCrafting == null) {
                // Keep the non-vanilla recipes registered so far.
                ownCrafting = new ArrayList<>();
                for (Object recipe : target) {
                    Object output = loader.loadClass("net.minecraft.item.crafting.IRecipe")
                            .getMethod("func_77571_b").invoke(recipe);
                    if (output != null && !snapshot(output).key().startsWith("minecraft:"))
                        ownCrafting.add(recipe);
                }
            }
            ArrayList<Object> replacement = new ArrayList<>(ownCrafting);
            ArrayList<FurnaceRecipe> furnace = new ArrayList<>();
            for (HostRecipe recipe : recipes) {
                Object output = materialize(recipe.result());
                // Smelting uses only the first ingredient slot. Each alternative becomes its own
                // furnace entry with its own copy of the output, and a missing or empty first slot
                // adds nothing.
                if (recipe.kind().equals("smelting")) {
                    if (!recipe.ingredients().isEmpty() && !recipe.ingredients().get(0).isEmpty())
                        for (Stack ingredient : recipe.ingredients().get(0))
                            furnace.add(new FurnaceRecipe(materialize(ingredient), copyStack.invoke(output),
                                    recipe.experience()));
                } else if (recipe.kind().equals("shaped")) {
                    // Grids must be 1 to 3 cells wide and high, with exactly one slot per cell; a
                    // 2 by 2 recipe therefore needs 4 slots.
                    if (recipe.width() < 1 || recipe.width() > 3 || recipe.height() < 1 || recipe.height() > 3
                            || recipe.ingredients().size() != recipe.width() * recipe.height())
                        throw new IllegalArgumentException("Invalid crafting grid: " + recipe.id());
                    Class<?> type = loader.loadClass("net.minecraftforge.oredict.ShapedOreRecipe");
                    // The placeholder pattern only satisfies the constructor; input, width and
                    // height are overwritten below. An empty slot becomes null through
                    // alternatives.
                    Object created = type.getConstructor(stackType, Object[].class)
                            .newInstance(output, (Object) new Object[]{"a", 'a', output});
                    Object[] input = new Object[recipe.ingredients().size()];
                    for (int i = 0; i < input.length; i++) input[i] = alternatives(recipe.ingredients().get(i));
                    setField(type, created, "input", input);
                    setField(type, created, "width", recipe.width());
                    setField(type, created, "height", recipe.height());
                    replacement.add(created);
                } else if (recipe.kind().equals("shapeless")) {
                    Class<?> type = loader.loadClass("net.minecraftforge.oredict.ShapelessOreRecipe");
                    Object created = type.getConstructor(stackType, Object[].class)
                            .newInstance(output, (Object) new Object[]{output});
                    ArrayList<Object> input = new ArrayList<>();
                    for (List<Stack> ingredient : recipe.ingredients()) {
                        Object converted = alternatives(ingredient);
                        // Unlike shaped slots, an empty shapeless ingredient is rejected.
                        if (converted == null) throw new IllegalArgumentException("Empty shapeless ingredient");
                        input.add(converted);
                    }
                    setField(type, created, "input", input);
                    replacement.add(created);
                } else throw new IllegalArgumentException("Unsupported host recipe: " + recipe.kind());
            }
            Class<?> furnaceType = loader.loadClass("net.minecraft.item.crafting.FurnaceRecipes");
            Object furnaceOwner = furnaceType.getMethod("func_77602_a").invoke(null);
            Map<Object, Object> furnaceTarget = (Map<Object, Object>) furnaceType.getMethod("func_77599_b").invoke(furnaceOwner);
            // Existing furnace entries are captured once, as copies along with their experience
            // from func_151398_b. Entries with a null key or value are skipped.
            if (ownFurnace == null) {
                ArrayList<FurnaceRecipe> captured = new ArrayList<>();
                var experience = furnaceType.getMethod("func_151398_b", stackType);
                for (var entry : furnaceTarget.entrySet()) if (entry.getKey() != null && entry.getValue() != null)
                    captured.add(new FurnaceRecipe(copyStack.invoke(entry.getKey()), copyStack.invoke(entry.getValue()),
                            (Float) experience.invoke(furnaceOwner, entry.getKey())));
                ownFurnace = captured;
            }
            var experienceField = furnaceType.getDeclaredField("field_77605_c"); experienceField.setAccessible(true);
            Map<Object, Object> experienceTarget = (Map<Object, Object>) experienceField.get(furnaceOwner);
            Method addSmelting = furnaceType.getMethod("func_151394_a", stackType, stackType, float.class);
            // The recipe list, the furnace map and the experience map are cleared and refilled.
            // Kept crafting recipes come first, then new ones. Stored furnace entries are added as
            // fresh copies, so the captured stacks are never handed to the registry, and projected
            // entries follow.
            target.clear(); target.addAll(replacement);
            furnaceTarget.clear(); experienceTarget.clear();
            for (FurnaceRecipe stored : ownFurnace) addSmelting.invoke(furnaceOwner,
                    copyStack.invoke(stored.input()), copyStack.invoke(stored.output()), stored.experience());
            for (FurnaceRecipe projected : furnace) addSmelting.invoke(furnaceOwner,
                    projected.input(), projected.output(), projected.experience());
            return recipes.size();
        });
    }

    private void requireReady() {
        if (!ready) throw new IllegalStateException("Legacy item catalog is not ready");
    }

    /**
     * An empty list gives null, one stack gives that stack, and several give an ArrayList of
     * materialized stacks.
     */
    private Object alternatives(List<Stack> values) throws Exception {
        if (values.isEmpty()) return null;
        if (values.size() == 1) return materialize(values.get(0));
        ArrayList<Object> result = new ArrayList<>();
        for (Stack value : values) result.add(materialize(value));
        return result;
    }

    /**
     * Returns a new legacy stack for a snapshot. It copies an exact match in originals or, failing
     * that, a same-variant original. Otherwise it builds the stack from the host facade or
     * registry item with count and metadata, and JsonToNBT parses any non-empty tag; host facades
     * cannot take a tag. The count is always set last, so a variant hit whose original had a
     * different count still returns the requested count.
     */
    public synchronized Object materialize(Stack value) throws Exception {
        Object existing = originals.get(value);
        if (existing == null) existing = variantOriginal(value);
        else if (indexMode.equals("verify")) { indexCheck.exactHits++; reportIndexCheck(); }
        Object result;
        if (existing != null) result = copyStack.invoke(existing);
        else {
            Object item = hostItemsByKey.get(value.key());
            if (item != null && !value.tag().isEmpty())
                throw new UnsupportedOperationException("Host item NBT needs a host-specific mapping: " + value.key());
            if (item == null) item = legacyItem(value.key());
            if (item == null) throw new IllegalArgumentException("Unknown legacy item " + value.key());
            result = stackType.getConstructor(itemType, int.class, int.class).newInstance(item, value.count(), value.metadata());
            if (!value.tag().isEmpty()) {
                Object nbt = loader.loadClass("net.minecraft.nbt.JsonToNBT")
                        .getMethod("func_150315_a", String.class).invoke(null, value.tag());
                stackType.getField("field_77990_d").set(result, nbt);
            }
        }
        stackType.getField("field_77994_a").setInt(result, value.count());
        return result;
    }

    /** Finds a stored original with the same key, metadata and tag. */
    private Object variantOriginal(Stack value) {
        if (indexMode.equals("scan")) return originals.entrySet().stream()
                .filter(e -> e.getKey().key().equals(value.key()) && e.getKey().metadata() == value.metadata()
                        && e.getKey().tag().equals(value.tag()))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        Object indexed = originalsByVariant.get(Variant.of(value));
        if (indexMode.equals("verify")) verifyIndex(value, indexed);
        return indexed;
    }

    public synchronized MaterializeIndexStats materializeIndexStats() {
        var check = indexCheck;
        return new MaterializeIndexStats(check.exactHits, check.variantHits, check.misses,
                check.entriesVisited, check.ambiguousVariants, check.mismatches, check.failures,
                originals.size(), originalsByVariant.size());
    }

    /**
     * Compares the indexed original with a full scan of originals. A mismatch is an index miss
     * while matching entries exist, or an index hit with no matching entry or with a candidate
     * whose item, func_77960_j value or tag differs. Reflective and runtime errors are counted and
     * logged rather than thrown.
     */
    private void verifyIndex(Stack value, Object indexed) {
        var check = indexCheck;
        try {
            Variant variant = Variant.of(value);
            int candidates = 0; boolean differs = false;
            for (Map.Entry<Stack, Object> entry : originals.entrySet()) {
                check.entriesVisited++; if (!variant.equals(Variant.of(entry.getKey()))) continue;
                candidates++;
                if (indexed != null && !sameOriginal(indexed, entry.getValue())) differs = true;
            }
            if (indexed == null) check.misses++; else check.variantHits++;
            if (candidates > 1) check.ambiguousVariants++;
            if ((indexed == null ? candidates > 0 : candidates == 0 || differs)
                    && check.mismatches++ < MaterializeIndexCheck.MAX_LOGGED) {
                LogUtils.getLogger().warn("MFCL materialize index mismatch: key={}, metadata={}, tagLength={}, indexed={}, candidates={}, contentDiffers={}",
                        value.key(), value.metadata(), value.tag() == null ? -1 : value.tag().length(),
                        indexed != null, candidates, differs);
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            if (check.failures++ < MaterializeIndexCheck.MAX_LOGGED)
                LogUtils.getLogger().warn("MFCL materialize index check failed for {}", value.key(), failure);
        }
        reportIndexCheck();
    }

    /**
     * Requires the same item instance, equal func_77960_j values and a true result from
     * func_77970_a.
     */
    private boolean sameOriginal(Object first, Object second) throws ReflectiveOperationException {
        Method damage = stackType.getMethod("func_77960_j");
        return itemOfStack.invoke(first) == itemOfStack.invoke(second)
                && damage.invoke(first).equals(damage.invoke(second))
                && (Boolean) stackType.getMethod("func_77970_a", stackType, stackType).invoke(null, first, second);
    }

    /**
     * Logs at most once per ten-second window; lastReport starts at construction.
     */
    private void reportIndexCheck() {
        long now = System.nanoTime();
        if (now - indexCheck.lastReport < MaterializeIndexCheck.REPORT_NANOS) return;
        indexCheck.lastReport = now;
        LogUtils.getLogger().info("MFCL materialize index check: {}", materializeIndexStats());
    }

    /** Applies render-related NBT values to a copy of the stack. */
    public Stack renderTags(Stack source, Integer repairCost, Integer color, String name) throws Exception {
        return inLegacy(() -> {
            Object stack = materialize(source);
            Class<?> compound = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
            Field field = stackType.getField("field_77990_d"); Object tag = field.get(stack);
            if (tag == null) { tag = compound.getConstructor().newInstance(); field.set(stack, tag); }
            if (repairCost != null) compound.getMethod("func_74768_a", String.class, int.class).invoke(tag, "RepairCost", repairCost);
            if (color != null || name != null) {
                Object display = compound.getMethod("func_74775_l", String.class).invoke(tag, "display");
                if (color != null) compound.getMethod("func_74768_a", String.class, int.class).invoke(display, "color", color);
                if (name != null) compound.getMethod("func_74778_a", String.class, String.class).invoke(display, "Name", name);
                compound.getMethod("func_74782_a", String.class, loader.loadClass("net.minecraft.nbt.NBTBase"))
                        .invoke(tag, "display", display);
            }
            return snapshot(stack);
        });
    }

    /**
     * An empty tag string returns null without entering the legacy context; otherwise the
     * materialized tag is compressed by func_74798_a.
     */
    public byte[] tagBytes(Stack source) throws Exception {
        if (source.tag().isEmpty()) return null;
        return inLegacy(() -> {
            Object tag = stackType.getField("field_77990_d").get(materialize(source));
            return tag == null ? null : (byte[]) loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_74798_a", loader.loadClass("net.minecraft.nbt.NBTTagCompound")).invoke(null, tag);
        });
    }

    /**
     * Replaces the whole tag with the decompressed compound rather than merging into the existing
     * one.
     */
    public Stack withTag(Stack source, byte[] compressed) throws Exception {
        return inLegacy(() -> {
            Object stack = materialize(source);
            Object tag = loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_74796_a", InputStream.class).invoke(null, new ByteArrayInputStream(compressed));
            stackType.getField("field_77990_d").set(stack, tag);
            return snapshot(stack);
        });
    }

    /**
     * The key comes from the host registry mapping first, then the facade key, then the legacy
     * registry name; the display name comes from the facade when there is one. The first time a
     * Stack value is seen, a func_77946_l copy of the source is stored in originals and, if its
     * variant is new, in the variant index.
     */
    public synchronized Stack snapshot(Object value) throws Exception {
        Object item = itemOfStack.invoke(value); Object nbt = stackType.getField("field_77990_d").get(value);
        HostItem host = hostItems.get(item); String represented = LegacyHostRegistry.name(loader, item);
        Stack stack = new Stack(represented != null ? represented
                : host == null ? (String) nameOfItem.invoke(registry, item) : host.key(),
                (Integer) stackType.getMethod("func_77960_j").invoke(value),
                stackType.getField("field_77994_a").getInt(value),
                host == null ? (String) stackType.getMethod("func_82833_r").invoke(value) : host.name(),
                nbt == null ? "" : nbt.toString());
        if (!originals.containsKey(stack)) {
            Object copy = copyStack.invoke(value);
            originals.put(stack, copy);
            originalsByVariant.putIfAbsent(Variant.of(stack), copy);
        }
        return stack;
    }

    /**
     * Runs all legacy work under this object's monitor, with the legacy loader as context class
     * loader and the legacy graphics domain entered. Both are restored in finally, even when the
     * work throws. Nested calls work because the monitor is reentrant and each level restores what
     * it found.
     */
    public synchronized <T> T inLegacy(Callable<T> work) throws Exception {
        Thread thread = Thread.currentThread(); ClassLoader before = thread.getContextClassLoader();
        ClassLoader previousDomain = LegacyWorldGraphics.enterLegacy(loader);
        try { thread.setContextClassLoader(loader); return work.call();
        } finally { LegacyWorldGraphics.leaveLegacy(previousDomain); thread.setContextClassLoader(before); }
    }
}
