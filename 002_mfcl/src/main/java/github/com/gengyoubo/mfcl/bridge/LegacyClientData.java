/*
 * Bridges a separately loaded legacy game runtime to plain Java records, driving it entirely
 * through reflection on classes fetched from the given class loader. The constructor resolves item
 * and stack handles. initializeContext builds a minimal client object graph with fonts, textures,
 * sounds and languages. loadRegistryCatalog or replaceCatalog fills the stack catalog that most
 * other calls require. Live stacks become immutable Stack values through snapshot and turn back
 * into live stacks through materialize, both sharing the originals cache, and most work runs
 * through inLegacy, which holds this object's lock and switches the thread's context class loader
 * and graphics domain.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
    /**
     * Reflective handles are resolved once by the constructor and then shared by snapshot,
     * materialize, legacyItem and copyLegacyStack.
     */
    private final ClassLoader loader; private final Class<?> stackType; private final Class<?> itemType; private final Object registry;
    private final Method itemOfStack; private final Method nameOfItem; private final Method itemByName; private final Method copyStack;
    /**
     * Identity handed to the legacy session object that initializeContext builds.
     */
    public record ClientSession(String name, String uuid, String accessToken, String type) {
        public static ClientSession offline() {
            String name = "MFCL";
            // The name is fixed and the id is a name-based UUID derived from the bytes of
            // "OfflinePlayer:" plus that name, so every run produces the same id. The access token
            // is the constant "0".
            return new ClientSession(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString(), "0", "legacy");
        }
        /**
         * Hides name, id and token so that logging a session never prints them.
         */
        @Override public String toString() { return "ClientSession[credentials redacted]"; }
    }
    /**
     * Immutable view of a legacy stack. The key comes from the host registry, an imported host
     * item or the legacy registry, and tag is the tag's text or empty. Record equality covers all
     * five fields, including count and name, which matters for the originals cache.
     */
    public record Stack(String key, int metadata, int count, String name, String tag) {}
    /**
     * The alternatives list is copied so that later edits to the caller's list do not leak in.
     */
    public record Ingredient(int x, int y, List<Stack> alternatives) { public Ingredient { alternatives = List.copyOf(alternatives); } }
    public record Recipe(String handler, String name, List<Ingredient> ingredients, Stack result, List<Ingredient> other) {
        /**
         * Both lists are copied on construction, which keeps the record immutable.
         */
        public Recipe { ingredients = List.copyOf(ingredients); other = List.copyOf(other); }
    }
    /**
     * The kind selects the projection path in projectHostRecipes: smelting, shaped or shapeless.
     * For shaped recipes there are width times height slots, and each slot lists its accepted
     * alternatives. Every inner list is copied as well.
     */
    public record HostRecipe(String id, String kind, int width, int height, List<List<Stack>> ingredients, Stack result, float experience) {
        public HostRecipe { ingredients = ingredients.stream().map(List::copyOf).toList(); }
        /**
         * Leaves experience at zero; only smelting recipes read it.
         */
        public HostRecipe(String id, String kind, int width, int height, List<List<Stack>> ingredients, Stack result) { this(id, kind, width, height, ingredients, result, 0F); }
    }
    public record HostItem(String key, String name, int stackLimit, int maxDamage) {}
    /**
     * Live legacy stack objects. The list is replaced as a whole and never edited in place.
     */
    private List<Object> catalog = List.of();
    /**
     * catalogSnapshots and catalogByKey are lazy caches derived from catalog and reset to null
     * whenever it is replaced. originals maps each snapshot value to a private copy of the live
     * stack. materialize copies that stack again, so the cached object is never handed out, and
     * the shown code never removes entries.
     */
    private List<Stack> catalogSnapshots; private Map<String, List<Stack>> catalogByKey; private final Map<Stack, Object> originals = new HashMap<>();
    /**
     * ownCrafting and ownFurnace hold the baseline recipes kept across every projection. They are
     * captured on the first projectHostRecipes call, unless preserveCrafting has already set the
     * crafting baseline.
     */
    private final List<String> diagnostics = new ArrayList<>(); private boolean ready; private List<Object> ownCrafting; private List<FurnaceRecipe> ownFurnace; private record FurnaceRecipe(Object input, Object output, float experience) {}
    /**
     * hostItems is keyed by facade identity so that snapshot can map a live item back to its host
     * record. hostItemsByKey is the reverse, by prefixed key. facadeType is defined on first
     * import.
     */
    private final Map<Object, HostItem> hostItems = new IdentityHashMap<>(); private final Map<String, Object> hostItemsByKey = new HashMap<>(); private Class<?> facadeType;
    /**
     * Icon state is built by prepareIconMetadata and stays empty until initializeContext or
     * refreshIconMetadata runs.
     */
    private Map<String, float[]> iconLayout = Map.of(); private LegacyIconResolver iconResolver = new LegacyIconResolver(Map.of()); private Map<String, LegacySpriteTextures.Texture> iconTextures = Map.of();
    /**
     * resourcePacks is fixed at construction and reused whenever the resource context is rebuilt.
     * currentLanguage holds the code last applied by language().
     */
    private boolean contextInitialized; private LegacyClientResources.Context resourceContext; private final List<Path> resourcePacks; private final List<Consumer<List<Object>>> catalogListeners = new ArrayList<>(); private String currentLanguage;
    public LegacyClientData(ClassLoader loader) throws Exception { this(loader, List.of()); }
    /**
     * Fails immediately if the loader lacks the stack or item classes or the expected registry
     * members.
     */
    public LegacyClientData(ClassLoader loader, List<Path> resourcePacks) throws Exception { this.loader = loader; this.resourcePacks = List.copyOf(resourcePacks); stackType = loader.loadClass("net.minecraft.item.ItemStack"); itemType = loader.loadClass("net.minecraft.item.Item");
        registry = itemType.getField("field_150901_e").get(null); itemOfStack = stackType.getMethod("func_77973_b"); copyStack = stackType.getMethod("func_77946_l");
        nameOfItem = registry.getClass().getMethod("func_148750_c", Object.class); itemByName = registry.getClass().getMethod("func_82594_a", String.class); }
    public ClassLoader loader() { return loader; }
    /**
     * Items known to the host registry take precedence over the legacy registry. A null from both
     * reaches materialize, which reports the key as unknown.
     */
    public Object legacyItem(String key) throws Exception { Object represented = LegacyHostRegistry.item(loader, key); return represented == null ? itemByName.invoke(registry, key) : represented; }
    public Map<String, float[]> iconLayout() { return iconLayout; }
    public List<LegacyVertexStream.Primitive> resolveIcons(List<LegacyVertexStream.Primitive> primitives) { return iconResolver.resolve(primitives); }
    /**
     * Returns a clone so that callers cannot alter the cached image bytes. Returns null when the
     * name has no texture.
     */
    public byte[] iconTexture(String name) { LegacySpriteTextures.Texture value = iconTextures.get(name); return value == null ? null : value.png().clone(); }
    public String iconTextureMetadata(String name) { LegacySpriteTextures.Texture value = iconTextures.get(name); return value == null ? null : value.metadata(); }
    /**
     * Hit test against the atlas cells with a tolerance of 0.0001 on every side, so a cell ending
     * at u = 0.0625 still matches u = 0.06255. Where cells touch, whichever entry the map yields
     * first wins. Null means no cell covers the point.
     */
    public String iconAt(float u, float v) { for (var entry : iconLayout.entrySet()) { float[] cell = entry.getValue(); if (u >= cell[0] - 0.0001F && u <= cell[2] + 0.0001F && v >= cell[1] - 0.0001F && v <= cell[3] + 0.0001F) return entry.getKey(); } return null; }
    /**
     * Same as the three-argument form, using the fixed offline session.
     */
    public synchronized void initializeContext(Path gameDir, List<String> languageResources) throws Exception { initializeContext(gameDir, languageResources, ClientSession.offline()); }
    /**
     * The client graph is built only once. Later calls just load the extra language resources into
     * the already installed locale.
     */
    public synchronized void initializeContext(Path gameDir, List<String> languageResources, ClientSession session) throws Exception { inLegacy(() -> { if (contextInitialized) { addLanguages(languageResources); return null; }
        Class<?> mcType = loader.loadClass("net.minecraft.client.Minecraft"); var unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe"); unsafeField.setAccessible(true);
        // The client is allocated through allocateInstance without running any constructor, so
        // every field the legacy code reads later has to be filled by hand below.
        Object unsafe = unsafeField.get(null); Object client = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, mcType);
        Object oldSession = loader.loadClass("net.minecraft.util.Session").getConstructor(String.class, String.class, String.class, String.class).newInstance(session.name(), session.uuid(), session.accessToken(), session.type());
        // The client is also stored into one of its own fields, next to the session and game
        // directory.
        setField(mcType, client, "field_71449_j", oldSession); setField(mcType, client, "field_71432_P", client); setField(mcType, client, "field_71412_D", gameDir.toFile());
        // If an earlier failed attempt left a context open, it is closed before a fresh one is
        // built from resourcePacks.
        if (resourceContext != null) { resourceContext.close(); resourceContext = null; }
        resourceContext = LegacyClientResources.create(loader, resourcePacks); setField(mcType, client, "field_110451_am", resourceContext.manager());
        // The FML client handler singleton gets the same client object in its client field.
        Class<?> fmlClient = loader.loadClass("cpw.mods.fml.client.FMLClientHandler"); setField(fmlClient, fmlClient.getMethod("instance").invoke(null), "client", client);
        setField(mcType, client, "field_71474_y", loader.loadClass("net.minecraft.client.settings.GameSettings").getConstructor().newInstance());
        setField(mcType, client, "field_71428_T", loader.loadClass("net.minecraft.util.Timer").getConstructor(float.class).newInstance(20F));
        setField(mcType, client, "field_71424_I", loader.loadClass("net.minecraft.profiler.Profiler").getConstructor().newInstance()); setField(mcType, client, "field_71443_c", 854); setField(mcType, client, "field_71440_d", 480);
        // The font renderer is also allocated without a constructor, so its width table, line
        // height and glyph size data are set directly.
        Class<?> fontType = loader.loadClass("net.minecraft.client.gui.FontRenderer"); Object font = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, fontType);
        // Glyph width: rightmost column of the glyph cell that holds an opaque pixel
        int[] widths = new int[256]; try (InputStream in = loader.getResourceAsStream("assets/minecraft/textures/font/ascii.png")) { if (in == null) throw new IllegalStateException("Legacy font texture missing"); var image = ImageIO.read(in); int cell = image.getWidth() / 16;
            // Scans each cell from its right edge until a column holds a pixel with alpha above
            // 16, then scales to an 8-pixel grid and adds one. With a 128-pixel texture, cell is
            // 8, and a last opaque column of 4 gives (4 + 1) * 8 / 8 + 1 = 6. An empty cell ends
            // at right = -1 and gets width 1, and the space character is forced to 4.
            for (int c = 0; c < 256; c++) { int right = cell - 1; while (right >= 0) { boolean empty = true; for (int y = 0; y < cell && empty; y++) if (((image.getRGB(c % 16 * cell + right, c / 16 * cell + y) >>> 24) & 255) > 16) empty = false; if (!empty) break; right--; } widths[c] = (right + 1) * 8 / cell + 1; } widths[32] = 4; }
        setField(fontType, font, "field_78286_d", widths); setField(fontType, font, "field_78288_b", 9);
        // When the glyph size resource is missing, a zero-filled table of 65536 bytes is used
        // instead.
        try (InputStream in = loader.getResourceAsStream("assets/minecraft/font/glyph_sizes.bin")) { setField(fontType, font, "field_78287_e", in == null ? new byte[65536] : in.readAllBytes()); }
        // The same font object fills both client font fields.
        setField(mcType, client, "field_71466_p", font); setField(mcType, client, "field_71464_q", font);
        setField(mcType, client, "field_71456_v", loader.loadClass("net.minecraft.client.gui.GuiIngame").getConstructor(mcType).newInstance(client));
        // Built over the resource manager the client reports, so it must come after the client's
        // resource manager field has been set from resourceContext.
        Object textureManager = loader.loadClass("net.minecraft.client.renderer.texture.TextureManager").getConstructor(loader.loadClass("net.minecraft.client.resources.IResourceManager")).newInstance(mcType.getMethod("func_110442_L").invoke(client));
        setField(mcType, client, "field_71446_o", textureManager);
        // The render manager is a shared static object. It may be null, in which case its wiring
        // below is skipped.
        Class<?> renderManagerType = loader.loadClass("net.minecraft.client.renderer.entity.RenderManager"); Object renderManager = renderManagerType.getField("field_78727_a").get(null);
        Object heldRenderer = loader.loadClass("net.minecraft.client.renderer.ItemRenderer").getConstructor(mcType).newInstance(client); Class<?> gameRendererType = loader.loadClass("net.minecraft.client.renderer.EntityRenderer");
        // The game renderer is allocated without a constructor; only its held-item renderer field
        // is set before it is attached to the client.
        Object gameRenderer = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, gameRendererType); setField(gameRendererType, gameRenderer, "field_78516_c", heldRenderer); setField(mcType, client, "field_71460_t", gameRenderer);
        // When present, the render manager shares the client's held-item renderer, texture
        // manager, font and settings object.
        if (renderManager != null) { setField(renderManagerType, renderManager, "field_78721_f", heldRenderer); setField(renderManagerType, renderManager, "field_78724_e", textureManager); setField(renderManagerType, renderManager, "field_78736_p", font); setField(renderManagerType, renderManager, "field_78733_k", mcType.getField("field_71474_y").get(client)); }
        // The tile entity dispatcher is another shared static object, wired to the same textures
        // and font.
        Class<?> dispatcherType = loader.loadClass("net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher"); Object dispatcher = dispatcherType.getField("field_147556_a").get(null);
        setField(dispatcherType, dispatcher, "field_147553_e", textureManager); setField(dispatcherType, dispatcher, "field_147557_n", font);
        Class<?> soundHandlerType = loader.loadClass("net.minecraft.client.audio.SoundHandler"); Object soundHandler = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, soundHandlerType);
        // The sound handler is allocated without a constructor and given a sound manager built
        // from that handler and the client's settings.
        Object soundManager = loader.loadClass("net.minecraft.client.audio.SoundManager").getConstructor(soundHandlerType, loader.loadClass("net.minecraft.client.settings.GameSettings")).newInstance(soundHandler, mcType.getField("field_71474_y").get(client));
        setField(soundHandlerType, soundHandler, "field_147694_f", soundManager); setField(mcType, client, "field_147127_av", soundHandler);
        // The language manager gets a null metadata serializer and the fixed code "en_US".
        setField(mcType, client, "field_135017_as", loader.loadClass("net.minecraft.client.resources.LanguageManager").getConstructor(loader.loadClass("net.minecraft.client.resources.data.IMetadataSerializer"), String.class).newInstance(null, "en_US"));
        Class<?> localeType = loader.loadClass("net.minecraft.client.resources.Locale"); Object locale = localeType.getConstructor().newInstance(); var loadLanguage = localeType.getDeclaredMethod("func_135021_a", InputStream.class); loadLanguage.setAccessible(true);
        // Each resource is opened twice because the first read consumes the stream: once into the
        // new locale and once into the global translation table. Missing resources are skipped
        // silently.
        for (String resource : languageResources) { try (InputStream in = loader.getResourceAsStream(resource)) { if (in != null) loadLanguage.invoke(locale, in); } try (InputStream in = loader.getResourceAsStream(resource)) { if (in != null) loader.loadClass("net.minecraft.util.StringTranslate").getMethod("inject", InputStream.class).invoke(null, in); } }
        // The locale becomes the global I18n locale before icon metadata is built. The initialized
        // flag is set only after every step succeeds, so a failure lets a later call start over.
        setField(loader.loadClass("net.minecraft.client.resources.I18n"), null, "field_135054_a", locale); prepareIconMetadata(); contextInitialized = true; return null; }); }
    /**
     * Reuses whatever locale is currently installed in I18n and adds entries on top of it, reading
     * each resource twice as initializeContext does.
     */
    private void addLanguages(List<String> resources) throws Exception { Class<?> i18n = loader.loadClass("net.minecraft.client.resources.I18n"); var field = i18n.getDeclaredField("field_135054_a"); field.setAccessible(true); Object locale = field.get(null);
        var method = locale.getClass().getDeclaredMethod("func_135021_a", InputStream.class); method.setAccessible(true);
        for (String resource : resources) { try (InputStream in = loader.getResourceAsStream(resource)) { if (in != null) method.invoke(locale, in); } try (InputStream in = loader.getResourceAsStream(resource)) { if (in != null) loader.loadClass("net.minecraft.util.StringTranslate").getMethod("inject", InputStream.class).invoke(null, in); } } }
    public synchronized void loadRegistryCatalog() throws Exception { inLegacy(() -> { ArrayList<Object> values = new ArrayList<>(); Class<?> tab = loader.loadClass("net.minecraft.creativetab.CreativeTabs"); var variants = itemType.getMethod("func_150895_a", itemType, tab, List.class);
        // Each registry item is asked for its variant stacks with a null tab, filling a fresh
        // list. Items that report none get one plain stack of count 1 and metadata 0, so every
        // item appears at least once.
        for (Object item : (Iterable<?>) registry) { ArrayList<Object> entries = new ArrayList<>(); variants.invoke(item, item, null, entries); if (entries.isEmpty()) entries.add(stackType.getConstructor(itemType, int.class, int.class).newInstance(item, 1, 0)); values.addAll(entries); }
        replaceCatalog(values); return null; }); }
    /**
     * Rejects stacks whose class came from another loader, since same-named classes from different
     * loaders are distinct types. Then copies the list, resets both caches and marks the catalog
     * ready.
     */
    public synchronized void replaceCatalog(List<?> values) { for (Object value : values) if (!stackType.isInstance(value)) throw new IllegalArgumentException("Stack belongs to a different runtime"); catalog = new ArrayList<>(values); catalogSnapshots = null; catalogByKey = null; ready = true; }
    /**
     * Listeners get their own copy of the catalog each time importHostItems changes it. A null
     * listener is rejected.
     */
    public synchronized void onCatalogChanged(Consumer<List<Object>> listener) { catalogListeners.add(Objects.requireNonNull(listener)); }
    /**
     * Snapshots every live stack once and caches the list until the catalog changes. Snapshotting
     * also seeds originals for each value.
     */
    public synchronized List<Stack> catalog() throws Exception { requireReady(); return inLegacy(() -> { if (catalogSnapshots == null) { ArrayList<Stack> values = new ArrayList<>(); for (Object value : catalog) values.add(snapshot(value)); catalogSnapshots = List.copyOf(values); } return catalogSnapshots; }); }
    public synchronized boolean ready() { return ready; }
    /**
     * Groups catalog() by key on first use. Two entries keyed "a:b" with metadata 0 and 1 land in
     * one list under "a:b". An unknown key gives an empty list.
     */
    public synchronized List<Stack> catalog(String key) throws Exception { if (catalogByKey == null) { HashMap<String, List<Stack>> grouped = new HashMap<>(); for (Stack stack : catalog()) grouped.computeIfAbsent(stack.key(), ignored -> new ArrayList<>()).add(stack); grouped.replaceAll((name, values) -> List.copyOf(values)); catalogByKey = grouped; } return catalogByKey.getOrDefault(key, List.of()); }
    /**
     * Reports item and block counts per namespace together with the current live catalog size.
     */
    public Map<String, Object> registrySummary() throws Exception { return inLegacy(() -> { Object blocks = loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null); return Map.of("itemsByNamespace", namespaces(registry), "blocksByNamespace", namespaces(blocks), "catalogStacks", catalog.size()); }); }
    private Map<String, Integer> namespaces(Object registry) throws Exception { TreeMap<String, Integer> names = new TreeMap<>(); var keyOf = registry.getClass().getMethod("func_148750_c", Object.class);
        // The namespace is the text before the first colon, so "mymod:gear" adds one to mymod. A
        // null key or a key without a colon counts as minecraft.
        for (Object value : (Iterable<?>) registry) { String key = (String) keyOf.invoke(registry, value); String namespace = key != null && key.contains(":") ? key.substring(0, key.indexOf(':')) : "minecraft"; names.merge(namespace, 1, Integer::sum); } return Map.copyOf(names); }
    /**
     * Releases per-loader host tools and registry state, then the resource context if one was
     * created.
     */
    public void close() throws IOException { LegacyHostTools.close(loader); LegacyHostRegistry.close(loader); if (resourceContext != null) resourceContext.close(); }
    public Object copyLegacyStack(Object value) throws Exception { return copyStack.invoke(value); }
    /**
     * This and the following queries each work on a fresh copy from materialize, so the legacy
     * call cannot alter cached originals.
     */
    public String displayName(Stack value) throws Exception { return inLegacy(() -> (String) stackType.getMethod("func_82833_r").invoke(materialize(value))); }
    public int stackLimit(Stack value) throws Exception { return (Integer) inLegacy(() -> ((Integer) stackType.getMethod("func_77976_d").invoke(materialize(value))).intValue()); }
    /**
     * The legacy method's line list is returned as an immutable copy.
     */
    public List<String> tooltip(Stack value, Object player, boolean advanced) throws Exception { return inLegacy(() -> { List<?> lines = (List<?>) stackType.getMethod("func_82840_a", loader.loadClass("net.minecraft.entity.player.EntityPlayer"), boolean.class).invoke(materialize(value), player, advanced); return List.copyOf((List<String>) lines); }); }
    /**
     * The colour comes from the stack's item for the given render pass.
     */
    public int itemColor(Stack value, int pass) throws Exception { return (Integer) inLegacy(() -> { Object stack = materialize(value); return ((Integer) itemType.getMethod("func_82790_a", stackType, int.class).invoke(itemOfStack.invoke(stack), stack, pass)).intValue(); }); }
    /**
     * The revision fields record what the last language() build used, so it can skip a rebuild
     * when nothing changed. The value -1 forces the first build.
     */
    private long hostLanguageRevision = -1L;
    /**
     * Per-language entries used only for keys the language does not already define.
     */
    private final Map<String, Map<String, String>> supplements = new HashMap<>();
    /**
     * Per-language entries written over the table unconditionally.
     */
    private final Map<String, Map<String, String>> overrides = new HashMap<>();
    /**
     * Grows with every non-empty supplement or override call.
     */
    private long supplementRevision;
    private long appliedSupplementRevision = -1L;
    public synchronized void supplement(String language, Map<String, String> entries) { addTranslations(supplements, language, entries); }
    public synchronized void override(String language, Map<String, String> entries) { addTranslations(overrides, language, entries); }
    /**
     * Copies the entries before normalizing the language code. An empty map changes nothing and
     * leaves the revision untouched, while Map.copyOf rejects null keys or values.
     */
    private void addTranslations(Map<String, Map<String, String>> target, String language, Map<String, String> entries) { Map<String, String> copy = Map.copyOf(entries); if (copy.isEmpty()) return; target.computeIfAbsent(legacyCode(language), ignored -> new HashMap<>()).putAll(copy); supplementRevision++; }
    /**
     * Lists, in sorted order, the en_US keys that the language's own resources lack. Supplements,
     * overrides and FML data are not counted.
     */
    public synchronized Set<String> missingKeys(String language) throws Exception { return inLegacy(() -> { TreeSet<String> result = new TreeSet<>(originalLanguage("en_US").keySet()); result.removeAll(originalLanguage(legacyCode(language)).keySet()); return Collections.unmodifiableSet(result); }); }
    /**
     * "EN_us" becomes "en_US" and "zh_tw" becomes "zh_TW". Only the first underscore splits the
     * code, and a code without one passes through unchanged.
     */
    private static String legacyCode(String code) { int split = code.indexOf('_'); return split < 0 ? code : code.substring(0, split).toLowerCase(Locale.ROOT) + "_" + code.substring(split + 1).toUpperCase(Locale.ROOT); }
    @SuppressWarnings("unchecked") private Map<String, String> originalLanguage(String oldCode) throws Exception {
        // Loads a fresh locale for just one code from the current resource manager and returns its
        // raw table. It needs the resource context created by initializeContext.
        Class<?> localeType = loader.loadClass("net.minecraft.client.resources.Locale"); Object locale = localeType.getConstructor().newInstance(); localeType.getMethod("func_135022_a", loader.loadClass("net.minecraft.client.resources.IResourceManager"), List.class).invoke(locale, resourceContext.manager(), List.of(oldCode)); var translations = localeType.getDeclaredField("field_135032_a"); translations.setAccessible(true); return (Map<String, String>) translations.get(locale); }
    /**
     * Skips work when the code, host registry revision and supplement revision all match the last
     * build. Otherwise it loads en_US and then the target, and merges FML entries. Supplements
     * fill only keys that neither the target's own resources nor FML define. Overrides replace
     * anything, and host registry translations go last so they win. The table becomes both the
     * I18n locale and the global translation table, and the settings language is set to the
     * normalized code.
     */
    public synchronized void language(String code) throws Exception { long revision = LegacyHostRegistry.revision(loader); if (code.equals(currentLanguage) && revision == hostLanguageRevision && supplementRevision == appliedSupplementRevision) return; inLegacy(() -> { String oldCode = legacyCode(code); Class<?> localeType = loader.loadClass("net.minecraft.client.resources.Locale"); Object locale = localeType.getConstructor().newInstance(); localeType.getMethod("func_135022_a", loader.loadClass("net.minecraft.client.resources.IResourceManager"), List.class).invoke(locale, resourceContext.manager(), oldCode.equals("en_US") ? List.of("en_US") : List.of("en_US", oldCode)); setField(loader.loadClass("net.minecraft.client.resources.I18n"), null, "field_135054_a", locale); var translations = localeType.getDeclaredField("field_135032_a"); translations.setAccessible(true); @SuppressWarnings("unchecked") Map<String, String> table = (Map<String, String>) translations.get(locale); Class<?> fmlLanguages = loader.loadClass("cpw.mods.fml.common.registry.LanguageRegistry"); Object fml = fmlLanguages.getMethod("instance").invoke(null); fmlLanguages.getMethod("mergeLanguageTable", Map.class, String.class).invoke(fml, table, oldCode); Map<String, String> own = supplements.get(oldCode); if (own != null) { HashSet<String> defined = new HashSet<>(oldCode.equals("en_US") ? table.keySet() : originalLanguage(oldCode).keySet()); Field registered = fmlLanguages.getDeclaredField("modLanguageData"); registered.setAccessible(true); Map<?, ?> fmlNames = (Map<?, ?>) ((Map<?, ?>) registered.get(fml)).get(oldCode); if (fmlNames != null) fmlNames.keySet().forEach(key -> defined.add(key.toString())); own.forEach((key, value) -> { if (!defined.contains(key)) table.put(key, value); }); } table.putAll(overrides.getOrDefault(oldCode, Map.of())); table.putAll(LegacyHostRegistry.translations(loader)); loader.loadClass("net.minecraft.util.StringTranslate").getMethod("func_135063_a", Map.class).invoke(null, table); Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft"); Object client = minecraft.getMethod("func_71410_x").invoke(null); Object settings = minecraft.getField("field_71474_y").get(client); setField(settings.getClass(), settings, "field_74363_ab", oldCode); currentLanguage = code; hostLanguageRevision = revision; appliedSupplementRevision = supplementRevision; return null; }); }
    /**
     * Builds metadata-only atlases: every block and item registers its icons into two atlases.
     * Each distinct icon name then gets one cell in a 16-column grid, so positions follow from the
     * sorted set of names.
     */
    private void prepareIconMetadata() throws Exception { Class<?> register = loader.loadClass("net.minecraft.client.renderer.texture.IIconRegister"); Class<?> atlas = loader.loadClass("net.minecraft.client.renderer.texture.TextureMap"); Class<?> sprite = loader.loadClass("net.minecraft.client.renderer.texture.TextureAtlasSprite");
        // The type 0 atlas holds blocks and the type 1 atlas holds items. The blocks atlas is also
        // stored on the client.
        Object blocks = metadataAtlas(atlas, 0, "textures/blocks"); Object items = metadataAtlas(atlas, 1, "textures/items"); Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft"); Object client = minecraft.getMethod("func_71410_x").invoke(null); setField(minecraft, client, "field_147128_au", blocks);
        // Both atlases are put into the texture manager's map under the atlas class's two location
        // constants.
        Object manager = minecraft.getField("field_71446_o").get(client); var textures = manager.getClass().getDeclaredField("field_110585_a"); textures.setAccessible(true); @SuppressWarnings("unchecked") Map<Object, Object> textureObjects = (Map<Object, Object>) textures.get(manager); textureObjects.put(atlas.getField("field_110575_b").get(null), blocks); textureObjects.put(atlas.getField("field_110576_c").get(null), items);
        // Every block registers its icons into the blocks atlas.
        Class<?> block = loader.loadClass("net.minecraft.block.Block"); for (Object b : (Iterable<?>) block.getField("field_149771_c").get(null)) block.getMethod("func_149651_a", register).invoke(b, blocks);
        // Each item picks its atlas through its own method: 0 selects blocks, any other value
        // selects items.
        var atlasOfItem = itemType.getMethod("func_94901_k"); for (Object i : (Iterable<?>) registry) itemType.getMethod("func_94581_a", register).invoke(i, ((Integer) atlasOfItem.invoke(i)).intValue() == 0 ? blocks : items);
        // Pre handlers run before the sprite maps are read, so sprites they add are laid out too.
        for (Object map : List.of(blocks, items)) LegacySpriteTextures.event(loader, map, "Pre"); var entries = atlas.getDeclaredField("field_110574_e"); entries.setAccessible(true); var missing = atlas.getDeclaredField("field_94249_f"); missing.setAccessible(true); var uploaded = atlas.getDeclaredField("field_94252_e"); uploaded.setAccessible(true);
        // icons is sorted by name, which fixes the cell order. A name registered in both atlases
        // collects both sprites under one cell.
        Map<String, List<Object>> icons = new TreeMap<>(); Map<String, LegacySpriteTextures.Texture> images = new LinkedHashMap<>();
        // For each atlas, this loads its texture images, adds its missing sprite under "missingno"
        // and copies its entries into the atlas's lookup map.
        for (Object map : List.of(blocks, items)) { @SuppressWarnings("unchecked") Map<String, Object> mapEntries = (Map<String, Object>) entries.get(map); images.putAll(LegacySpriteTextures.load(loader, resourceContext.manager(), mapEntries)); for (var entry : mapEntries.entrySet()) icons.computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>()).add(entry.getValue()); icons.computeIfAbsent("missingno", ignored -> new ArrayList<>()).add(missing.get(map)); @SuppressWarnings("unchecked") Map<Object, Object> lookup = (Map<Object, Object>) uploaded.get(map); lookup.putAll(mapEntries); }
        Map<String, float[]> layout = new LinkedHashMap<>(); var width = sprite.getMethod("func_110966_b", int.class); var height = sprite.getMethod("func_110969_c", int.class); var initialize = sprite.getMethod("func_110971_a", int.class, int.class, int.class, int.class, boolean.class); int cell = 0;
        // Cells fill row by row, 16 per row, and a sprite size of zero or less defaults to 16.
        // Each sprite is placed as if the atlas were 16 cells of its size across. The 18th name
        // gets cell 17, so x = 16 and y = 16, and a 16-pixel sprite starts at (16, 16) in a 256 by
        // 256 atlas.
        for (var entry : icons.entrySet()) { int x = cell % 16 * 16, y = cell / 16 * 16; cell++; for (Object value : entry.getValue()) { int w = (Integer) sprite.getMethod("func_94211_a").invoke(value), h = (Integer) sprite.getMethod("func_94216_b").invoke(value); if (w <= 0) w = 16; if (h <= 0) h = 16; width.invoke(value, w); height.invoke(value, h); initialize.invoke(value, w * 16, h * 16, x / 16 * w, y / 16 * h, false); } }
        // Post handlers run only after every sprite has its position.
        for (Object map : List.of(blocks, items)) LegacySpriteTextures.event(loader, map, "Post");
        // Layout uses the first sprite of each name and stores its four values in the order iconAt
        // reads them: u bounds at 0 and 2, v bounds at 1 and 3.
        for (var entry : icons.entrySet()) { Object value = entry.getValue().get(0); layout.put(entry.getKey(), new float[]{(Float) sprite.getMethod("func_94209_e").invoke(value), (Float) sprite.getMethod("func_94206_g").invoke(value), (Float) sprite.getMethod("func_94212_f").invoke(value), (Float) sprite.getMethod("func_94210_h").invoke(value)}); }
        // Published as immutable copies, with the resolver rebuilt over the new layout.
        iconLayout = Map.copyOf(layout); iconResolver = new LegacyIconResolver(iconLayout); iconTextures = Map.copyOf(images); }
    /**
     * The constructor gets -1 and the path, then the type field is set separately.
     */
    private Object metadataAtlas(Class<?> atlas, int type, String path) throws Exception { Object value = atlas.getConstructor(int.class, String.class).newInstance(-1, path); setField(atlas, value, "field_94255_a", type); return value; }
    public void refreshIconMetadata() throws Exception { inLegacy(() -> { prepareIconMetadata(); return null; }); }
    /**
     * Every field write goes through the legacy runtime's helper with the owner's declared field,
     * so private and final fields can be set; target is null for static fields. Each call looks
     * the helper up again.
     */
    private void setField(Class<?> owner, Object target, String name, Object value) throws Exception { loader.loadClass("github.com.gengyoubo.mfcl.legacy1710.ModernEnumSupport").getMethod("setFailsafeFieldValue", Field.class, Object.class, Object.class).invoke(null, owner.getDeclaredField(name), target, value); }
    /**
     * Wraps each new host item in a facade item and registers it under a mfcl_host: key with
     * colons turned into slashes, so "mod:gear" becomes "mfcl_host:mod/gear". One stack of count 1
     * and metadata 0 is appended to the catalog. Keys already imported are skipped, so the result
     * counts only new items, and each listener gets a copy of the catalog.
     */
    public synchronized int importHostItems(List<HostItem> items) throws Exception { requireReady(); return (Integer) inLegacy(() -> { if (facadeType == null) facadeType = LegacyItemFacades.define(loader); ArrayList<Object> next = new ArrayList<>(catalog); int imported = 0; for (HostItem item : items) { String key = "mfcl_host:" + item.key().replace(':', '/'); if (hostItemsByKey.containsKey(key)) continue; Object facade = facadeType.getConstructor(String.class, int.class, int.class).newInstance(item.name(), item.stackLimit(), item.maxDamage()); hostItems.put(facade, new HostItem(key, item.name(), item.stackLimit(), item.maxDamage())); hostItemsByKey.put(key, facade); Object stack = stackType.getConstructor(itemType, int.class, int.class).newInstance(facade, 1, 0); next.add(stack); imported++; } catalog = List.copyOf(next); catalogSnapshots = null; catalogByKey = null; for (Consumer<List<Object>> listener : catalogListeners) listener.accept(List.copyOf(catalog)); return imported; }); }
    /**
     * Sets the crafting baseline kept by projectHostRecipes. When called before the first
     * projection, it replaces the automatic capture.
     */
    public synchronized void preserveCrafting(List<Object> recipes) { ownCrafting = List.copyOf(recipes); }
    /**
     * Compares the tags of two fresh copies through a static legacy method.
     */
    public boolean tagsEqual(Stack first, Stack second) throws Exception { return (Boolean) inLegacy(() -> ((Boolean) stackType.getMethod("func_77970_a", stackType, stackType).invoke(null, materialize(first), materialize(second))).booleanValue()); }
    /**
     * Replaces the legacy crafting list and the smelting tables with the baseline plus the
     * projected host recipes. Every recipe is converted and checked before any table is cleared,
     * so a bad recipe throws with the tables untouched. Returns the number of recipes passed in.
     */
    @SuppressWarnings("unchecked") public synchronized int projectHostRecipes(List<HostRecipe> recipes) throws Exception { requireReady(); return (Integer) inLegacy(() -> {
        Class<?> craftingType = loader.loadClass("net.minecraft.item.crafting.CraftingManager"); Object crafting = craftingType.getMethod("func_77594_a").invoke(null);
        // Without a baseline, this keeps the existing crafting recipes whose output key does not
        // start with minecraft:. Captured once, it lets every later call start from the same list
        // rather than from the previous projection.
        List<Object> target = (List<Object>) craftingType.getMethod("func_77592_b").invoke(crafting); if (ownCrafting == null) { ownCrafting = new ArrayList<>(); for (Object recipe : target) { Object output = loader.loadClass("net.minecraft.item.crafting.IRecipe").getMethod("func_77571_b").invoke(recipe); if (output != null && !snapshot(output).key().startsWith("minecraft:")) ownCrafting.add(recipe); } }
        ArrayList<Object> replacement = new ArrayList<>(ownCrafting); ArrayList<FurnaceRecipe> furnace = new ArrayList<>();
        for (HostRecipe recipe : recipes) { Object output = materialize(recipe.result());
            // Only the first slot counts. Each of its alternatives becomes its own smelting entry
            // with a separate copy of the output, and a missing or empty first slot yields
            // nothing.
            if (recipe.kind().equals("smelting")) { if (!recipe.ingredients().isEmpty() && !recipe.ingredients().get(0).isEmpty()) for (Stack ingredient : recipe.ingredients().get(0)) furnace.add(new FurnaceRecipe(materialize(ingredient), copyStack.invoke(output), recipe.experience())); continue; }
            // The grid must be 1 to 3 wide and high with exactly width times height slots; 2 by 2
            // needs four. The recipe is created with a one-key placeholder pattern, then its
            // input, width and height fields are overwritten. Empty slots become null.
            if (recipe.kind().equals("shaped")) { if (recipe.width() < 1 || recipe.width() > 3 || recipe.height() < 1 || recipe.height() > 3 || recipe.ingredients().size() != recipe.width() * recipe.height()) throw new IllegalArgumentException("Invalid crafting grid: " + recipe.id()); Class<?> type = loader.loadClass("net.minecraftforge.oredict.ShapedOreRecipe"); Object created = type.getConstructor(stackType, Object[].class).newInstance(output, (Object) new Object[]{"a", 'a', output}); Object[] input = new Object[recipe.ingredients().size()]; for (int i = 0; i < input.length; i++) input[i] = alternatives(recipe.ingredients().get(i)); setField(type, created, "input", input); setField(type, created, "width", recipe.width()); setField(type, created, "height", recipe.height()); replacement.add(created); continue; }
            // Every slot needs at least one alternative, and the converted list replaces the
            // placeholder input.
            if (recipe.kind().equals("shapeless")) { Class<?> type = loader.loadClass("net.minecraftforge.oredict.ShapelessOreRecipe"); Object created = type.getConstructor(stackType, Object[].class).newInstance(output, (Object) new Object[]{output}); ArrayList<Object> input = new ArrayList<>(); for (List<Stack> ingredient : recipe.ingredients()) { Object converted = alternatives(ingredient); if (converted == null) throw new IllegalArgumentException("Empty shapeless ingredient"); input.add(converted); } setField(type, created, "input", input); replacement.add(created); continue; }
            // Any kind other than smelting, shaped or shapeless aborts before the tables are
            // touched.
            throw new IllegalArgumentException("Unsupported host recipe: " + recipe.kind()); }
        Class<?> furnaceType = loader.loadClass("net.minecraft.item.crafting.FurnaceRecipes"); Object furnaceOwner = furnaceType.getMethod("func_77602_a").invoke(null); Map<Object, Object> furnaceTarget = (Map<Object, Object>) furnaceType.getMethod("func_77599_b").invoke(furnaceOwner);
        // The first time, copies of every existing smelting pair are captured together with their
        // experience, skipping null keys or values.
        if (ownFurnace == null) { ArrayList<FurnaceRecipe> captured = new ArrayList<>(); var experience = furnaceType.getMethod("func_151398_b", stackType); for (var entry : furnaceTarget.entrySet()) if (entry.getKey() != null && entry.getValue() != null) captured.add(new FurnaceRecipe(copyStack.invoke(entry.getKey()), copyStack.invoke(entry.getValue()), ((Float) experience.invoke(furnaceOwner, entry.getKey())).floatValue())); ownFurnace = captured; }
        // The crafting list, smelting map and experience map are cleared and refilled, baseline
        // first and projected entries second. Stored baseline stacks are copied again so they stay
        // reusable across calls.
        Field experienceField = furnaceType.getDeclaredField("field_77605_c"); experienceField.setAccessible(true); Map<Object, Object> experienceTarget = (Map<Object, Object>) experienceField.get(furnaceOwner); var addSmelting = furnaceType.getMethod("func_151394_a", stackType, stackType, float.class); target.clear(); target.addAll(replacement); furnaceTarget.clear(); experienceTarget.clear(); for (FurnaceRecipe stored : ownFurnace) addSmelting.invoke(furnaceOwner, copyStack.invoke(stored.input()), copyStack.invoke(stored.output()), stored.experience()); for (FurnaceRecipe projected : furnace) addSmelting.invoke(furnaceOwner, projected.input(), projected.output(), projected.experience());
        return recipes.size(); }); }
    private void requireReady() { if (!ready) throw new IllegalStateException("Legacy item catalog is not ready"); }
    /**
     * An empty slot gives null, one alternative gives a single stack and several give a list of
     * stacks.
     */
    private Object alternatives(List<Stack> values) throws Exception { if (values.isEmpty()) return null; if (values.size() == 1) return materialize(values.get(0)); ArrayList<Object> result = new ArrayList<>(); for (Stack value : values) result.add(materialize(value)); return result; }
    /**
     * Looks for an exact snapshot first, then for any cached original with the same key, metadata
     * and tag, ignoring count and name. A Stack equal to a catalog snapshot except for count 5
     * finds that snapshot's original through the second search.
     */
    public synchronized Object materialize(Stack value) throws Exception { Object existing = originals.get(value); if (existing == null) existing = originals.entrySet().stream().filter(e -> e.getKey().key().equals(value.key()) && e.getKey().metadata() == value.metadata() && e.getKey().tag().equals(value.tag())).map(Map.Entry::getValue).findFirst().orElse(null); Object result;
        // A cached original is copied, never returned. Otherwise a new stack is built from the
        // item found by key: host items reject tags, unknown keys throw, and a non-empty tag is
        // parsed from its text form.
        if (existing != null) result = copyStack.invoke(existing); else { Object item = hostItemsByKey.get(value.key()); if (item != null && !value.tag().isEmpty()) throw new UnsupportedOperationException("Host item NBT needs a host-specific mapping: " + value.key()); if (item == null) item = legacyItem(value.key()); if (item == null) throw new IllegalArgumentException("Unknown legacy item " + value.key()); result = stackType.getConstructor(itemType, int.class, int.class).newInstance(item, value.count(), value.metadata()); if (!value.tag().isEmpty()) { Object nbt = loader.loadClass("net.minecraft.nbt.JsonToNBT").getMethod("func_150315_a", String.class).invoke(null, value.tag()); stackType.getField("field_77990_d").set(result, nbt); } }
        // The count is written last, so the result matches value.count() even when the copied
        // original had a different count.
        stackType.getField("field_77994_a").setInt(result, value.count()); return result; }
    /**
     * Adds a tag compound if the copy has none, then sets RepairCost and the display colour and
     * Name when they are given; the display compound is fetched and written back. The source is
     * unchanged because materialize returns a copy, and the result is a fresh snapshot.
     */
    public Stack renderTags(Stack source, Integer repairCost, Integer color, String name) throws Exception { return inLegacy(() -> { Object stack = materialize(source); Class<?> compound = loader.loadClass("net.minecraft.nbt.NBTTagCompound"); Field field = stackType.getField("field_77990_d"); Object tag = field.get(stack); if (tag == null) { tag = compound.getConstructor().newInstance(); field.set(stack, tag); } if (repairCost != null) compound.getMethod("func_74768_a", String.class, int.class).invoke(tag, "RepairCost", repairCost); if (color != null || name != null) { Object display = compound.getMethod("func_74775_l", String.class).invoke(tag, "display"); if (color != null) compound.getMethod("func_74768_a", String.class, int.class).invoke(display, "color", color); if (name != null) compound.getMethod("func_74778_a", String.class, String.class).invoke(display, "Name", name); compound.getMethod("func_74782_a", String.class, loader.loadClass("net.minecraft.nbt.NBTBase")).invoke(tag, "display", display); } return snapshot(stack); }); }
    /**
     * Replaces the copy's whole tag with the compound read from the compressed bytes and returns a
     * fresh snapshot.
     */
    public Stack withTag(Stack source, byte[] compressed) throws Exception { return inLegacy(() -> { Object stack = materialize(source); Object tag = loader.loadClass("net.minecraft.nbt.CompressedStreamTools").getMethod("func_74796_a", InputStream.class).invoke(null, new ByteArrayInputStream(compressed)); stackType.getField("field_77990_d").set(stack, tag); return snapshot(stack); }); }
    /**
     * The key comes from the host registry name first, then from an imported host key, then from
     * the legacy registry name. The name comes from the host record or the stack's display name,
     * and the tag is empty when the stack has none.
     */
    public synchronized Stack snapshot(Object value) throws Exception { Object item = itemOfStack.invoke(value); Object nbt = stackType.getField("field_77990_d").get(value); HostItem host = hostItems.get(item); String represented = LegacyHostRegistry.name(loader, item);
        Stack stack = new Stack(represented != null ? represented : host == null ? (String) nameOfItem.invoke(registry, item) : host.key(), (Integer) stackType.getMethod("func_77960_j").invoke(value), stackType.getField("field_77994_a").getInt(value), host == null ? (String) stackType.getMethod("func_82833_r").invoke(value) : host.name(), nbt == null ? "" : nbt.toString());
        // The first time a value is seen, a copy of the live stack is kept in originals so that
        // materialize can later hand out copies of it.
        if (!originals.containsKey(stack)) originals.put(stack, copyStack.invoke(value)); return stack; }
    /**
     * Runs work under this object's lock, with the legacy loader as context class loader and the
     * legacy graphics domain entered. The finally block restores the previous domain and loader
     * even when work throws, so nested calls unwind to the right state.
     */
    public synchronized <T> T inLegacy(Callable<T> work) throws Exception { Thread thread = Thread.currentThread(); ClassLoader before = thread.getContextClassLoader(); ClassLoader previousDomain = LegacyWorldGraphics.enterLegacy(loader); try { thread.setContextClassLoader(loader); return work.call(); } finally { LegacyWorldGraphics.leaveLegacy(previousDomain); thread.setContextClassLoader(before); } }
}
