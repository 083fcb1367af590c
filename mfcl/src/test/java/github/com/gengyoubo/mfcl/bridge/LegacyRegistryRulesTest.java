/*
 * Covers registries that join host objects to legacy rules. Host items get legacy names, labels
 * and free numeric ids per class loader, and network guards reject clashing message ids. Crossbow
 * ammo is registered and tagged once, and teleporter placement is looked up through a teleporter's
 * class hierarchy.
 */
package github.com.gengyoubo.mfcl.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LegacyRegistryRulesTest {
    /** Stands for the patched legacy Item class: its renamed original id lookups. */
    public static final class Items {
        /**
         * The only item the original lookups know, at id 31999.
         */
        static final Object LEGACY = new Object();

        /**
         * Any other item answers -1 and any other id answers null, so the original lookups have no
         * entry for host items.
         */
        public static int mfcl$original$func_150891_b(Object item) { return item == LEGACY ? 31999 : -1; }
        public static Object mfcl$original$func_150899_d(int id) { return id == 31999 ? LEGACY : null; }
    }

    @Test
    void hostItemsTakeFreeLegacyIdsAndKeepTheirLabels() throws Exception {
        ClassLoader loader = Items.class.getClassLoader();
        try {
            Object host = new Object();
            LegacyHostRegistry.registerItem(loader, "mfcl_host:wand", host);
            String[] label = {"Wand"};
            // The label is a supplier read on demand, so changing label[0] later changes the
            // translation.
            LegacyHostRegistry.label(loader, "item.mfcl_host:wand.name", () -> label[0]);
            // Two changes so far, the item and its label, give revision 2.
            assertEquals(2, LegacyHostRegistry.revision(loader));
            label[0] = "Staff";
            assertEquals(Map.of("item.mfcl_host:wand.name", "Staff"), LegacyHostRegistry.translations(loader));
            assertSame(host, LegacyHostRegistry.item(loader, "mfcl_host:wand"));
            assertEquals("mfcl_host:wand", LegacyHostRegistry.name(loader, host));

            // The host item has no original id, so it gets 31998, just below the legacy item's id,
            // and keeps it on repeat calls.
            assertEquals(31998, LegacyHostRegistry.itemId(Items.class, host));
            assertEquals(31998, LegacyHostRegistry.itemId(Items.class, host));
            assertSame(host, LegacyHostRegistry.itemById(Items.class, 31998));
            // Legacy items still resolve through the original lookups.
            assertEquals(31999, LegacyHostRegistry.itemId(Items.class, Items.LEGACY));
            assertSame(Items.LEGACY, LegacyHostRegistry.itemById(Items.class, 31999));
        } finally {
            // Closing the loader's entries drops the host item, so the lookup afterwards returns
            // null.
            LegacyHostRegistry.close(loader);
        }
        assertNull(LegacyHostRegistry.item(loader, "mfcl_host:wand"));
    }

    @Test
    void messageIdsCollideOnTheRoutedPart() {
        NetworkRegistrationGuard legacy = NetworkRegistrationGuard.legacy("mod");
        legacy.register(1, String.class, "CLIENT");
        // The same id and class on a different side is allowed.
        legacy.register(1, String.class, "SERVER");
        // 257 clashes with 1 on the legacy guard, while the host guard below accepts both.
        assertThrows(IllegalStateException.class, () -> legacy.register(257, Integer.class, "CLIENT"));
        assertThrows(IllegalStateException.class, () -> legacy.register(1, String.class, "SERVER"));
        NetworkRegistrationGuard host = NetworkRegistrationGuard.host("mfcl:scan");
        host.register(1, String.class, "ANY");
        host.register(257, Integer.class, "ANY");
        // Id 1 is already taken on the host guard under ANY, so registering it for CLIENT with
        // another class is refused.
        assertThrows(IllegalStateException.class, () -> host.register(1, Integer.class, "CLIENT"));
    }

    @Test
    void crossbowAmmoJoinsTheArrowTagOnce() {
        List<String> tagged = new ArrayList<>();
        LegacyCrossbowAmmo ammo = new LegacyCrossbowAmmo(tagged::add);
        LegacyCrossbowAmmo.Factory factory = (world, shooter, stack) -> null;
        ammo.register("mod:bolt", factory);
        // A second registration of the same id is refused and does not tag the item again.
        assertThrows(IllegalArgumentException.class, () -> ammo.register("mod:bolt", (world, shooter, stack) -> null));
        assertEquals(List.of("mod:bolt"), tagged);
        assertSame(factory, ammo.factory("mod:bolt").orElseThrow());
    }

    @Test
    void teleportersPlaceArrivalsThroughTheirClassOrStay() throws Exception {
        class Teleporter {}
        class Portal extends Teleporter {}
        // Placement is keyed by class name, and this one moves the arrival one block up.
        LegacyTravel.placement(Teleporter.class.getName(), (world, teleporter, x, y, z, yaw) -> new double[] {x, y + 1, z});
        // Portal has no entry of its own but uses Teleporter's, so y 2 becomes 3; an unrelated
        // object keeps its coordinates.
        assertArrayEquals(new double[] {1, 3, 3}, LegacyTravel.place(null, new Portal(), 1, 2, 3, 0));
        assertArrayEquals(new double[] {1, 2, 3}, LegacyTravel.place(null, new Object(), 1, 2, 3, 0));
    }
}
