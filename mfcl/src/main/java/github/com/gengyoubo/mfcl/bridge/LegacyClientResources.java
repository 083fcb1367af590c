/*
 * Serves assets to legacy client code through a Proxy that implements the legacy IResourceManager.
 * That proxy reads from the given loader's class path and from an ordered list of folder or zip
 * packs. Each lookup turns a ResourceLocation into "assets/<domain>/<path>" and gathers every
 * copy, lowest priority first. It returns the last copy for a single lookup, or all copies for a
 * List-returning method. Context owns the zip file systems opened for the packs. Close it only
 * after the manager and its resources are no longer used, since zip-pack streams read through
 * those file systems.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The legacy client's resource manager: assets of the legacy runtime's own class path, under the
 * given resource packs (folders or zip files). A later pack overrides an earlier one, and every
 * pack overrides the runtime.
 */
final class LegacyClientResources {
    /** manager is a legacy IResourceManager; closing releases the opened zip packs. */
    record Context(Object manager, List<FileSystem> archives) implements AutoCloseable {
        /**
         * Tries every archive even when one fails, then rethrows the last failure.
         */
        @Override public void close() throws IOException {
            IOException failure = null;
            for (FileSystem archive : archives) {
                try { archive.close(); } catch (IOException error) { failure = error; }
            }
            if (failure != null) throw failure;
        }
    }

    /** A place a resource was found: a pack file, or a URL of the runtime's class path. */
    private record Source(Path file, URL url) {
        /**
         * find always sets exactly one of file and url.
         */
        InputStream open() throws IOException { return file != null ? Files.newInputStream(file) : url.openStream(); }
    }

    private LegacyClientResources() {}

    /**
     * Packs are given lowest priority first. A path that is not a folder is opened as a zip file
     * system rooted at "/".
     */
    static Context create(ClassLoader loader, List<Path> packs) throws Exception {
        List<FileSystem> archives = new ArrayList<>();
        List<Path> roots = new ArrayList<>();
        try {
            for (Path pack : packs) {
                if (Files.isDirectory(pack)) roots.add(pack);
                else {
                    FileSystem archive = FileSystems.newFileSystem(pack);
                    archives.add(archive);
                    roots.add(archive.getPath("/"));
                }
            }
        } catch (IOException failure) {
            // If a later pack fails to open, the archives already opened are closed before the
            // error propagates.
            for (FileSystem archive : archives) archive.close();
            throw failure;
        }
        // The types are loaded from the given loader, so the proxy implements the same
        // IResourceManager that legacy code sees.
        Class<?> managerType = loader.loadClass("net.minecraft.client.resources.IResourceManager");
        Class<?> resourceType = loader.loadClass("net.minecraft.client.resources.IResource");
        Class<?> locationType = loader.loadClass("net.minecraft.util.ResourceLocation");
        Method domainOf = locationType.getMethod("func_110624_b");
        Method pathOf = locationType.getMethod("func_110623_a");
        Object manager = Proxy.newProxyInstance(loader, new Class<?>[] {managerType}, (proxy, method, arguments) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, arguments, "LegacyClientResources");
            // Handler methods are told apart by return type. A Set gives the domain names, and any
            // other method takes a ResourceLocation as its first argument. For example, domain
            // "minecraft" with path "textures/a.png" gives "assets/minecraft/textures/a.png".
            if (method.getReturnType() == Set.class) return domains(roots);
            Object location = arguments[0];
            String entry = "assets/" + domainOf.invoke(location) + "/" + pathOf.invoke(location);
            List<Source> found = find(loader, roots, entry);
            // A checked exception from the handler reaches the caller unchanged only if the
            // interface method declares it; otherwise Proxy wraps it in
            // UndeclaredThrowableException.
            if (found.isEmpty()) throw new FileNotFoundException(location.toString());
            if (method.getReturnType() == List.class) {
                List<Object> resources = new ArrayList<>();
                for (Source source : found) resources.add(resource(loader, resourceType, roots, source, entry));
                return resources;
            }
            // The last copy has the highest priority, so a later pack wins over an earlier one and
            // any pack wins over the class path.
            return resource(loader, resourceType, roots, found.get(found.size() - 1), entry);
        });
        return new Context(manager, List.copyOf(archives));
    }

    /** "minecraft" and each folder under assets/ of the packs. */
    private static Set<String> domains(List<Path> roots) throws IOException {
        // "minecraft" always comes first. The LinkedHashSet keeps pack order and collapses a
        // domain found in several packs.
        Set<String> domains = new LinkedHashSet<>(Set.of("minecraft"));
        for (Path root : roots) {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> children = Files.list(assets)) {
                children.filter(Files::isDirectory).forEach(child -> domains.add(child.getFileName().toString().replace("/", "")));
            }
        }
        return domains;
    }

    /** Every copy of the entry, lowest priority first. */
    private static List<Source> find(ClassLoader loader, List<Path> roots, String entry) {
        List<Source> found = new ArrayList<>();
        // The class-path copy goes first, so every pack copy outranks it.
        URL own = loader.getResource(entry);
        if (own != null) found.add(new Source(null, own));
        for (Path root : roots) {
            Path file = root.resolve(entry);
            if (Files.isRegularFile(file)) found.add(new Source(file, null));
        }
        return found;
    }

    /** A legacy IResource; hasMetadata tells whether an .mcmeta file lies beside it, which is not parsed. */
    private static Object resource(ClassLoader loader, Class<?> type, List<Path> roots, Source source, String entry) {
        return Proxy.newProxyInstance(loader, new Class<?>[] {type}, (proxy, method, arguments) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, arguments, entry);
            // Each request opens a new stream on the same source; the caller must close it.
            if (method.getReturnType() == InputStream.class) return source.open();
            // The .mcmeta lookup searches the whole stack, so a sidecar in any pack or on the
            // class path counts, not only one beside this source.
            if (method.getReturnType() == boolean.class) return !find(loader, roots, entry + ".mcmeta").isEmpty();
            return null;
        });
    }

    private static Object objectMethod(Object proxy, Method method, Object[] arguments, String name) {
        return switch (method.getName()) {
            // Equality and hash code go by identity, and toString returns the given name, which is
            // either the entry path or "LegacyClientResources".
            case "equals" -> proxy == arguments[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> name;
        };
    }
}
