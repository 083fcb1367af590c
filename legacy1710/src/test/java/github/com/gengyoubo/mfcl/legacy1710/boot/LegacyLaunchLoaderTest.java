/*
 * Checks that LegacyLaunchLoader defines game classes from a jar, runs them through its
 * transformers or its adapter and redirects, and leaves the bridge and boot classes to the root
 * loader. Before each test, boot writes a jar of ASM-generated classes into a temporary folder. It
 * also builds a root loader whose only own class is a generated LegacyRedirects, fills that
 * class's site table, and only then creates the loader under test. The tests then load classes
 * through that loader. They check results, the transformation audit, packages and code sources.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import static github.com.gengyoubo.mfcl.legacy1710.Bytecode.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import github.com.gengyoubo.mfcl.legacy1710.LegacyReflection;
import github.com.gengyoubo.mfcl.legacy1710.ModernJavaTransformer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.analysis.Analyzer;

/**
 * The legacy class loader over a small game jar: classes pass through the registered transformers
 * or, when an adapter targets them, through the adapter and the redirects, and are defined with
 * the jar's package and code source.
 */
class LegacyLaunchLoaderTest {
    /**
     * Binary name of the redirect bridge class; the test expects the loader to hand this name to
     * the root rather than define it itself.
     */
    private static final String REDIRECTS = "github.com.gengyoubo.mfcl.bridge.LegacyRedirects";

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so every jar written here is
     * fresh.
     */
    @TempDir Path directory;
    private Path game;
    private ClassLoader root;
    private LegacyLaunchLoader loader;

    /**
     * The root loader holds the bridge's redirect table: one site sends demo.Target.twice to
     * dispatch, which answers with the call's first argument.
     */
    @BeforeEach
    void boot() throws Exception {
        // The game jar's manifest title is "Game". The Potion class's public static final array
        // field is what the test later expects ModernJavaTransformer to make non-final.
        game = jar("game.jar", "Game",
                withField(type("net/minecraft/potion/Potion"), ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "field_76425_a", "[Lnet/minecraft/potion/Potion;"),
                display(),
                type("demo/Target", method(ACC_PUBLIC | ACC_STATIC, "twice", "(I)I", code -> {
                    // twice returns its argument times two, so twice(5) gives 10 when it is not
                    // redirected.
                    code.visitVarInsn(ILOAD, 0);
                    code.visitInsn(ICONST_2);
                    code.visitInsn(IMUL);
                    code.visitInsn(IRETURN);
                })),
                type("demo/Caller", method(ACC_PUBLIC | ACC_STATIC, "call", "()I", code -> {
                    // Caller pushes 5 and calls Target.twice. With the redirect in place the call
                    // goes to dispatch, which returns the argument 5 instead of 10.
                    code.visitInsn(ICONST_5);
                    code.visitMethodInsn(INVOKESTATIC, "demo/Target", "twice", "(I)I", false);
                    code.visitInsn(IRETURN);
                })),
                api(1));
        // Built once and captured by findClass, so every define uses the same bytes.
        byte[] redirects = redirects();
        // The parent is the test's own loader, so JUnit, ASM and the boot classes resolve there
        // first, and findClass only runs for names the parent lacks.
        root = new ClassLoader(getClass().getClassLoader()) {
            @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
                // Only the bridge is defined here; any other name that reaches this point fails.
                if (!name.equals(REDIRECTS)) throw new ClassNotFoundException(name);
                return defineClass(name, redirects, 0, redirects.length);
            }
        };
        // Filled through reflection because the class exists only in root. The single row holds
        // "demo." followed by the owner, name and descriptor of twice. It must be set before the
        // loader is built.
        root.loadClass(REDIRECTS).getField("SITES").set(null, new String[][] {{"demo.", "demo/Target", "twice", "(I)I"}});
        // Besides the game jar, the URLs carry the code sources of the transformer and of ASM
        // core, tree and analysis, so the loader can load them itself.
        loader = new LegacyLaunchLoader(new URL[] {game.toUri().toURL(), location(ModernJavaTransformer.class),
                location(ClassReader.class), location(ClassNode.class), location(Analyzer.class)}, root);
    }

    @Test
    void loadsGameClassesThroughItsTransformers() throws Exception {
        Class<?> potion = loader.loadClass("net.minecraft.potion.Potion");
        assertSame(loader, potion.getClassLoader());
        assertFalse(Modifier.isFinal(potion.getField("field_76425_a").getModifiers()));
        // Audit entries take the form "<transformer class> -> <transformed class>".
        assertTrue(loader.transformationAudit().contains(ModernJavaTransformer.class.getName() + " -> net.minecraft.potion.Potion"));
        // Yields 5, not 10, because the call site was rewritten to dispatch, which returns its
        // first argument.
        assertEquals(5, loader.loadClass("demo.Caller").getMethod("call").invoke(null), "twice(5) is redirected to dispatch");
        // Target itself is left unchanged, so a direct call still doubles 5 to 10.
        assertEquals(10, loader.loadClass("demo.Target").getMethod("twice", int.class).invoke(null, 5));
        // Exactly two classes change: Potion through the transformer and Caller through the
        // redirect. Target and the bridge do not.
        assertEquals(2, loader.transformationAudit().size(), () -> "only Potion and Caller change: " + loader.transformationAudit());
        // The bridge and the boot classes stay the root's own.
        assertSame(root.loadClass(REDIRECTS), loader.loadClass(REDIRECTS));
        // Loading a boot class by name returns the very same Class object as the test's copy.
        assertSame(LegacyBytecodeAdapter.class, loader.loadClass(LegacyBytecodeAdapter.class.getName()));
    }

    @Test
    void definesAdaptedClassesWithTheirJarsPackage() throws Exception {
        Class<?> display = loader.loadClass("org.lwjgl.opengl.Display");
        // Reflection wraps whatever create throws in InvocationTargetException; the cause is then
        // checked.
        InvocationTargetException unsupported = assertThrows(InvocationTargetException.class, () -> display.getMethod("create").invoke(null));
        assertInstanceOf(UnsupportedOperationException.class, unsupported.getCause());
        // The package comes from the game jar's manifest, so its implementation title is "Game".
        assertEquals("Game", display.getPackage().getImplementationTitle());
        assertEquals(game.toUri().toURL(), display.getProtectionDomain().getCodeSource().getLocation());
    }

    @Test
    void adaptedClassesLoadFromAJarWithoutAManifest() throws Exception {
        // This jar is written without a manifest, since JarOutputStream(out) adds none.
        Path bare = directory.resolve("bare.jar");
        try (OutputStream out = Files.newOutputStream(bare); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry("org/lwjgl/opengl/Display.class"));
            jar.write(display());
        }
        LegacyLaunchLoader plain = new LegacyLaunchLoader(new URL[] {bare.toUri().toURL(), location(ModernJavaTransformer.class),
                location(ClassReader.class), location(ClassNode.class), location(Analyzer.class)}, root);
        Class<?> display = plain.loadClass("org.lwjgl.opengl.Display");
        // Without manifest attributes the package must still be defined, by name alone.
        assertEquals("org.lwjgl.opengl", display.getPackage().getName());
        assertEquals(bare.toUri().toURL(), display.getProtectionDomain().getCodeSource().getLocation());
    }

    @Test
    void preferredApiJarsWinOverTheClassPath() throws Exception {
        // api.jar holds version 2 while game.jar holds version 1. The mapping must make the loader
        // take demo.Api from api.jar.
        Path newer = jar("api.jar", "Api", api(2));
        loader.preferApiClasses(Map.of("demo.Api", newer.toUri().toURL()));
        assertEquals(2, loader.loadClass("demo.Api").getMethod("version").invoke(null));
    }

    @Test
    void refusesATransformerItCannotRegister() {
        // No jar contains demo.Missing, so the test expects registration to fail with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> loader.registerTransformer("demo.Missing"));
    }

    @Test
    void legacyDefineClassCallsLandInThisLoader() throws Exception {
        byte[] bytes = type("demo/Defined");
        // Calls the protected ClassLoader.defineClass on the loader through LegacyReflection. The
        // resulting class must belong to that loader.
        Object defined = LegacyReflection.invoke(ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class),
                loader, new Object[] {"demo.Defined", bytes, 0, bytes.length});
        assertSame(loader, ((Class<?>) defined).getClassLoader());
    }

    /** Display with one method that no display query answers. */
    private static byte[] display() {
        return type("org/lwjgl/opengl/Display", natives(ACC_PUBLIC | ACC_STATIC, "create", "()V"));
    }

    private static byte[] api(int version) {
        return type("demo/Api", method(ACC_PUBLIC | ACC_STATIC, "version", "()I", code -> {
            // The int is boxed into an Integer constant, so version() returns exactly the value
            // passed in.
            code.visitLdcInsn(version);
            code.visitInsn(IRETURN);
        }));
    }

    /** LegacyRedirects with a settable site table and a dispatch that returns the first argument. */
    private static byte[] redirects() {
        String name = REDIRECTS.replace('.', '/');
        // With COMPUTE_MAXS, ASM recomputes stack and locals, so the visitMaxs(0, 0) calls below
        // are placeholders.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(V1_8, ACC_PUBLIC, name, null, "java/lang/Object", null);
        writer.visitField(ACC_PUBLIC | ACC_STATIC, "SITES", "[[Ljava/lang/String;", null, null).visitEnd();
        MethodVisitor sites = writer.visitMethod(ACC_PUBLIC | ACC_STATIC, "sites", "()[[Ljava/lang/String;", null, null);
        sites.visitCode();
        sites.visitFieldInsn(GETSTATIC, name, "SITES", "[[Ljava/lang/String;");
        sites.visitInsn(ARETURN);
        sites.visitMaxs(0, 0);
        // dispatch(int, Class, Object[]) loads the array from slot 2 and returns element 0. For
        // twice(5) that is the boxed 5.
        MethodVisitor dispatch = writer.visitMethod(ACC_PUBLIC | ACC_STATIC, "dispatch", "(ILjava/lang/Class;[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
        dispatch.visitCode();
        dispatch.visitVarInsn(ALOAD, 2);
        dispatch.visitInsn(ICONST_0);
        dispatch.visitInsn(AALOAD);
        dispatch.visitInsn(ARETURN);
        dispatch.visitMaxs(0, 0);
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Each class becomes an entry named after its internal name, for example demo/Target.class, so
     * the loader finds it by path.
     */
    private Path jar(String file, String title, byte[]... classes) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
        Path path = directory.resolve(file);
        try (OutputStream out = Files.newOutputStream(path); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            for (byte[] bytes : classes) {
                jar.putNextEntry(new JarEntry(new ClassReader(bytes).getClassName() + ".class"));
                jar.write(bytes);
            }
        }
        return path;
    }

    /**
     * Code source of the jar or folder that a class was loaded from. It is used to put the
     * transformer and ASM on the loader's URLs.
     */
    private static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }
}
