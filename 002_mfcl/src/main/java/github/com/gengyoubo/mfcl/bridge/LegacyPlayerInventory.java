/*
 * Mirrors a player's main inventory array between host stack snapshots (LegacyClientData.Stack)
 * and the legacy runtime's stack objects, reached through reflected fields resolved once in the
 * constructor. Every instance method runs its body inside services.items().inLegacy. write and
 * expose push a host list into the legacy array, read pulls every slot out, and changes reports
 * only slots altered on the legacy side since the last expose. changes relies on per-player
 * Exposed state kept in a weak-keyed map, so it returns nothing for a player until expose has been
 * called for them.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Synchronizes the legacy authoritative player inventory with a host player snapshot. */
public final class LegacyPlayerInventory {
    /** Resends the player's inventory through the legacy manager unless the player's world is hosted. */
    public static void synchronize(Object legacy, Object host) throws Exception {
        // The loader comes from the host object's class, so the class lookups below resolve in the
        // same class space as that object.
        ClassLoader loader = host.getClass().getClassLoader();
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        // Returns early when LegacyWorlds.hostOrNull finds a host for the value read through
        // field_70170_p; the resend is attempted only otherwise.
        if (LegacyWorlds.hostOrNull(entity.getField("field_70170_p").get(host)) != null) {
            return;
        }
        // A null legacy manager skips the resend without error; func_72385_f is looked up with an
        // EntityPlayerMP parameter type and invoked with host.
        if (legacy != null) legacy.getClass()
                .getMethod("func_72385_f", loader.loadClass("net.minecraft.entity.player.EntityPlayerMP"))
                .invoke(legacy, host);
    }

    private final LegacyServices services;
    /**
     * Reflected fields resolved once: inventoryField on the player, then mainField (read as an
     * Object[] of stacks) and currentField (an int written by select) on the inventory.
     */
    private final Field inventoryField;
    private final Field mainField;
    private final Field currentField;

    public LegacyPlayerInventory(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        inventoryField = player.getField("field_71071_by");
        Class<?> inventory = loader.loadClass("net.minecraft.entity.player.InventoryPlayer");
        mainField = inventory.getField("field_70462_a");
        currentField = inventory.getField("field_70461_c");
    }

    /**
     * Slots past main.size() are cleared to null, and a slot is replaced only when func_77989_b
     * says the current stack differs from the materialized one, so an equal stack keeps its object
     * identity. Example: a 4-slot array with a 2-entry list gets slots 0 and 1 from the list and
     * nulls in slots 2 and 3.
     */
    public void write(Object player, List<LegacyClientData.Stack> main) throws Exception {
        services.items().inLegacy(() -> {
            Object inventory = inventoryField.get(player);
            Object[] stacks = (Object[]) mainField.get(inventory);
            Class<?> stackType = services.loader().loadClass("net.minecraft.item.ItemStack");
            for (int i = 0; i < stacks.length; i++) {
                LegacyClientData.Stack expected = i < main.size() ? main.get(i) : null;
                Object material = expected == null ? null : services.items().materialize(expected);
                if (!same(stackType, stacks[i], material)) stacks[i] = material;
            }
            return null;
        });
    }

    /**
     * Returns one entry per array slot, so the list length always equals the array length; a null
     * stack or one whose field_77994_a is zero or below becomes null.
     */
    public List<LegacyClientData.Stack> read(Object player) throws Exception {
        return services.items().inLegacy(() -> {
            Object[] stacks = (Object[]) mainField.get(inventoryField.get(player));
            ArrayList<LegacyClientData.Stack> result = new ArrayList<>(stacks.length);
            for (Object stack : stacks) {
                result.add(stack == null || stack.getClass()
                        .getField("field_77994_a").getInt(stack) <= 0
                        ? null : services.items().snapshot(stack));
            }
            return result;
        });
    }

    /**
     * The slot value is stored as given, with no range check in this method.
     */
    public void select(Object player, int slot) throws Exception {
        services.items().inLegacy(() -> {
            Object inventory = inventoryField.get(player);
            currentField.setInt(inventory, slot);
            return null;
        });
    }

    /**
     * Per slot: the host snapshot last agreed on, the legacy object that was in the slot then, and
     * a copyLegacyStack copy of it, which lets in-place edits of that same object be detected
     * later.
     */
    private record Exposed(LegacyClientData.Stack[] host, Object[] objects, Object[] copies) {}
    /**
     * Guava weak keys compare players by identity and do not keep a player reachable, so its entry
     * can disappear once the player is collected.
     */
    private final Map<Object, Exposed> exposed = new MapMaker().weakKeys().makeMap();

    /**
     * Writes an authoritative main inventory while remembering which legacy stack
     * snapshots came from the host.  Later legacy mutations can then be read back
     * without feeding the same snapshot into the host again.
     */
    public void expose(Object player, List<LegacyClientData.Stack> main) throws Exception {
        services.items().inLegacy(() -> {
            Object[] stacks = (Object[]) mainField.get(inventoryField.get(player));
            Exposed previous = exposed.get(player);
            Class<?> stackType = services.loader()
                    .loadClass("net.minecraft.item.ItemStack");
            Exposed next = new Exposed(new LegacyClientData.Stack[stacks.length],
                    new Object[stacks.length], new Object[stacks.length]);
            for (int i = 0; i < stacks.length; i++) {
                LegacyClientData.Stack expected = i < main.size() ? main.get(i) : null;
                // True only when the host value is unchanged since the previous expose, the slot
                // still holds the same object, and that object still matches its saved copy; in
                // that case the slot is left alone.
                boolean sameHost = previous != null
                        && sameValue(previous.host[i], expected)
                        && stacks[i] == previous.objects[i]
                        && same(stackType, stacks[i], previous.copies[i]);
                if (!sameHost) {
                    Object material = expected == null ? null
                            : services.items().materialize(expected);
                    if (!same(stackType, stacks[i], material)) stacks[i] = material;
                }
                next.host[i] = expected;
                next.objects[i] = stacks[i];
                // The copy is taken after any write, so later mutation of the stack object shows
                // up as a difference against it in changes.
                next.copies[i] = stacks[i] == null ? null
                        : services.items().copyLegacyStack(stacks[i]);
            }
            // The previous state is replaced wholesale, with array lengths following the current
            // stack array.
            exposed.put(player, next);
            return null;
        });
    }

    public Map<Integer, LegacyClientData.Stack> changes(Object player) throws Exception {
        return services.items().inLegacy(() -> {
            Exposed state = exposed.get(player);
            // Without a prior expose there is nothing to compare against, so an empty immutable
            // map is returned.
            if (state == null) return java.util.Map.of();
            Object[] stacks = (Object[]) mainField.get(inventoryField.get(player));
            Class<?> stackType = services.loader()
                    .loadClass("net.minecraft.item.ItemStack");
            TreeMap<Integer, LegacyClientData.Stack> result = new TreeMap<>();
            // Bounded by both lengths in case the stack array no longer matches the length
            // recorded by expose.
            for (int i = 0; i < stacks.length && i < state.host.length; i++) {
                if (stacks[i] == state.objects[i]
                        && same(stackType, stacks[i], state.copies[i])) {
                    continue;
                }
                Object current = stacks[i];
                LegacyClientData.Stack snapshot = current == null
                        || current.getClass().getField("field_77994_a")
                        .getInt(current) <= 0 ? null
                        : services.items().snapshot(current);
                // Tracking is refreshed for every changed slot even when nothing is reported.
                // Example: a stack replaced by an equal new object updates objects and copies, but
                // its snapshot equals host, so the slot is not put in the result.
                state.objects[i] = current;
                state.copies[i] = current == null ? null
                        : services.items().copyLegacyStack(current);
                if (!sameValue(snapshot, state.host[i])) {
                    state.host[i] = snapshot;
                    // The TreeMap keeps reported slots in ascending slot order, and a null value
                    // means the slot became empty.
                    result.put(i, snapshot);
                }
            }
            return result;
        });
    }

    private static boolean sameValue(LegacyClientData.Stack left,
                                     LegacyClientData.Stack right) {
        // Two nulls compare equal and a single null compares unequal; otherwise key, metadata,
        // count and tag must all match.
        if (left == null || right == null) return left == right;
        return left.key().equals(right.key())
                && left.metadata() == right.metadata()
                && left.count() == right.count()
                && left.tag().equals(right.tag());
    }

    private static boolean same(Class<?> stackType, Object left, Object right)
            throws Exception {
        if (left == null || right == null) return left == right;
        // The static func_77989_b is looked up on stackType by reflection on each call and its
        // Boolean result is unboxed.
        return (Boolean) stackType.getMethod("func_77989_b", stackType, stackType)
                .invoke(null, left, right);
    }
}
