/*
 * Builds a LegacyApiRuntime over a loader that defines OldStack itself from the test's class
 * files, so the runtime's "legacy" class is a different Class from the one this test compiles
 * against. Accessor interfaces marked with LegacyType bind fields, methods and constructors by MCP
 * names, which resolve to SRG names only after installNames. The first test walks binding,
 * identity, unwrapping and each refused case, then checks that closing the runtime makes an
 * existing accessor fail. The second loads an addon's host interface in its own loader and runs
 * DirectLogic through runtime.direct. runtime() is also used by ApiRedirectsTest.
 */
package github.com.gengyoubo.mfcl.internal.api;

import github.com.gengyoubo.mfcl.api.LegacyAccessException;
import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.LegacyRuntime;
import github.com.gengyoubo.mfcl.api.LegacyStack;
import github.com.gengyoubo.mfcl.api.mla.LegacyConstructor;
import github.com.gengyoubo.mfcl.api.mla.LegacyField;
import github.com.gengyoubo.mfcl.api.mla.LegacyMethod;
import github.com.gengyoubo.mfcl.api.mla.LegacyType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** MLA accessors and direct classes over a runtime whose "legacy" classes live in their own loader. */
class LegacyApiRuntimeTest {
    /**
     * Holds the test's compiled class files: Isolating reads class bytes and mapped resources from
     * it.
     */
    static final ClassLoader APP = LegacyApiRuntimeTest.class.getClassLoader();

    /** Stands in for a legacy class, under SRG-style member names. */
    public static class OldStack {
        /**
         * fields.csv in the first test maps this SRG name to stackSize, the name the Stack
         * accessor uses.
         */
        public int field_1_a;
        public OldStack(int count) { field_1_a = count; }
        public String func_2_b() { return "stack x" + field_1_a; }
        public OldStack func_3_c() { return new OldStack(field_1_a); }
        public static int func_4_d() { return 64; }
        public void merge(OldStack other) { field_1_a += other.field_1_a; }
        /**
         * Sets -1 so the test can tell which overload ran; merge(OldStack) would instead add the
         * other count.
         */
        public void merge(Object other) { field_1_a = -1; }
    }

    /**
     * Both count members name stackSize, a getter and a setter over field_1_a. An instance
     * accessor needs a receiver, so runtime.accessor(Stack.class) with none is refused.
     */
    @LegacyType(type = OldStack.class)
    public interface Stack {
        @LegacyField(name = "stackSize") int count();
        @LegacyField(name = "stackSize") void count(int value);
        @LegacyMethod(name = "getDisplayName") String name();
        /**
         * The result is an OldStack, handed back wrapped as another Stack accessor.
         */
        @LegacyMethod(name = "func_3_c") Stack copy();
        /**
         * The descriptor picks merge(Object) out of the two merge overloads; without it the search
         * is ambiguous, as Ambiguous shows.
         */
        @LegacyMethod(name = "merge", descriptor = "(Ljava/lang/Object;)V") void mergeAny(LegacyObject other);
    }

    /**
     * Names the class by its binary name, with $ for the nested class, so it can be resolved in
     * the legacy loader; a constructor and a static method need no receiver.
     */
    @LegacyType("github.com.gengyoubo.mfcl.internal.api.LegacyApiRuntimeTest$OldStack")
    public interface Factory {
        @LegacyConstructor Stack create(int count);
        @LegacyMethod(name = "func_4_d", isStatic = true) int max();
    }

    /**
     * No descriptor and two merge overloads, so binding fails with a message containing
     * "ambiguous".
     */
    @LegacyType(type = OldStack.class)
    public interface Ambiguous { @LegacyMethod(name = "merge") void merge(LegacyObject other); }

    /**
     * field_1_a is an int, read here as String, so binding is refused.
     */
    @LegacyType(type = OldStack.class)
    public interface WrongType { @LegacyField(name = "field_1_a") String count(); }

    /**
     * Names no type at all, so binding is refused.
     */
    @LegacyType
    public interface Unnamed { }

    /**
     * The host interface: in the second test the addon loader defines its own copy of it.
     */
    public interface DirectApi extends Function<Object, Object> {
    }

    /** An addon's direct class: sees the legacy class and returns what it finds. */
    public static final class DirectLogic implements DirectApi {
        @Override
        public Object apply(Object value) {
            // The pattern matches only if OldStack here is the class of the value passed in; the
            // loader name shows which loader defined DirectLogic, "mfcl-direct" in the test.
            if (value instanceof OldStack stack) return stack.func_2_b() + "|" + getClass().getClassLoader().getName();
            // Anything else, null included, yields a fresh OldStack(5), which the caller receives
            // as a LegacyObject.
            return new OldStack(5);
        }
    }

    /** Defines the named classes itself from the test's class files, and serves the mapped resources. */
    static final class Isolating extends ClassLoader {
        /**
         * Binary names this loader defines itself; every other name goes to the parent first.
         */
        private final Set<String> own;
        /**
         * Maps a requested resource name to a file path resolved through APP; unmapped names stay
         * unseen by this loader's findResource.
         */
        private final Map<String, String> resources;

        Isolating(ClassLoader parent, Set<String> own, Map<String, String> resources) {
            super(parent);
            this.own = own;
            this.resources = resources;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!own.contains(name)) return super.loadClass(name, resolve);
            // Under the per-name lock, findLoadedClass returns the Class already defined, since
            // defining the same name twice in one loader throws LinkageError.
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type != null) return type;
                // Reads the bytes from APP but defines them here, giving a Class distinct from
                // APP's copy.
                try (InputStream in = APP.getResourceAsStream(file(name))) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException failure) {
                    // Read failures surface as ClassNotFoundException with the IOException as
                    // cause.
                    throw new ClassNotFoundException(name, failure);
                }
            }
        }

        @Override
        protected URL findResource(String name) {
            String file = resources.get(name);
            return file == null ? null : APP.getResource(file);
        }
    }

    /**
     * Example: "a.b.C$D" becomes "a/b/C$D.class"; nested classes keep their $.
     */
    static String file(String name) {
        return name.replace('.', '/') + ".class";
    }

    /**
     * The legacy loader's parent is the platform loader, so it cannot reach the test's classes
     * through the app loader. Scope runs work directly and Values returns empty sets and nulls.
     */
    static LegacyApiRuntime runtime() {
        ClassLoader legacy = new Isolating(ClassLoader.getPlatformClassLoader(), Set.of(OldStack.class.getName()), Map.of());
        return new LegacyApiRuntime(legacy, new LegacyApiRuntime.Scope() {
            @Override
            public <T> T call(Callable<T> work) throws Exception {
                return work.call();
            }
        }, new LegacyApiRuntime.Values() {
            public Set<String> keys(LegacyRuntime.Registry registry) { return Set.of(); }
            public Object find(LegacyRuntime.Registry registry, String key) { return null; }
            public Object stack(LegacyStack stack) { return null; }
            public LegacyStack snapshot(Object nativeStack) { return null; }
        }, Set.of());
    }

    @Test
    void accessorsBindMcpNamesFieldsMethodsAndConstructorsOfLegacyClasses(@TempDir Path dir) throws Exception {
        // CSV files with a searge,name,side,desc header; the field_9_z row has an empty MCP name.
        Path fields = Files.writeString(dir.resolve("fields.csv"), "searge,name,side,desc\nfield_1_a,stackSize,0,\nfield_9_z,,0,\n");
        Path methods = Files.writeString(dir.resolve("methods.csv"), "searge,name,side,desc\nfunc_2_b,getDisplayName,0,\n");
        LegacyApiRuntime runtime = runtime();
        // The mla.mcp-names feature appears only once names are installed.
        assertFalse(runtime.supports("mla.mcp-names"));
        runtime.installNames(LegacyNames.load(fields, methods));
        assertTrue(runtime.supports("mla.mcp-names"));

        Factory factory = runtime.accessor(Factory.class);
        // max() calls the static func_4_d, which returns 64.
        assertEquals(64, factory.max());
        // create(3) runs the OldStack(int) constructor in the legacy loader and wraps the result
        // as a Stack.
        Stack stack = factory.create(3);
        assertEquals(3, stack.count());
        // The setter writes field_1_a, so name() through func_2_b then returns "stack x7".
        stack.count(7);
        assertEquals("stack x7", stack.name());
        Stack copy = stack.copy();
        assertEquals(7, copy.count());
        // same compares the wrapped objects: copy holds an equal count but is a different
        // OldStack.
        assertTrue(runtime.values().same(stack, stack));
        assertFalse(runtime.values().same(stack, copy));
        // unexposed takes the raw object out of the accessor and reference wraps it again, and
        // as() turns it back into a Stack view. A String reference gives an empty Optional.
        LegacyObject copied = runtime.reference(runtime.unexposed(copy));
        assertEquals(7, runtime.values().as(copied, Stack.class).orElseThrow().count());
        assertTrue(runtime.values().as(runtime.reference("text"), Stack.class).isEmpty());
        // merge(Object) runs, so the count becomes -1 rather than 7 + 7 = 14.
        stack.mergeAny(copied);
        assertEquals(-1, stack.count());

        // A reference from another runtime, a receiver of the wrong class, an ambiguous search and an
        // unsafe type are all refused with a diagnostic.
        LegacyObject foreign = runtime().reference(new Object());
        assertThrows(LegacyAccessException.class, () -> runtime.accessor(Stack.class, foreign));
        assertThrows(LegacyAccessException.class, () -> runtime.accessor(Stack.class, runtime.reference("text")));
        LegacyAccessException ambiguous = assertThrows(LegacyAccessException.class, () -> runtime.accessor(Ambiguous.class, copied));
        assertTrue(ambiguous.getMessage().contains("ambiguous"), ambiguous.getMessage());
        assertThrows(LegacyAccessException.class, () -> runtime.accessor(WrongType.class, copied));
        assertThrows(LegacyAccessException.class, () -> runtime.accessor(Stack.class));
        assertThrows(LegacyAccessException.class, () -> runtime.accessor(Unnamed.class));
        // The first diagnostic recorded by the refusals carries the MLA_BIND code.
        assertEquals("MLA_BIND", runtime.diagnostics().get(0).code());
        runtime.close();
        // After close, an accessor made earlier still exists, but a call fails with
        // LegacyAccessException caused by IllegalStateException.
        assertInstanceOf(IllegalStateException.class, assertThrows(LegacyAccessException.class, stack::count).getCause());
    }

    @Test
    void directClassesShippedByAnAddonRunInTheirOwnLoaderBesideTheLegacyOne() throws Exception {
        LegacyApiRuntime runtime = runtime();
        // Same names as the CSVs above, given as in-memory maps.
        runtime.installNames(LegacyNames.of(Map.of("field_1_a", "stackSize"), Map.of("func_2_b", "getDisplayName")));
        assertTrue(runtime.supports("direct"));
        String logic = DirectLogic.class.getName();
        // The addon loader defines DirectApi itself and maps DirectLegacyLoader.entry(logic) to
        // DirectLogic's class file, so contract differs from DirectApi.class.
        ClassLoader addon = new Isolating(APP, Set.of(DirectApi.class.getName()),
                Map.of(DirectLegacyLoader.entry(logic), file(logic)));
        Class<?> contract = addon.loadClass(DirectApi.class.getName());

        @SuppressWarnings("unchecked")
        Function<Object, Object> direct = (Function<Object, Object>) runtime.direct(contract, logic);
        // With null, DirectLogic builds a new OldStack, which reaches the test as a LegacyObject
        // typed OldStack.
        Object made = direct.apply(null);
        LegacyObject stack = assertInstanceOf(LegacyObject.class, made);
        assertEquals(OldStack.class.getName(), stack.typeName());
        // The LegacyObject goes back in as the raw OldStack, so the pattern matches: "stack x5"
        // plus the loader name.
        assertEquals("stack x5|mfcl-direct", direct.apply(stack));
        assertEquals("stack x2|mfcl-direct", direct.apply(runtime.accessor(Factory.class).create(2)));
        // A reference from another runtime is refused even though it wraps an OldStack.
        assertThrows(LegacyAccessException.class, () -> direct.apply(runtime().reference(new OldStack(1))));

        // Only classes under META-INF/mfcl/direct/ beside a host interface of an addon are accepted.
        assertThrows(LegacyAccessException.class, () -> runtime.direct(contract, OldStack.class.getName()));
        // Stack comes from the test's loader rather than an addon's, and Runnable from the
        // platform.
        assertThrows(LegacyAccessException.class, () -> runtime.direct(Stack.class, logic));
        assertThrows(LegacyAccessException.class, () -> runtime.direct(Runnable.class, logic));
    }
}
