/*
 * Class loader for the legacy stack, built on launchwrapper's LaunchClassLoader. The constructor
 * rewrites the parent-delegation prefixes, excludes its own and some FML/Forge packages from
 * transformation, registers five transformers (each wrapped to log which classes it changed) and
 * loads four bytecode adapters. loadClass sends fixed prefixes to the root loader, then tries JDK
 * module classes from the root's parent, and otherwise calls findClass. findClass leaves ordinary
 * classes to LaunchClassLoader but defines adapter targets itself: their raw bytes go through the
 * matching adapters and then through only the redirect and height transformers.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.LaunchClassLoader;

/** Child classloader for the legacy stack.  Keeps JDK, launchwrapper and bridge classes in the parent. */
public final class LegacyLaunchLoader extends LaunchClassLoader {
    /**
     * Supplies the classes under the shared prefixes in loadClass and the adapter classes; its
     * parent is asked for JDK classes.
     */
    private final ClassLoader root;
    /**
     * Entries read transformer name -> class name; all access synchronizes on the list itself.
     */
    private final List<String> audit = new ArrayList<String>();
    /**
     * Maps each auditing wrapper to the transformer it wraps, by reference, so getTransformers can
     * hand out the unwrapped instances.
     */
    private final Map<IClassTransformer,IClassTransformer> originals = new IdentityHashMap<IClassTransformer,IClassTransformer>();
    /**
     * Maps resource paths such as a/b/C.class to jar URLs that override the classpath lookup.
     */
    private final Map<String,URL> apiResources = new HashMap<String,URL>();

    private static final String REDIRECTS = "github.com.gengyoubo.mfcl.legacy1710.LegacyRedirectTransformer";
    private static final String HEIGHTS = "github.com.gengyoubo.mfcl.legacy1710.WorldHeightTransformer";
    /**
     * Each key has dots turned into slashes and .class appended. For example, key a.b.C with jar
     * file:/api.jar gives a/b/C.class -> jar:file:/api.jar!/a/b/C.class. A later call adds to or
     * replaces earlier entries.
     */
    public void preferApiClasses(Map<String,URL> apisByInternalName) throws MalformedURLException {
        for (Map.Entry<String,URL> entry : apisByInternalName.entrySet()) {
            String resource = entry.getKey().replace('.', '/') + ".class";
            apiResources.put(resource, new URL("jar:" + entry.getValue().toExternalForm() + "!/" + resource));
        }
    }

    @Override public URL findResource(String name) {
        // The null check covers calls that arrive while the superclass constructor is still
        // running, before this field is assigned.
        URL preferred = apiResources == null ? null : apiResources.get(name);
        return preferred == null ? super.findResource(name) : preferred;
    }

    public LegacyLaunchLoader(URL[] urls, ClassLoader root) throws Exception {
        super(urls);
        this.root = root;
        // Reads LaunchClassLoader's private exception set and replaces its defaults with this list
        // of prefixes, which matches the root-delegated prefixes in loadClass apart from javax.
        Field f = LaunchClassLoader.class.getDeclaredField("classLoaderExceptions");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Set<String> exceptions = (Set<String>) f.get(this);
        exceptions.clear();
        for (String p : Arrays.asList("java.", "jdk.", "sun.", "com.sun.",
                "net.minecraft.launchwrapper.", "cpw.mods.fml.relauncher.",
                "org.apache.logging.", "github.com.gengyoubo.mfcl.bridge.", "github.com.gengyoubo.mfcl.legacy1710.boot.")) {
            exceptions.add(p);
        }
        // Never transform the legacy1710 support classes.
        addTransformerExclusion("github.com.gengyoubo.mfcl.legacy1710.");
        // Do not let the transformer pipeline rewrite these FML/Forge internals.
        for (String p : Arrays.asList(
                "cpw.mods.fml.repackage.", "cpw.mods.fml.relauncher.",
                "cpw.mods.fml.common.asm.transformers.", "cpw.mods.fml.common.patcher.",
                "net.minecraftforge.classloading.", "net.minecraftforge.transformers.")) {
            addTransformerExclusion(p);
        }

        // Transformers run in registration order; each call below also checks the registration and
        // installs the audit wrapper.
        registerTransformer("github.com.gengyoubo.mfcl.legacy1710.ModernJavaTransformer");
        registerTransformer("github.com.gengyoubo.mfcl.legacy1710.LegacyReflectionTransformer");
        registerTransformer("github.com.gengyoubo.mfcl.legacy1710.RegistryCaptureTransformer");
        registerTransformer(REDIRECTS);
        registerTransformer(HEIGHTS);

        // Adapters are loaded through root, where the boot package also resolves, so the cast to
        // LegacyBytecodeAdapter uses the same interface class.
        registerBytecodeAdapter("github.com.gengyoubo.mfcl.legacy1710.boot.GuiPlatformAdapter");
        registerBytecodeAdapter("github.com.gengyoubo.mfcl.legacy1710.boot.DisplayPlatformAdapter");
        registerBytecodeAdapter("github.com.gengyoubo.mfcl.legacy1710.boot.ForgeChunkManagerAdapter");
        registerBytecodeAdapter("github.com.gengyoubo.mfcl.legacy1710.boot.FakePlayerAdapter");
    }

    /**
     * Declared after the constructor but initialized before its body runs, since field
     * initializers run right after super(urls).
     */
    private final List<LegacyBytecodeAdapter> bytecodeAdapters =
            new ArrayList<LegacyBytecodeAdapter>();

    public void registerBytecodeAdapter(String adapterClass) throws Exception {
        bytecodeAdapters.add((LegacyBytecodeAdapter) root.loadClass(adapterClass)
                .getConstructor().newInstance());
    }

    /**
     * A class that no adapter targets takes LaunchClassLoader's normal path with the full
     * transformer chain.
     */
    @Override public Class<?> findClass(String name) throws ClassNotFoundException {
        boolean adaptedClass = false;
        for (LegacyBytecodeAdapter adapter : bytecodeAdapters) {
            if (adapter.targets(name)) {
                adaptedClass = true;
            }
        }
        if (!adaptedClass) return super.findClass(name);

        try {
            // Starts from the untransformed class bytes; a missing class ends as
            // ClassNotFoundException.
            byte[] bytes = super.getClassBytes(name);
            if (bytes == null) throw new ClassNotFoundException(name);

            // Several adapters may target one class; they are chained in registration order, each
            // receiving the previous output.
            for (LegacyBytecodeAdapter adapter : bytecodeAdapters) {
                if (adapter.targets(name)) bytes = adapter.adapt(name, bytes);
            }
            // getTransformers returns the unwrapped instances, so these calls bypass the audit
            // log. Only the redirect and height transformers run here; the other transformers
            // never see adapted classes.
            for (IClassTransformer transformer : getTransformers()) {
                if (transformer.getClass().getName().equals(REDIRECTS)
                        || transformer.getClass().getName().equals(HEIGHTS)) {
                    bytes = transformer.transform(name, name, bytes);
                }
            }
            // The class file is located again, with API overrides preferred, to learn which jar it
            // comes from.
            URL resource = findResource(name.replace('.', '/') + ".class");
            if (resource == null) throw new ClassNotFoundException(name);

            // Define the package and code source from the jar the class was read from.
            URLConnection connection = resource.openConnection();
            CodeSource codeSource = null;
            if (connection instanceof JarURLConnection) {
                JarURLConnection jarConnection = (JarURLConnection) connection;
                URL jarUrl = jarConnection.getJarFileURL();
                String packageName = name.substring(0, name.lastIndexOf('.'));
                // getDefinedPackage is reached reflectively; reflection failures surface as
                // ClassNotFoundException below.
                if (ClassLoader.class.getMethod("getDefinedPackage", String.class)
                        .invoke(this, packageName) == null) {
                    try {
                        Manifest packageManifest = jarConnection.getManifest();
                        if (packageManifest != null) definePackage(packageName, packageManifest, jarUrl);
                        else definePackage(packageName, null, null, null, null, null, null, null);
                    } catch (IllegalArgumentException alreadyIndexed) {
                        if (ClassLoader.class.getMethod("getDefinedPackage", String.class)
                                .invoke(this, packageName) == null) {
                            throw alreadyIndexed;
                        }
                    }
                }
                // The code source is the jar file URL with no signers.
                codeSource = new CodeSource(jarUrl, (CodeSigner[]) null);

                // Record the jar manifest for the package in LaunchClassLoader's packageManifests.
                Field packageManifests = LaunchClassLoader.class.getDeclaredField("packageManifests");
                packageManifests.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<Package, Manifest> manifests = (Map<Package, Manifest>) packageManifests.get(this);
                Package definedPackage = (Package) ClassLoader.class
                        .getMethod("getDefinedPackage", String.class).invoke(this, packageName);
                Manifest manifest = jarConnection.getManifest();
                if (manifest != null) manifests.put(definedPackage, manifest);
            }
            // Resources not served through a jar connection get a null code source and no package
            // definition here.
            return defineClass(name, bytes, 0, bytes.length, codeSource);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        } catch (ReflectiveOperationException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** Defines a class from the given bytes in this loader. */
    public Class<?> defineLegacyClass(String name, byte[] bytes, int offset, int length) {
        // Defines with the default protection domain, with no transformers or adapters applied.
        return defineClass(name, bytes, offset, length);
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Locks per class name; together with the findLoadedClass check, concurrent requests for
        // one class define it at most once.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                // JDK, launchwrapper, relauncher, logging and bridge classes come from the root loader;
                // javax classes too, unless the legacy classpath provides them.
                if (name.startsWith("java.")
                        || (name.startsWith("javax.")
                                && findResource(name.replace('.', '/') + ".class") == null) ||
                        name.startsWith("jdk.") || name.startsWith("sun.") ||
                        name.startsWith("com.sun.") ||
                        name.startsWith("net.minecraft.launchwrapper.") ||
                        name.startsWith("cpw.mods.fml.relauncher.") ||
                        name.startsWith("org.apache.logging.") ||
                        name.startsWith("github.com.gengyoubo.mfcl.bridge.") ||
                        name.startsWith("github.com.gengyoubo.mfcl.legacy1710.boot.")) {
                    c = root.loadClass(name);
                } else {
                    try {
                        // Other names first try the root's parent, accepted only from a java. or
                        // jdk. module; any miss falls back to findClass.
                        c = jdkClass(name);
                    } catch (ClassNotFoundException absentPlatformClass) {
                        c = findClass(name);
                    }
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> jdkClass(String name) throws ClassNotFoundException {
        // Example: a class from module java.base is returned, while one from the unnamed module
        // has a null module name and is rejected.
        Class<?> result = root.getParent().loadClass(name);
        try {
            Object module = Class.class.getMethod("getModule").invoke(result);
            String moduleName = (String) module.getClass().getMethod("getName").invoke(module);
            if (moduleName != null && (moduleName.startsWith("java.") || moduleName.startsWith("jdk."))) {
                return result;
            }
        } catch (ReflectiveOperationException e) {
            throw new ClassNotFoundException(name, e);
        }
        throw new ClassNotFoundException("Not a JDK module class: " + name);
    }

    @Override public void registerTransformer(String className) {
        // A successful registration appends exactly one entry; any other change in size is treated
        // as failure.
        int before = getTransformers().size();
        super.registerTransformer(className);
        if (getTransformers().size() != before + 1) {
            throw new IllegalStateException("Legacy transformer registration failed: " + className);
        }
        try {
            Field f = LaunchClassLoader.class.getDeclaredField("transformers");
            f.setAccessible(true);
            @SuppressWarnings("unchecked") List<IClassTransformer> ts = (List<IClassTransformer>) f.get(this);
            // The new transformer sits at index before and is swapped in place for a wrapper,
            // which keeps the pipeline order.
            final IClassTransformer original = ts.get(before);
            final String transformerName = className;
            IClassTransformer audited = new IClassTransformer() {
                public byte[] transform(String name, String transformedName, byte[] bytes) {
                    byte[] result = original.transform(name, transformedName, bytes);
                    // Arrays.equals compares contents, so a transformer that returns equal bytes,
                    // or null for null, is not logged.
                    if (!Arrays.equals(bytes, result)) {
                        synchronized (audit) { audit.add(transformerName + " -> " + transformedName); }
                    }
                    return result;
                }
            };
            originals.put(audited, original);
            ts.set(before, audited);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns a read-only copy in which wrappers are replaced by their originals; entries with no
     * wrapper pass through unchanged.
     */
    @Override public List<IClassTransformer> getTransformers() {
        List<IClassTransformer> result = new ArrayList<IClassTransformer>();
        for (IClassTransformer transformer : super.getTransformers()) {
            result.add(originals.containsKey(transformer) ? originals.get(transformer) : transformer);
        }
        return Collections.unmodifiableList(result);
    }
    /**
     * Returns a snapshot copy taken under the list's lock.
     */
    public List<String> transformationAudit() { synchronized (audit) { return new ArrayList<String>(audit); } }
}
