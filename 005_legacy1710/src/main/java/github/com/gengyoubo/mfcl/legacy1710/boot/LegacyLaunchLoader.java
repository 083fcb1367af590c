/*
 * Acts as a LaunchClassLoader that sends each class name one of three ways: it delegates to root,
 * takes a JDK module class from root's parent, or defines the class itself. Classes that a
 * registered LegacyBytecodeAdapter targets are read raw, passed through every targeting adapter
 * and defined here, with package and manifest bookkeeping done by hand. Every other class goes
 * through the superclass findClass. Transformers registered through registerTransformer are
 * wrapped so that each change they make is logged, while getTransformers still reports the
 * unwrapped instances.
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

/**
 * Launch class loader that applies legacy bytecode adapters and records which transformers
 * changed which classes.
 */
public final class LegacyLaunchLoader extends LaunchClassLoader {
    /**
     * Receives the delegated name prefixes and instantiates the bytecode adapters; its parent
     * supplies JDK module classes.
     */
    private final ClassLoader root;
    private final List<String> audit = new ArrayList<String>();
    /**
     * Maps each audit wrapper, by identity, to the transformer it wraps.
     */
    private final Map<IClassTransformer, IClassTransformer> originals = new IdentityHashMap<IClassTransformer, IClassTransformer>();
    private final Map<String, URL> apiResources = new HashMap<String, URL>();

    /** Serves the given classes from the given jars ahead of the normal class path. */
    public void preferApiClasses(Map<String, URL> sources) throws MalformedURLException {
        for (Map.Entry<String, URL> source : sources.entrySet()) {
            // For example, class a.b.C becomes key "a/b/C.class", and its URL is "jar:", the
            // source jar's external form, "!/" and that same path, so findResource serves the
            // entry from the given jar.
            String resource = source.getKey().replace('.', '/') + ".class";
            apiResources.put(resource, new URL("jar:" + source.getValue().toExternalForm() + "!/" + resource));
        }
    }

    @Override public URL findResource(String name) {
        // Field initializers run only after the superclass constructor returns, so a findResource
        // call made during that constructor sees a null map and falls through to super.
        URL url = apiResources == null ? null : apiResources.get(name);
        return url == null ? super.findResource(name) : url;
    }

    public LegacyLaunchLoader(URL[] urls, ClassLoader root) throws Exception {
        super(urls);
        this.root = root;
        // Empties the superclass's private classLoaderExceptions set and refills it with exactly
        // the prefixes that loadClass below sends to root, javax. aside.
        Field field = LaunchClassLoader.class.getDeclaredField("classLoaderExceptions");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Set<String> exceptions = (Set<String>)field.get(this);
        exceptions.clear();
        for (String prefix : Arrays.asList("java.", "jdk.", "sun.", "com.sun.",
            "net.minecraft.launchwrapper.", "cpw.mods.fml.relauncher.", "org.apache.logging.",
            "github.com.gengyoubo.mfcl.bridge.", "github.com.gengyoubo.mfcl.legacy1710.boot.")) exceptions.add(prefix);
        addTransformerExclusion("github.com.gengyoubo.mfcl.legacy1710.");
        for (String prefix : Arrays.asList("cpw.mods.fml.repackage.", "cpw.mods.fml.relauncher.",
                "cpw.mods.fml.common.asm.transformers.", "cpw.mods.fml.common.patcher.",
                "net.minecraftforge.classloading.", "net.minecraftforge.transformers."))
            addTransformerExclusion(prefix);
        registerTransformer("github.com.gengyoubo.mfcl.legacy1710.ModernJavaTransformer");
        registerTransformer("github.com.gengyoubo.mfcl.legacy1710.LegacyReflectionTransformer");
        registerBytecodeAdapter("github.com.gengyoubo.mfcl.legacy1710.boot.GuiPlatformAdapter");
        registerBytecodeAdapter("github.com.gengyoubo.mfcl.legacy1710.boot.ForgeChunkManagerAdapter");
        registerBytecodeAdapter("github.com.gengyoubo.mfcl.legacy1710.boot.FakePlayerAdapter");
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so the registerBytecodeAdapter calls above find a list.
     */
    private final List<LegacyBytecodeAdapter> bytecodeAdapters = new ArrayList<LegacyBytecodeAdapter>();

    public void registerBytecodeAdapter(String name) throws Exception {
        // Each adapter is loaded from root and needs a public no-argument constructor;
        // registration order is the order in which findClass applies them.
        bytecodeAdapters.add((LegacyBytecodeAdapter)root.loadClass(name).getConstructor().newInstance());
    }

    @Override public Class<?> findClass(String name) throws ClassNotFoundException {
        boolean patched = false;
        // A single targeting adapter moves the class off the superclass path; a class with none is
        // left entirely to super.findClass.
        for (LegacyBytecodeAdapter adapter : bytecodeAdapters) if (adapter.targets(name)) patched = true;
        if (!patched) return super.findClass(name);
        try {
            // getClassBytes gives the untransformed class file, and this path defines the class
            // without running the IClassTransformers; each targeting adapter receives the previous
            // adapter's output.
            byte[] bytes = super.getClassBytes(name);
            if (bytes == null) throw new ClassNotFoundException(name);
            for (LegacyBytecodeAdapter adapter : bytecodeAdapters)
                if (adapter.targets(name)) bytes = adapter.adapt(name, bytes);
            URL source = findResource(name.replace('.', '/') + ".class");
            if (source == null) throw new ClassNotFoundException(name);
            URLConnection connection = source.openConnection();
            CodeSource codeSource = null;
            if (connection instanceof JarURLConnection) {
                JarURLConnection jar = (JarURLConnection)connection;
                URL jarLocation = jar.getJarFileURL();
                // Define the package and record its manifest the way LaunchClassLoader does for jar classes.
                String packageName = name.substring(0, name.lastIndexOf('.'));
                // getDefinedPackage is called reflectively; if the method is absent, the
                // ReflectiveOperationException becomes a ClassNotFoundException below.
                if (((Package)ClassLoader.class.getMethod("getDefinedPackage", String.class).invoke(this, packageName)) == null) {
                    try {
                        Manifest jarManifest = jar.getManifest();
                        if (jarManifest == null) definePackage(packageName, null, null, null, null, null, null, null);
                        else definePackage(packageName, jarManifest, jarLocation);
                    } catch (IllegalArgumentException alreadyDefined) {
                        // If another load defined the package first, definePackage throws; the
                        // exception is swallowed only when the package now exists.
                        if (((Package)ClassLoader.class.getMethod("getDefinedPackage", String.class).invoke(this, packageName)) == null)
                            throw alreadyDefined;
                    }
                }
                codeSource = new CodeSource(jarLocation, (CodeSigner[])null);
                Field packageManifests = LaunchClassLoader.class.getDeclaredField("packageManifests");
                packageManifests.setAccessible(true);
                @SuppressWarnings("unchecked") Map<Package, Manifest> manifests = (Map<Package, Manifest>)packageManifests.get(this);
                Package definedPackage = (Package)ClassLoader.class.getMethod("getDefinedPackage", String.class).invoke(this, packageName);
                Manifest manifest = jar.getManifest();
                if (manifest != null) manifests.put(definedPackage, manifest);
            }
            return defineClass(name, bytes, 0, bytes.length, codeSource);
        } catch (IOException e) { throw new ClassNotFoundException(name, e); }
        catch (ReflectiveOperationException e) { throw new ClassNotFoundException(name, e); }
    }

    public Class<?> defineLegacyClass(String name, byte[] bytes, int offset, int length) {
        return defineClass(name, bytes, offset, length);
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                // Because && binds tighter than ||, a javax. class goes to root only when this
                // loader has no resource for it; a javax class found in the launch jars or
                // apiResources is defined here instead.
                if (name.startsWith("java.") || name.startsWith("javax.") && findResource(name.replace('.', '/') + ".class") == null
                        || name.startsWith("jdk.") || name.startsWith("sun.") || name.startsWith("com.sun.")
                        || name.startsWith("net.minecraft.launchwrapper.") || name.startsWith("cpw.mods.fml.relauncher.")
                        || name.startsWith("org.apache.logging.") || name.startsWith("github.com.gengyoubo.mfcl.bridge.")
                        || name.startsWith("github.com.gengyoubo.mfcl.legacy1710.boot.")) {
                    type = root.loadClass(name);
                } else {
                    // Every other name is first tried as a JDK module class from root's parent,
                    // and only when that fails does this loader define it through findClass.
                    try { type = jdkClass(name); } catch (ClassNotFoundException noJdkClass) { type = findClass(name); }
                }
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private Class<?> jdkClass(String name) throws ClassNotFoundException {
        // A class that the parent finds in an unnamed module, or in any module not starting with
        // java. or jdk., is rejected, which sends loadClass on to findClass.
        Class<?> type = root.getParent().loadClass(name);
        try {
            Object module = Class.class.getMethod("getModule").invoke(type);
            String moduleName = (String)module.getClass().getMethod("getName").invoke(module);
            if (moduleName != null && (moduleName.startsWith("java.") || moduleName.startsWith("jdk."))) return type;
        } catch (ReflectiveOperationException e) {
            throw new ClassNotFoundException(name, e);
        }
        throw new ClassNotFoundException("Not a JDK module class: " + name);
    }

    @Override public void registerTransformer(String transformerClass) {
        // The superclass call must append exactly one transformer at index before; any other count
        // aborts. The count comes from the overridden getTransformers, whose size equals that of
        // the real list.
        int before = getTransformers().size();
        super.registerTransformer(transformerClass);
        if (getTransformers().size() != before + 1)
            throw new IllegalStateException("Legacy transformer registration failed: " + transformerClass);
        try {
            Field field = LaunchClassLoader.class.getDeclaredField("transformers");
            field.setAccessible(true);
            @SuppressWarnings("unchecked") List<IClassTransformer> transformers = (List<IClassTransformer>)field.get(this);
            final IClassTransformer original = transformers.get(before);
            final String transformerName = transformerClass;
            // Compares contents, so a transformer that returns equal bytes, or null for null,
            // leaves no entry; entries read "transformer class -> transformed name".
            IClassTransformer audited = new IClassTransformer() {
                public byte[] transform(String name, String transformedName, byte[] bytes) {
                    byte[] result = original.transform(name, transformedName, bytes);
                    if (!Arrays.equals(bytes, result)) {
                        synchronized (audit) { audit.add(transformerName + " -> " + transformedName); }
                    }
                    return result;
                }
            };
            originals.put(audited, original);
            // Puts the wrapper into the chain the superclass runs, while originals lets
            // getTransformers hand back the wrapped instance.
            transformers.set(before, audited);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    @Override public List<IClassTransformer> getTransformers() {
        List<IClassTransformer> result = new ArrayList<IClassTransformer>();
        for (IClassTransformer transformer : super.getTransformers())
            result.add(originals.containsKey(transformer) ? originals.get(transformer) : transformer);
        return Collections.unmodifiableList(result);
    }

    /** Returns a snapshot of the transformer changes recorded so far. */
    public List<String> transformationAudit() {
        synchronized (audit) { return new ArrayList<String>(audit); }
    }
}
