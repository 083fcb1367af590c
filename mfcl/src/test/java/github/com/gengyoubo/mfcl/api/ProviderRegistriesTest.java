/*
 * Checks the static registries that addons fill. Item and block provider lists keep one instance
 * per class and hand out read-only lists. Metadata splitting turns distinct metadata values into
 * named variants. Stack adapters are asked in registration order until one answers. Provider
 * registrations stay in shared static state for the rest of the JVM, while the adapters are closed
 * before the test ends.
 */
package github.com.gengyoubo.mfcl.api;

import github.com.gengyoubo.mfcl.api.spi.LegacyBlockProvider;
import github.com.gengyoubo.mfcl.api.spi.LegacyItemProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The registries an addon fills for the mod: item and block providers, stack adapters. */
class ProviderRegistriesTest {
    static final class Items implements LegacyItemProvider {
        /**
         * Delegates to the default metadata split, so this provider behaves exactly like
         * byMetadata.
         */
        public ItemSplit split(String id, ItemDeclaration declaration) { return LegacyItemProvider.byMetadata(declaration); }
    }

    static final class Blocks implements LegacyBlockProvider {
        public NativeBlock create(String id, Object factory, DisplayTicks ticks) { return null; }
    }

    /**
     * Metadata values in declaration order and the item's maximum damage, the two inputs this test
     * varies.
     */
    record Declaration(List<Integer> metadata, int maxDamage) implements LegacyItemProvider.ItemDeclaration {
        public List<LegacyStack> catalog() { return List.of(); }
    }

    record Stack(int metadata) implements LegacyItemProvider.Stack {
        public String snbt() { return ""; }
        public Object hostTag() { return null; }
    }

    @Test
    void providersKeepTheFirstOfEachClassAndSplitByMetadata() {
        Items first = new Items();
        LegacyItemProviders.register(first);
        List<LegacyItemProvider> before = LegacyItemProviders.providers();
        // A second Items instance is ignored because one of that class is already registered.
        LegacyItemProviders.register(new Items());
        assertEquals(List.of(first), LegacyItemProviders.providers());
        // The list taken before the second register is unmodifiable.
        assertThrows(UnsupportedOperationException.class, () -> before.add(first));
        assertThrows(NullPointerException.class, () -> LegacyItemProviders.register(null));
        Blocks block = new Blocks();
        LegacyBlockProviders.register(block);
        LegacyBlockProviders.register(new Blocks());
        assertEquals(List.of(block), LegacyBlockProviders.providers());

        // Metadata 3, 0, 3 yields the variants meta_3 and meta_0: duplicates collapse, and first
        // appearance sets the order.
        LegacyItemProvider.ItemSplit split = first.split("mod:shard", new Declaration(List.of(3, 0, 3), 0));
        assertEquals(List.of("meta_3", "meta_0"), split.variants());
        assertEquals("meta_0", split.select(new Stack(0)));
        // A stack whose metadata is not among the declared values selects no variant.
        assertNull(split.select(new Stack(7)));
        // A nonzero maximum damage, 250 here, makes the split refuse the declaration.
        assertThrows(IllegalArgumentException.class, () -> first.split("mod:sword", new Declaration(List.of(0), 250)));
    }

    @Test
    void stackAdaptersTryEachInOrderUntilClosed() throws Exception {
        LegacyStack legacy = new LegacyStack("mod:gem", 2, 1, "");
        List<String> asked = new ArrayList<>();
        // Each adapter adds its name to asked whenever it is consulted, so the order of calls
        // becomes visible.
        LegacyStackAdapters.Adapter none = new LegacyStackAdapters.Adapter() {
            public LegacyStack toLegacy(Object host) { asked.add("none"); return null; }
            public Object toHost(LegacyStack stack) { asked.add("none"); return null; }
        };
        LegacyStackAdapters.Adapter gems = new LegacyStackAdapters.Adapter() {
            public LegacyStack toLegacy(Object host) { asked.add("gems"); return "gem".equals(host) ? legacy : null; }
            public Object toHost(LegacyStack stack) { asked.add("gems"); return stack.key().equals("mod:gem") ? "gem" : null; }
        };
        try (AutoCloseable a = LegacyStackAdapters.register(none); AutoCloseable b = LegacyStackAdapters.register(gems)) {
            // Registering the same adapter object again while it is still registered is refused.
            assertThrows(IllegalArgumentException.class, () -> LegacyStackAdapters.register(gems));
            assertEquals(legacy, LegacyStackAdapters.toLegacy("gem"));
            assertEquals("gem", LegacyStackAdapters.toHost(new LegacyStack("mod:gem", 2, 1, "")));
            assertNull(LegacyStackAdapters.toLegacy("dirt"));
            // Each of the three lookups asked none first and then gems: gems answered for "gem"
            // and for the stack, and no adapter answered for "dirt".
            assertEquals(List.of("none", "gems", "none", "gems", "none", "gems"), asked);
            b.close();
            // Closing a registration twice is harmless, and after that gems no longer answers.
            b.close();
            assertNull(LegacyStackAdapters.toLegacy("gem"));
        }
        // Leaving the try closes both registrations, so no adapter is left.
        assertNull(LegacyStackAdapters.toHost(legacy));

        // A VirtualReference supplies an Optional, and its get throws NoSuchElementException when
        // that Optional is empty.
        VirtualReference<String> missing = Optional::empty;
        VirtualReference<String> found = () -> Optional.of("x");
        assertThrows(NoSuchElementException.class, missing::get);
        assertEquals("x", found.get());
    }
}
