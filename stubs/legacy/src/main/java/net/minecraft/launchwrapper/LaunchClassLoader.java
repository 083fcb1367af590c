// Stand-in for launchwrapper's LaunchClassLoader: loads classes from its URLs through its registered transformers.
package net.minecraft.launchwrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

/**
 * Unlike launchwrapper's loader, this stub keeps no caches of loaded classes or resources and
 * never saves transformed classes for debugging, so every findClass call reads the bytes again.
 */
public class LaunchClassLoader extends URLClassLoader {
    /** Loads the classes named by classLoaderExceptions. */
    private final ClassLoader parent = getClass().getClassLoader();
    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
    /** Prefixes of the classes that the parent loads. */
    private final Set<String> classLoaderExceptions = new HashSet<String>(
            Arrays.asList("java.", "jdk.", "sun.", "net.minecraft.launchwrapper."));
    /**
     * Prefixes of the classes that are defined here without running the transformers. The
     * transformers are loaded here and read classes with ASM, so ASM itself never passes through them.
     */
    private final Set<String> transformerExceptions = new HashSet<String>(Arrays.asList("org.objectweb.asm."));
    private final Map<Package, Manifest> packageManifests = new HashMap<Package, Manifest>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, null);
    }

    /** A transformer that cannot be loaded or created is reported and left out of the list. */
    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).getConstructor().newInstance());
        } catch (Exception | LinkageError failure) {
            System.err.println("Cannot register transformer " + transformerClassName + ": " + failure);
        }
    }

    public List<IClassTransformer> getTransformers() {
        return Collections.unmodifiableList(transformers);
    }

    public void addTransformerExclusion(String prefix) {
        transformerExceptions.add(prefix);
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                type = excepted(classLoaderExceptions, name) ? parent.loadClass(name) : findClass(name);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    @Override public Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            byte[] bytes = getClassBytes(name);
            if (!excepted(transformerExceptions, name)) {
                // Both name arguments receive the same name, since the stub keeps no rename
                // transformer; launchwrapper passes the untransformed and the transformed name,
                // which can differ.
                for (IClassTransformer transformer : transformers) bytes = transformer.transform(name, name, bytes);
            }
            if (bytes == null) throw new ClassNotFoundException(name);
            URL resource = findResource(name.replace('.', '/') + ".class");
            CodeSource source = null;
            if (resource != null) {
                URLConnection connection = resource.openConnection();
                URL location = resource;
                if (connection instanceof JarURLConnection) {
                    JarURLConnection jar = (JarURLConnection) connection;
                    location = jar.getJarFileURL();
                    int dot = name.lastIndexOf('.');
                    Manifest manifest = jar.getManifest();
                    if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
                        Package defined = definePackage(name.substring(0, dot), manifest, location);
                        if (manifest != null) packageManifests.put(defined, manifest);
                    }
                }
                source = new CodeSource(location, (CodeSigner[]) null);
            }
            return defineClass(name, bytes, 0, bytes.length, source);
        } catch (IOException failure) {
            throw new ClassNotFoundException(name, failure);
        }
    }

    /** The untransformed bytes of the class, or null when no URL holds it. */
    public byte[] getClassBytes(String name) throws IOException {
        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null) return null;
        try (InputStream in = resource.openStream()) {
            return in.readAllBytes();
        }
    }

    private static boolean excepted(Set<String> prefixes, String name) {
        for (String prefix : prefixes) if (name.startsWith(prefix)) return true;
        return false;
    }
}
