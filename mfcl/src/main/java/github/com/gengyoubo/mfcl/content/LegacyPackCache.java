/*
 * Decides whether a previously generated resource cache can be reused. fingerprint feeds
 * newline-separated JSON values into one SHA-256 digest. Those values cover hashes of several
 * bridge classes' bytecode and each legacy class-path archive's name and hash. They also cover
 * block, tag and item declarations, block cuboids for metadata 0 to 15, texture names, and every
 * icon's pixel hash and metadata. finish walks the finished cache directory and writes a marker
 * holding the fingerprint, the texture map, the missing icons and every file's size. read accepts
 * the cache only when the fingerprint matches and each listed file still exists with its recorded
 * size; any mismatch or error gives null.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.com.gengyoubo.mfcl.bridge.LegacyBlockRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.bridge.LegacySounds;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.compat.thaumcraft.ThaumcraftAdapter;
import github.com.gengyoubo.mfcl.legacy.LegacyDiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Fingerprints legacy resources and verifies the generated resource cache.
 */
final class LegacyPackCache {
    /**
     * finish creates this marker after walking the directory, so it is not listed in its own
     * manifest.
     */
    private static final String MARKER = "mfcl-cache-complete.json";

    /**
     * Allows NaN and infinity in serialized values.
     */
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /**
     * Hashes the inputs that generated resources depend on.
     */
    static String fingerprint(LegacyContent content, LegacyBlockRendering rendering) throws Exception {
        // Everything written to output passes through the digest, and the null stream discards the
        // bytes themselves.
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (DigestOutputStream target = new DigestOutputStream(
                OutputStream.nullOutputStream(),
                hash);
             OutputStreamWriter output = new OutputStreamWriter(target, StandardCharsets.UTF_8)) {
            // A fixed label leads the hash, so changing it invalidates every existing cache at
            // once.
            put(output, "mfcl-resource-base-v1");
            // Hashing these classes' own bytecode means any change to them produces a new
            // fingerprint; a class file that cannot be found throws rather than being skipped.
            for (Class<?> type : List.of(
                    LegacyPackCache.class,
                    LegacyContentPack.class,
                    LegacyRegistryIds.class,
                    ModernContentBridge.class,
                    LegacySounds.class,
                    ThaumcraftAdapter.class)) {
                String resource = "/" + type.getName().replace('.', '/') + ".class";
                try (InputStream bytes = type.getResourceAsStream(resource)) {
                    if (bytes == null) {
                        throw new IOException("Cannot fingerprint " + resource);
                    }
                    put(output, HexFormat.of().formatHex(
                            MessageDigest.getInstance("SHA-256").digest(bytes.readAllBytes())));
                }
            }
            // Only a URLClassLoader can list its archives; any other loader throws here.
            if (!(content.loader() instanceof URLClassLoader legacy)) {
                throw new IOException("Legacy resources have no enumerable class path");
            }
            for (URL archive : legacy.getURLs()) {
                // Only file URLs that point to regular files are accepted, so a directory on the
                // class path throws. The archive's file name, not its full path, goes into the
                // hash.
                if (!archive.getProtocol().equals("file")) {
                    throw new IOException("Uncacheable resource URL " + archive);
                }
                Path file = Path.of(archive.toURI());
                if (!Files.isRegularFile(file)) {
                    throw new IOException("Uncacheable resource path " + file);
                }
                put(output, file.getFileName().toString());
                put(output, LegacyDiscovery.sha256(file));
            }
            put(output, content.blocks());
            // The TreeMap sorts the tags by key, so the source map's iteration order cannot change
            // the hash.
            put(output, new TreeMap<>(content.miningTags()));
            for (LegacyContent.Item item : content.items()) {
                // Arrays.asList is used because it accepts nulls, for example a null blockKey,
                // where List.of would throw.
                put(output, Arrays.asList(item.key(), item.blockKey(), item.full3D(),
                        item.rodRotation(), item.pulls()));
                for (LegacyContent.Variant variant : item.variants()) {
                    put(output, Arrays.asList(variant.metadata(), variant.layers().stream()
                            .map(LegacyContent.Layer::icon)
                            .toList()));
                }
            }
            put(output, new TreeSet<>(content.customItems()));

            // Sorted, deduplicated sets keep the order of hashed icon and texture names the same
            // from run to run.
            TreeSet<String> icons = new TreeSet<>(content.registeredIcons());
            TreeSet<String> textures = new TreeSet<>();
            for (LegacyContent.Block block : content.blocks()) {
                for (List<String> sides : block.faces()) {
                    icons.addAll(sides);
                }
                // Each block contributes 32 entries: the cuboid and the inventory cuboid for each
                // of metadata 0 to 15.
                for (int metadata = 0; metadata < 16; metadata++) {
                    put(output, rendering.cuboid(block.key(), metadata));
                    put(output, rendering.inventoryCuboid(block.key(), metadata));
                }
            }
            for (LegacyContent.Item item : content.items()) {
                for (LegacyContent.Variant variant : item.variants()) {
                    for (LegacyContent.Layer layer : variant.layers()) {
                        icons.add(layer.icon());
                    }
                }
                for (LegacyContent.Pull pull : item.pulls()) {
                    icons.addAll(pull.icons());
                }
            }
            for (Map<String, java.util.List<LegacyVertexStream.Primitive>> model : List.of(
                    content.geometry(),
                    content.contextGeometry())) {
                for (java.util.List<LegacyVertexStream.Primitive> primitives : model.values()) {
                    for (LegacyVertexStream.Primitive primitive : primitives) {
                        textures.add(primitive.texture());
                    }
                }
            }
            for (LegacyVertexStream.Primitive primitive : rendering.tilePreviews()) {
                textures.add(primitive.texture());
            }
            put(output, textures);
            // A texture without "textures/" in it is also treated as an icon, so its pixels are
            // hashed too; for example, "a:b" is hashed as an icon, while "a:textures/b.png"
            // appears only in the texture list.
            for (String direct : textures) {
                if (!direct.contains("textures/")) {
                    icons.add(direct);
                }
            }
            for (String icon : icons) {
                put(output, icon);
                byte[] pixels = content.iconTexture(icon);
                // Absent pixels are written as "", so an icon that loses its image still changes
                // the hash.
                put(output, pixels == null ? "" : HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(pixels)));
                put(output, content.iconTextureMetadata(icon));
            }
            // Pushes the writer's buffered characters through the digest stream before the hash is
            // read.
            output.flush();
        }
        return HexFormat.of().formatHex(hash.digest());
    }

    /**
     * Appends one JSON-serialized value followed by a newline.
     */
    private static void put(Writer output, Object value) throws IOException {
        // Each value becomes one JSON text ended by a newline, so the digest input is a sequence
        // of lines.
        GSON.toJson(value, output);
        output.write('\n');
    }

    /**
     * Returns the recorded cache state if the fingerprint and every recorded file size match.
     */
    static State read(Path base, String fingerprint) {
        try {
            JsonObject root = JsonParser.parseString(
                    Files.readString(base.resolve(MARKER))).getAsJsonObject();
            // A marker without a fingerprint field throws, and the catch below turns that into
            // null.
            if (!fingerprint.equals(root.get("fingerprint").getAsString())) {
                return null;
            }
            JsonObject files = root.getAsJsonObject("files");
            // An empty or absent manifest is rejected, so a cache with no files is never reused.
            if (files == null || files.size() == 0) {
                return null;
            }
            for (Map.Entry<String, JsonElement> file : files.entrySet()) {
                // normalize plus startsWith rejects entries such as "../x" that would point
                // outside base. Only the size is compared, so an edit that keeps a file's size is
                // not detected.
                Path path = base.resolve(file.getKey()).normalize();
                if (!path.startsWith(base) || !Files.isRegularFile(path)
                        || Files.size(path) != file.getValue().getAsLong()) {
                    return null;
                }
            }
            Map<String, String> textures = new HashMap<>();
            // An absent textures or missing section throws, and the catch turns that into null.
            root.getAsJsonObject("textures").entrySet().forEach(entry -> textures.put(
                    entry.getKey(),
                    entry.getValue().getAsString()));
            Set<String> missing = new TreeSet<>();
            root.getAsJsonArray("missing").forEach(value -> missing.add(value.getAsString()));
            return new State(textures, missing);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Records the file manifest and texture map of a complete cache.
     */
    static void finish(
            Path base,
            String fingerprint,
            Map<String, String> textures,
            Set<String> missing) throws IOException {
        // Keys are sorted, and backslashes become '/', so the manifest uses the same paths on
        // every platform.
        Map<String, Long> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(base)) {
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                files.put(base.relativize(path).toString().replace('\\', '/'), Files.size(path));
            }
        }
        // CREATE_NEW makes this throw if a marker already exists in base.
        Files.writeString(
                base.resolve(MARKER),
                GSON.toJson(Map.of(
                        "fingerprint",
                        fingerprint,
                        "textures",
                        new TreeMap<>(textures),
                        "missing",
                        new TreeSet<>(missing),
                        "files",
                        files)),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW);
    }

    /**
     * Texture map and missing icons recorded in a complete cache.
     */
    record State(Map<String, String> textures, Set<String> missing) {
    }
}
