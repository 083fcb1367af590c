/*
 * Builds a resource and data pack on disk from legacy 1.7.10 mod content, so the modern game can
 * load its textures, sounds, models, translations, tags and recipes. The constructor does the
 * heavy work in a fixed order. It copies raw textures and sounds out of the loader's jars, exports
 * referenced and registered icons under hashed file names, writes block states and block and item
 * models, resolves render geometry to exported textures, writes language files, and finally writes
 * a manifest. Every texture lookup goes through one shared cache map, so the lookup methods that
 * renderers call afterwards see the names chosen during construction. Later public calls add tags,
 * model copies and recipe stubs to the same directory, and findPacks offers that directory to the
 * game as a pack.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyBlockRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.bridge.LegacySounds;
import github.com.gengyoubo.mfcl.bridge.LegacyTexturePaths;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.loading.progress.StartupNotificationManager;

public final class LegacyContentPack {
    private final Path directory;
    private final LegacyContent content;
    private final LegacyBlockRendering worldRendering;
    /**
     * Shared cache of texture lookups. texturePath uses keys of "path:" plus a full asset path,
     * and texture uses the atlas name, a colon and the icon, for example "blocks:stone". Values
     * are the exported name, "" for a missing path, or the barrier sprite for a missing icon.
     */
    private final Map<String, String> textures = new HashMap<>();
    /**
     * Cache keys of textures that could not be found, kept sorted by the TreeSet. They are written
     * into the manifest and exposed read-only.
     */
    private final Set<String> missingIcons = new TreeSet<>();
    /**
     * Geometry with each primitive's texture replaced by an exported name. The LinkedHashMap keeps
     * the order in which the source map was iterated.
     */
    private final Map<String, List<LegacyVertexStream.Primitive>> geometry = new LinkedHashMap<>();
    private final Map<String, List<LegacyVertexStream.Primitive>> contextGeometry = new LinkedHashMap<>();

    /**
     * Resource location of the fully transparent 64x32 image that the constructor writes, usable
     * where armor should draw nothing.
     */
    public static final String TRANSPARENT_ARMOR = "mfcl:textures/models/armor/transparent.png";

    public LegacyContentPack(Path gameDirectory, LegacyContent content, LegacyBlockRendering worldRendering) throws Exception {
        this.content = content;
        this.worldRendering = worldRendering;
        Path root = gameDirectory.resolve("mfcl/generated-packs");
        Files.createDirectories(root);
        // Each construction gets a fresh, uniquely named directory, so files from an earlier run
        // never mix into this pack.
        directory = Files.createTempDirectory(root, "content-1.7.10-");

        progress("Copying legacy textures and sounds");
        int resourceCount = 0;
        // Raw resources are read straight from the jar files behind a URLClassLoader. Any other
        // kind of loader skips this copy step entirely, and only file URLs that point at regular
        // files are opened.
        if (content.loader() instanceof URLClassLoader urlLoader) {
            for (URL url : urlLoader.getURLs()) {
                if (!url.getProtocol().equals("file")) continue;
                Path jar = Path.of(url.toURI());
                if (!Files.isRegularFile(jar)) continue;
                try (JarFile file = new JarFile(jar.toFile())) {
                    Enumeration<JarEntry> entries = file.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String name = entry.getName();
                        // The negative lookahead leaves out the minecraft namespace:
                        // "assets/foo/sounds.json" matches, but "assets/minecraft/sounds.json"
                        // does not.
                        boolean sounds = name.matches("assets/(?!minecraft/)[^/]+/sounds\\.json");
                        boolean sound = name.matches("assets/(?!minecraft/)[^/]+/sounds/.*\\.ogg");
                        if (entry.isDirectory() || !(sounds
                                || sound
                                || name.matches("assets/(?!minecraft/)[^/]+/textures/.*\\.(png|mcmeta)"))) continue;
                        // Entry names are lowercased on copy, and the normalized path must stay
                        // inside the pack directory. A name containing "../" therefore fails with
                        // IllegalArgumentException instead of writing elsewhere.
                        Path target = directory.resolve(name.toLowerCase(Locale.ROOT)).normalize();
                        if (!target.startsWith(directory)) throw new IllegalArgumentException(name);
                        Files.createDirectories(target.getParent());
                        try (var input = file.getInputStream(entry)) {
                            if (sounds) {
                                // The second path segment is the namespace, e.g. "foo" from
                                // "assets/foo/sounds.json". LegacySounds turns the raw text into
                                // the definitions that get written.
                                JsonObject definitions = LegacySounds.definitions(
                                        name.split("/")[1], new String(input.readAllBytes(), StandardCharsets.UTF_8));
                                if (Files.exists(target)) {
                                    // Several jars may contribute sounds.json for the same namespace; merge them.
                                    JsonObject existing = JsonParser
                                            .parseString(Files.readString(target)).getAsJsonObject();
                                    // Keys from the current jar overwrite same-named keys already
                                    // written by an earlier jar, and all other existing keys are
                                    // kept.
                                    definitions.entrySet().forEach(
                                            entryValue -> existing.add(entryValue.getKey(), entryValue.getValue()));
                                    definitions = existing;
                                }
                                Files.writeString(target, definitions.toString(), StandardCharsets.UTF_8);
                            } else {
                                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        resourceCount++;
                        // Reports progress every 2048 copied files, e.g. at 2048 and 4096, so the
                        // log is not flooded with one line per file.
                        if (resourceCount % 2048 == 0) {
                            progress("Copied " + resourceCount + " legacy textures and sounds");
                        }
                    }
                }
            }
        }

        // Pre-resolves the full-path textures used by tile previews, so worldResource later finds
        // them in the cache under "path:" keys.
        for (LegacyVertexStream.Primitive triangle : worldRendering.tilePreviews()) {
            if (triangle.texture().contains("textures/")) texturePath(triangle.texture());
        }
        for (LegacyContent.Item item : content.items()) {
            if (item.armor() == null) continue;
            for (String texture : Arrays.asList(item.armor().texture(), item.armor().overlay())) {
                // Vanilla armor textures are not exported; armorTexture returns them unchanged.
                if (texture != null && !texture.startsWith("minecraft:")) texturePath(texture);
            }
        }
        Path transparentArmor = directory.resolve("assets/mfcl/textures/models/armor/transparent.png");
        Files.createDirectories(transparentArmor.getParent());
        // A new TYPE_INT_ARGB image starts with every pixel zero, so the written PNG is fully
        // transparent.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", transparentArmor.toFile());

        json("pack.mcmeta", Map.of("pack", Map.of(
                "pack_format", 15,
                "description", "MFCL original 1.7.10 content resources")));
        // The atlas definition adds the block/legacy texture folder, where texture and texturePath
        // write their files, to the blocks atlas.
        json("assets/mfcl/atlases/blocks.json", Map.of(
                "sources", java.util.List.of(Map.of(
                        "type", "minecraft:directory",
                        "source", "block/legacy"))));

        progress("Exporting legacy atlas textures");
        int textureCount = 0;
        // Exports every registered icon to the blocks atlas up front, so worldTexture can later
        // find it under its "blocks:" key. Blank names and MISSING_ICON_ placeholders are skipped
        // but still counted for progress.
        for (String icon : content.registeredIcons()) {
            if (!icon.isBlank() && !icon.startsWith("MISSING_ICON_")) texture(icon, "blocks");
            if (++textureCount % 2048 == 0) {
                progress("Exported " + textureCount + " legacy atlas textures");
            }
        }

        progress("Writing legacy block and item models");
        for (LegacyContent.Block block : content.blocks()) {
            ResourceLocation id = ModernContentBridge.id(block.key());
            LinkedHashMap<String, Object> variants = new LinkedHashMap<>();
            // Each block gets sixteen models, one per legacy metadata 0 to 15, plus a blockstate
            // that maps the legacy_meta property to them. For example, "legacy_meta=3" maps to the
            // model whose name ends in "_3".
            for (int meta = 0; meta < 16; meta++) {
                String model = id.m_135827_() + ":block/" + id.m_135815_() + "_" + meta;
                json("assets/" + id.m_135827_() + "/models/block/" + id.m_135815_() + "_" + meta + ".json",
                        cuboidModel(block, meta, worldRendering.cuboid(block.key(), meta)));
                variants.put("legacy_meta=" + meta, Map.of("model", model));
            }
            json("assets/" + id.m_135827_() + "/blockstates/" + id.m_135815_() + ".json",
                    Map.of("variants", variants));
        }
        for (LegacyContent.Item item : content.items()) {
            ResourceLocation id = ModernContentBridge.id(item.key());
            // Custom-rendered items get only a builtin/entity parent, with none of the variant or
            // pull models.
            if (content.customItems().contains(item.key())) {
                json("assets/" + id.m_135827_() + "/models/item/" + id.m_135815_() + ".json",
                        Map.of("parent", "builtin/entity"));
                continue;
            }
            ArrayList<Object> overrides = new ArrayList<>();
            // The metadata-0 variant provides the base model; if no variant has metadata 0, the
            // first listed variant is used.
            LegacyContent.Variant base = item.variants().stream().filter(v -> v.metadata() == 0)
                    .findFirst().orElse(item.variants().get(0));
            Map<String, Object> baseModel = itemModel(item, base);
            // Every other metadata gets its own model file and an override that selects it through
            // the mfcl:metadata predicate; metadata 2 gives "item/<name>_meta_2".
            for (LegacyContent.Variant variant : item.variants()) {
                if (variant.metadata() == 0) continue;
                String model = "item/" + id.m_135815_() + "_meta_" + variant.metadata();
                json("assets/" + id.m_135827_() + "/models/" + model + ".json", itemModel(item, variant));
                overrides.add(Map.of(
                        "predicate", Map.of("mfcl:metadata", variant.metadata()),
                        "model", id.m_135827_() + ":" + model));
            }
            // Pull stages apply only to flat generated items, so block-shaped and handheld models
            // keep their parent. In that case the base switches to the bow parent, and each stage
            // adds a model plus an mfcl:pull override keyed on that stage's tick count.
            if (!item.pulls().isEmpty() && "minecraft:item/generated".equals(baseModel.get("parent"))) {
                baseModel.put("parent", "minecraft:item/bow");
                for (int stage = 0; stage < item.pulls().size(); stage++) {
                    LegacyContent.Pull pull = item.pulls().get(stage);
                    LinkedHashMap<String, String> textures = new LinkedHashMap<>();
                    for (int layer = 0; layer < pull.icons().size(); layer++) {
                        textures.put("layer" + layer, texture(pull.icons().get(layer), "items"));
                    }
                    String model = "item/" + id.m_135815_() + "_pull_" + stage;
                    json("assets/" + id.m_135827_() + "/models/" + model + ".json",
                            Map.of("parent", "minecraft:item/bow", "textures", textures));
                    overrides.add(Map.of(
                            "predicate", Map.of("mfcl:pull", pull.ticks()),
                            "model", id.m_135827_() + ":" + model));
                }
            }
            // The overrides list holds the metadata entries first and the pull entries after them.
            baseModel.put("overrides", overrides);
            json("assets/" + id.m_135827_() + "/models/item/" + id.m_135815_() + ".json", baseModel);
        }

        // Runs after the atlas export, so block icons registered there are already cached when
        // geometry refers to them.
        resolveGeometry(content.geometry(), geometry);
        resolveGeometry(content.contextGeometry(), contextGeometry);

        languages();
        // Written last so that missingIcons holds every miss from all earlier steps.
        // Collectors.toMap throws IllegalStateException if two blocks, or two items, share a key.
        json("mfcl-content-manifest.json", Map.of(
                "blocks", content.blocks(),
                "items", content.items(),
                "creativeTabs", content.tabs(),
                "missingIcons", missingIcons,
                "customItems", java.util.List.copyOf(content.customItems()),
                "registryIds", Map.of(
                        "blocks", content.blocks().stream().collect(
                                Collectors.toMap(LegacyContent.Block::key,
                                        block -> ModernContentBridge.id(block.key()).toString())),
                        "items", content.items().stream().collect(
                                Collectors.toMap(LegacyContent.Item::key,
                                        item -> ModernContentBridge.id(item.key()).toString()))),
                "simpleBlocks", content.blocks().stream().filter(LegacyContent.Block::simple)
                        .map(LegacyContent.Block::key).toList()));
        progress("Legacy resource pack ready");
    }

    /**
     * Sends a status line to the log and, where possible, to the startup progress screen. Catching
     * LinkageError also covers the case where the notification class cannot be linked.
     */
    private static void progress(String message) {
        LogUtils.getLogger().info("MFCL content: {}", message);
        try {
            StartupNotificationManager.addModMessage("MFCL: " + message);
        } catch (RuntimeException | LinkageError ignored) {
            // The startup progress display may be unavailable.
        }
    }

    /**
     * Copies each primitive with its texture swapped for an exported name. The player skin path
     * passes through unchanged, names containing "textures/" go through texturePath, and anything
     * else is treated as a blocks icon. Primitives whose full-path texture is missing (texturePath
     * returned "") are dropped, while missing icons keep the barrier sprite. Each stored list is
     * an unmodifiable copy.
     */
    private void resolveGeometry(Map<String, List<LegacyVertexStream.Primitive>> source,
            Map<String, List<LegacyVertexStream.Primitive>> target) throws Exception {
        for (var entry : source.entrySet()) {
            ArrayList<LegacyVertexStream.Primitive> resolved = new ArrayList<>();
            for (LegacyVertexStream.Primitive primitive : entry.getValue()) {
                String texture = primitive.texture();
                String icon = texture.equals("mfcl:textures/bridge/player_skin.png") ? texture
                        : texture.contains("textures/") ? texturePath(texture) : texture(texture, "blocks");
                if (icon.isEmpty()) continue;
                resolved.add(new LegacyVertexStream.Primitive(
                        primitive.mode(), icon, primitive.vertices(), primitive.state()));
            }
            target.put(entry.getKey(), List.copyOf(resolved));
        }
    }

    /**
     * Picks the item's model. A block-backed item whose block uses a block model gets either an
     * inline cuboid (render type 0, sized by the inventory bounds) or a parent pointing at the
     * block's metadata model. Other items get layered textures under a generated, handheld or
     * handheld_rod parent. Metadata is masked to 0–15, so 17 becomes 1. The result is a mutable
     * LinkedHashMap because the constructor later puts more keys into it.
     */
    private Map<String, Object> itemModel(LegacyContent.Item item, LegacyContent.Variant variant) throws Exception {
        // Finds the block by a linear search on blockKey. An unknown key leaves block null, and
        // the item is then modeled as a plain item.
        LegacyContent.Block block = item.blockKey() == null ? null : content.blocks().stream()
                .filter(candidate -> candidate.key().equals(item.blockKey())).findFirst().orElse(null);
        if (block != null && block.blockModel()) {
            if (block.renderType() == 0) {
                return new LinkedHashMap<>(cuboidModel(block, variant.metadata() & 15,
                        worldRendering.inventoryCuboid(block.key(), variant.metadata() & 15)));
            }
            ResourceLocation id = ModernContentBridge.id(block.key());
            return new LinkedHashMap<>(Map.of("parent",
                    id.m_135827_() + ":block/" + id.m_135815_() + "_" + (variant.metadata() & 15)));
        }
        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        for (int layer = 0; layer < variant.layers().size(); layer++) {
            textures.put("layer" + layer, texture(variant.layers().get(layer).icon(), "items"));
        }
        String parent = !item.full3D() ? "minecraft:item/generated"
                : item.rodRotation() ? "minecraft:item/handheld_rod" : "minecraft:item/handheld";
        return new LinkedHashMap<>(Map.of("parent", parent, "textures", textures));
    }

    /**
     * Builds a block model from the six face icons of one metadata. block.faces() must hold an
     * entry for that meta with six icons, in the order down, up, north, south, west, east. Full
     * blocks use the cube parent. Other blocks become one element whose 0–1 bounds are scaled to
     * 16 units, so a slab with maxY 0.5 spans from [0,0,0] to [16,8,16].
     */
    private Map<String, Object> cuboidModel(LegacyContent.Block block, int meta,
            LegacyBlockRendering.Cuboid bounds) throws Exception {
        String[] names = {"down", "up", "north", "south", "west", "east"};
        LinkedHashMap<String, String> textures = new LinkedHashMap<>();
        for (int face = 0; face < 6; face++) {
            textures.put(names[face], texture(block.faces().get(meta).get(face), "blocks"));
        }
        // The particle texture reuses the north face.
        textures.put("particle", textures.get("north"));
        if (bounds.full()) {
            return Map.of("parent", "minecraft:block/cube", "textures", textures);
        }
        LinkedHashMap<String, Object> faces = new LinkedHashMap<>();
        // A face gets a cullface only when it lies on the block boundary. For the slab above, down
        // (minY 0) is culled against the block below, while up (maxY 0.5) is always drawn.
        boolean[] external = {
                bounds.minY() == 0, bounds.maxY() == 1,
                bounds.minZ() == 0, bounds.maxZ() == 1,
                bounds.minX() == 0, bounds.maxX() == 1
        };
        for (int face = 0; face < 6; face++) {
            LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            values.put("texture", "#" + names[face]);
            if (external[face]) values.put("cullface", names[face]);
            faces.put(names[face], values);
        }
        return Map.of("parent", "minecraft:block/block", "textures", textures, "elements", java.util.List.of(Map.of(
                "from", java.util.List.of(bounds.minX() * 16, bounds.minY() * 16, bounds.minZ() * 16),
                "to", java.util.List.of(bounds.maxX() * 16, bounds.maxY() * 16, bounds.maxZ() * 16),
                "faces", faces)));
    }

    /**
     * Exports a texture given by its full path, such as "foo:textures/items/bar.png", where a path
     * with no colon means minecraft. It returns the "mfcl:textures/block/legacy/<hash>.png"
     * location, or "" when the loader has no such resource. Both outcomes are cached, so each path
     * is read at most once.
     */
    private String texturePath(String path) throws Exception {
        String cacheKey = "path:" + path;
        if (textures.containsKey(cacheKey)) return textures.get(cacheKey);
        int separator = path.indexOf(':');
        String namespace = separator < 0 ? "minecraft" : path.substring(0, separator);
        String resource = separator < 0 ? path : path.substring(separator + 1);
        try (var input = content.loader().getResourceAsStream("assets/" + namespace + "/" + resource)) {
            if (input == null) {
                missingIcons.add(cacheKey);
                textures.put(cacheKey, "");
                return "";
            }
            byte[] image = input.readAllBytes();
            // The file name is the SHA-256 of the full asset path including its namespace. An adjacent
            // .mcmeta is copied so animations survive.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(("assets/" + namespace + "/" + resource).getBytes(StandardCharsets.UTF_8)));
            Path target = directory.resolve("assets/mfcl/textures/block/legacy/" + hash + ".png");
            Files.createDirectories(target.getParent());
            Files.write(target, image);
            try (var metadata = content.loader().getResourceAsStream("assets/" + namespace + "/" + resource + ".mcmeta")) {
                if (metadata != null) {
                    Files.write(target.resolveSibling(target.getFileName() + ".mcmeta"), metadata.readAllBytes());
                }
            }
            String block = "mfcl:textures/block/legacy/" + hash + ".png";
            textures.put(cacheKey, block);
            return block;
        }
    }

    /**
     * Resolves an icon name to a sprite under mfcl:block/legacy. A texture generated by the
     * content itself wins and is named by the hash of the icon string. Otherwise the requested
     * atlas folder is tried first and the other one second: for the items atlas, "foo:gear" tries
     * textures/items/gear.png, then textures/blocks/gear.png, under assets/foo. If both fail, the
     * icon is recorded as missing, and minecraft:item/barrier is returned and cached.
     */
    private String texture(String icon, String atlas) throws Exception {
        String cacheKey = atlas + ":" + icon;
        if (textures.containsKey(cacheKey)) return textures.get(cacheKey);
        byte[] generated = content.iconTexture(icon);
        if (generated != null) {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(icon.getBytes(StandardCharsets.UTF_8)));
            Path target = directory.resolve("assets/mfcl/textures/block/legacy/" + hash + ".png");
            Files.createDirectories(target.getParent());
            Files.write(target, generated);
            String metadata = content.iconTextureMetadata(icon);
            if (metadata != null) {
                Files.writeString(target.resolveSibling(target.getFileName() + ".mcmeta"),
                        metadata, StandardCharsets.UTF_8);
            }
            String generatedBlock = "mfcl:block/legacy/" + hash;
            textures.put(cacheKey, generatedBlock);
            return generatedBlock;
        }
        String namespace = icon.contains(":") ? icon.substring(0, icon.indexOf(':')) : "minecraft";
        String path = icon.contains(":") ? icon.substring(icon.indexOf(':') + 1) : icon;
        List<String> atlases = List.of(atlas, atlas.equals("items") ? "blocks" : "items");
        for (String candidateAtlas : atlases) {
            String resource = "assets/" + namespace + "/textures/" + candidateAtlas + "/" + path + ".png";
            try (var input = content.loader().getResourceAsStream(resource)) {
                if (input == null) continue;
                byte[] image = input.readAllBytes();
                // Hashing the full resource path keeps icons with the same name from different
                // namespaces or folders in separate files.
                String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(resource.getBytes(StandardCharsets.UTF_8)));
                String block = "mfcl:block/legacy/" + hash;
                Path target = directory.resolve("assets/mfcl/textures/block/legacy/" + hash + ".png");
                Files.createDirectories(target.getParent());
                Files.write(target, image);
                try (var metadata = content.loader().getResourceAsStream(resource + ".mcmeta")) {
                    if (metadata != null) {
                        Files.write(target.resolveSibling(target.getFileName() + ".mcmeta"), metadata.readAllBytes());
                    }
                }
                textures.put(cacheKey, block);
                return block;
            }
        }
        missingIcons.add(cacheKey);
        textures.put(cacheKey, "minecraft:item/barrier");
        return "minecraft:item/barrier";
    }

    /**
     * Merges every non-vanilla .lang file from the loader's jars into one JSON language file per
     * locale under the mfcl namespace, keeping only key=value lines. The locale comes from the
     * file name, so "en_US.lang" becomes "en_us". A key found in several jars keeps the value read
     * last.
     */
    private void languages() throws Exception {
        Map<String, Map<String, String>> languages = new TreeMap<>();
        if (content.loader() instanceof URLClassLoader urlLoader) {
            for (URL url : urlLoader.getURLs()) {
                if (!url.getProtocol().equals("file")) continue;
                Path jar = Path.of(url.toURI());
                if (!Files.isRegularFile(jar)) continue;
                try (JarFile file = new JarFile(jar.toFile())) {
                    Enumeration<JarEntry> entries = file.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String path = entry.getName();
                        if (!path.matches("assets/[^/]+/lang/[^/]+\\.lang")
                                || path.startsWith("assets/minecraft/")) continue;
                        String language = path.substring(path.lastIndexOf('/') + 1, path.length() - 5)
                                .toLowerCase(Locale.ROOT);
                        Map<String, String> values = languages.computeIfAbsent(language, ignored -> new TreeMap<>());
                        try (var reader = new BufferedReader(
                                new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                int split = line.indexOf('=');
                                // Blank lines, lines starting with # and lines without '=' are
                                // skipped. The value is everything after the first '=', so "%.2f"
                                // becomes "%s" and "%1$d" becomes "%1$s".
                                if (line.isBlank() || line.startsWith("#") || split < 0) continue;
                                // Legacy %d / %f placeholders become %s for modern translations.
                                values.put(line.substring(0, split), line.substring(split + 1)
                                        .replaceAll("%(\\d+\\$)?[\\d.]*[df]", "%$1s"));
                            }
                        }
                    }
                }
            }
        }
        // These built-in strings are added after the jar files, so they replace any same keys from
        // legacy .lang files. The zh_cn block below sets the same four keys.
        languages.computeIfAbsent("en_us", ignored -> new TreeMap<>()).putAll(Map.of(
                "itemGroup.mfcl.unclassified_1_7_10", "Other 1.7.10 items",
                "mfcl.content.special_block_pending",
                "This block needs special rendering or placement support, which is not available yet.",
                "mfcl.content.machine_logic_pending",
                "The original logic of this block failed in this session and was paused. Details are in the game log.",
                "mfcl.content.placement_failed",
                "This block could not be initialized. Details are in the game log."));
        languages.computeIfAbsent("zh_cn", ignored -> new TreeMap<>()).putAll(Map.of(
                "itemGroup.mfcl.unclassified_1_7_10", "\u5176\u4ed6 1.7.10 \u7269\u54c1",
                "mfcl.content.special_block_pending",
                "\u6b64\u65b9\u5757\u9700\u8981\u7279\u6b8a\u6e32\u67d3\u6216\u653e\u7f6e\u652f\u6301\uff0c\u6682\u4e0d\u80fd\u653e\u7f6e\u3002",
                "mfcl.content.machine_logic_pending",
                "\u6b64\u65b9\u5757\u7684\u539f\u7248\u903b\u8f91\u672c\u6b21\u8fd0\u884c\u65f6\u51fa\u9519\uff0c\u5df2\u6682\u505c\uff1b\u8be6\u7ec6\u4fe1\u606f\u89c1\u6e38\u620f\u65e5\u5fd7\u3002",
                "mfcl.content.placement_failed",
                "\u65e0\u6cd5\u521d\u59cb\u5316\u6b64\u65b9\u5757\uff0c\u8be6\u7ec6\u4fe1\u606f\u89c1\u6e38\u620f\u65e5\u5fd7\u3002"));
        for (var entry : languages.entrySet()) json("assets/mfcl/lang/" + entry.getKey() + ".json", entry.getValue());
    }

    /**
     * Writes an item tag file under data/ with replace set to false, so it adds to other
     * definitions of the same tag instead of replacing them.
     */
    public void itemTag(String tag, List<String> items) throws IOException {
        ResourceLocation id = ResourceLocation.parse(tag);
        json("data/" + id.m_135827_() + "/tags/items/" + id.m_135815_() + ".json",
                Map.of("replace", false, "values", items));
    }

    /** Writes the item model of a split variant as a copy of its base item's model. */
    public void copyItemModel(ResourceLocation base, ResourceLocation variant) throws IOException {
        // The base item model must already exist in this pack (the constructor writes one per
        // item); otherwise Files.copy throws.
        Path source = directory.resolve("assets/" + base.m_135827_() + "/models/item/" + base.m_135815_() + ".json");
        Files.copy(source, target("assets/" + variant.m_135827_() + "/models/item/" + variant.m_135815_() + ".json"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    void json(String path, Object value) throws IOException {
        Path target = target(path);
        Files.writeString(target, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(value),
                StandardCharsets.UTF_8);
    }

    /** The file of a generated resource, its folders made. */
    private Path target(String path) throws IOException {
        Path target = directory.resolve(path).normalize();
        // A path that normalizes to somewhere outside the pack, e.g. one containing "../", is
        // rejected.
        if (!target.startsWith(directory)) throw new IllegalArgumentException("Generated resource escapes pack: " + path);
        Files.createDirectories(target.getParent());
        return target;
    }

    /**
     * Returns the live map, not a copy; it is filled only during construction.
     */
    public Map<String, List<LegacyVertexStream.Primitive>> geometry() {
        return geometry;
    }

    public Map<String, List<LegacyVertexStream.Primitive>> contextGeometry() {
        return contextGeometry;
    }

    /**
     * Full texture paths go through worldResource. Plain icon names use the blocks cache entry and
     * fall back to the name itself when the icon was never resolved.
     */
    public String renderTexture(String resource) {
        return resource.contains("textures/") ? worldResource(resource) : textures.getOrDefault("blocks:" + resource, resource);
    }

    /**
     * Unlike renderTexture, this treats an icon never resolved for the blocks atlas as an error.
     * Icons cached only under "items:" keys do not count.
     */
    public String worldTexture(String icon) {
        String resource = textures.get("blocks:" + icon);
        if (resource == null) {
            throw new IllegalArgumentException("World renderer referenced an unregistered icon: " + icon);
        }
        return resource;
    }

    /**
     * A cached export wins. Otherwise LegacyTexturePaths maps the path and the result is
     * lowercased, the same way copied entry names are. A missing export cached as "" comes back as
     * "".
     */
    public String worldResource(String resource) {
        return textures.getOrDefault("path:" + resource,
                LegacyTexturePaths.modernResource(resource).toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for a null input, and also for a path that was never exported or was found
     * missing.
     */
    public String armorTexture(String resource) {
        if (resource == null) return null;
        if (resource.startsWith("minecraft:")) return resource;
        String mapped = textures.get("path:" + resource);
        return mapped == null || mapped.isEmpty() ? null : mapped;
    }

    public Path directory() {
        return directory;
    }

    /**
     * Writes a recipe stub of type mfcl:legacy_crafting that holds only the given hash, in a file
     * named after that hash under the given namespace.
     */
    public void craftingRecipe(String namespace, String hash) throws IOException {
        json("data/" + namespace + "/recipes/legacy_crafting/" + hash + ".json",
                Map.of("type", "mfcl:legacy_crafting", "original", hash));
    }

    public void smeltingRecipe(String namespace, String hash) throws IOException {
        json("data/" + namespace + "/recipes/legacy_smelting/" + hash + ".json",
                Map.of("type", "mfcl:legacy_smelting", "original", hash));
    }

    /**
     * A read-only view that still reflects icons added to the set later.
     */
    public Set<String> missingIcons() {
        return Collections.unmodifiableSet(missingIcons);
    }

    /**
     * Registers a repository source that offers the generated directory as a pack at the top
     * position. Objects.requireNonNull fails with the given message if the pack factory yields
     * null, instead of passing null to the consumer.
     */
    public void findPacks(AddPackFindersEvent event) {
        event.addRepositorySource(consumer -> {
            var pack = Objects.requireNonNull(Pack.m_245429_("mfcl_legacy_1_7_10",
                    Component.m_237113_("MFCL 1.7.10"), true,
                    name -> new PathPackResources(name, directory, false), event.getPackType(),
                    Pack.Position.TOP, PackSource.f_10528_), "Generated legacy pack metadata");
            consumer.accept(pack);
        });
    }
}
