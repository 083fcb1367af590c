// Stand-in for Minecraft's PathPackResources: a pack read from a directory.
package net.minecraft.server.packs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String name;
    private final Path root;

    /**
     * The builtin flag is ignored here, unlike Minecraft, which keeps it.
     */
    public PathPackResources(String name, Path root, boolean builtin) { this.name = name; this.root = root; }

    private static IoSupplier<InputStream> file(Path path) { return Files.isRegularFile(path) ? IoSupplier.m_246697_(path) : null; }

    /**
     * The parts are joined without Minecraft's path check, and a directory gives null.
     */
    @Override public IoSupplier<InputStream> m_8017_(String... path) { return file(root.resolve(String.join("/", path))); }

    @Override public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id) {
        return file(root.resolve(type.m_10305_()).resolve(id.m_135827_()).resolve(id.m_135815_()));
    }

    @Override public void m_8031_(PackType type, String namespace, String prefix, ResourceOutput output) {
        Path base = root.resolve(type.m_10305_()).resolve(namespace);
        Path start = base.resolve(prefix);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            List<Path> found = files.filter(Files::isRegularFile).sorted().toList();
            for (Path p : found) {
                ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + base.relativize(p).toString().replace('\\', '/'));
                if (id != null) output.accept(id, IoSupplier.m_246697_(p));
            }
        } catch (IOException e) {
            // Listing errors throw here, where Minecraft's PathPackResources logs them instead.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new HashSet<>();
        Path dir = root.resolve(type.m_10305_());
        if (!Files.isDirectory(dir)) return namespaces;
        try (Stream<Path> children = Files.list(dir)) {
            children.filter(Files::isDirectory).map(p -> p.getFileName().toString()).forEach(namespaces::add);
        } catch (IOException e) {
            // Minecraft logs this error rather than throwing it.
            throw new java.io.UncheckedIOException(e);
        }
        return namespaces;
    }

    @Override public <T> T m_5550_(MetadataSectionSerializer<T> serializer) throws IOException {
        Path meta = root.resolve("pack.mcmeta");
        if (!Files.isRegularFile(meta)) return null;
        try (Reader reader = Files.newBufferedReader(meta)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Malformed JSON throws here, where Minecraft logs it and returns null.
            return json.has(serializer.m_7991_()) ? serializer.m_6322_(json.getAsJsonObject(serializer.m_7991_())) : null;
        }
    }

    @Override public String m_5542_() { return name; }

    @Override public void close() {}
}
