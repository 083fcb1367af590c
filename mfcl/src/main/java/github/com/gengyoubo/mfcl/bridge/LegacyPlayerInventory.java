/*
 * Moves a legacy player's main inventory to and from LegacyClientData.Stack snapshots through
 * reflective fields resolved in the constructor. Each instance method runs its work inside
 * services.items().inLegacy. write, held and select assign slots or the selected index directly.
 * expose writes the host's view and records, for each slot, the host value, the stack object and a
 * copy of it. changes then compares the slots with that record and returns only the slots whose
 * snapshot differs. synchronize does nothing when the player's world has a host.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class LegacyPlayerInventory {
    /**
     * Without a host world and with a non-null container, func_72385_f is invoked on the container
     * with the player as its EntityPlayerMP argument.
     */
    public static void synchronize(Object container, Object player) throws Exception {
        ClassLoader loader = player.getClass().getClassLoader();
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        if (LegacyWorlds.hostOrNull(entity.getField("field_70170_p").get(player)) != null)
            return;
        if (container != null) {
            Class<?> remote = loader.loadClass("net.minecraft.entity.player.EntityPlayerMP");
            container.getClass().getMethod("func_72385_f", remote).invoke(container, player);
        }
    }

    private final LegacyServices services;
    private final Field inventoryField;
    private final Field mainField;
    private final Field currentField;

    /**
     * getField finds only public fields, so a missing one makes the constructor throw.
     */
    public LegacyPlayerInventory(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        inventoryField = loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71071_by");
        Class<?> inventory = loader.loadClass("net.minecraft.entity.player.InventoryPlayer");
        mainField = inventory.getField("field_70462_a");
        currentField = inventory.getField("field_70461_c");
    }

    /**
     * Slot i takes main[i], and slots past the end of main become null. A slot is replaced only
     * when func_77989_b reports a difference, so an equal existing stack keeps its identity. Extra
     * list entries are ignored.
     */
    public void write(Object player, List<LegacyClientData.Stack> main) throws Exception {
        services.items().inLegacy(() -> {
            Object[] slots = (Object[]) mainField.get(inventoryField.get(player));
            Class<?> stack = services.loader().loadClass("net.minecraft.item.ItemStack");
            for (int i = 0; i < slots.length; i++) {
                LegacyClientData.Stack snapshot = i < main.size() ? main.get(i) : null;
                Object next = snapshot == null ? null : services.items().materialize(snapshot);
                if (!same(stack, slots[i], next)) {
                    slots[i] = next;
                }
            }
            return null;
        });
    }

    public List<LegacyClientData.Stack> read(Object player) throws Exception {
        return services.items().inLegacy(() -> {
            Object[] slots = (Object[]) mainField.get(inventoryField.get(player));
            ArrayList<LegacyClientData.Stack> values = new ArrayList<>(slots.length);
            // A stack whose field_77994_a is 0 or less reads as null, the same as an empty slot.
            for (Object stack : slots)
                values.add(stack != null && stack.getClass().getField("field_77994_a").getInt(stack) > 0
                        ? services.items().snapshot(stack) : null);
            return values;
        });
    }

    public void select(Object player, int slot) throws Exception {
        services.items().inLegacy(() -> {
            // The slot index is stored without a range check.
            currentField.setInt(inventoryField.get(player), slot);
            return null;
        });
    }

    public void held(Object player, LegacyClientData.Stack held) throws Exception {
        services.items().inLegacy(() -> {
            Object inventory = inventoryField.get(player);
            Object[] slots = (Object[]) mainField.get(inventory);
            // The stack goes into the currently selected slot, and a null held value clears that
            // slot.
            int slot = currentField.getInt(inventory);
            Object next = held == null ? null : services.items().materialize(held);
            if (!same(services.loader().loadClass("net.minecraft.item.ItemStack"), slots[slot], next)) {
                slots[slot] = next;
            }
            return null;
        });
    }

    /**
     * These are parallel arrays sized to the slot array. They hold the host value, the stack
     * object placed in the slot, and a copy of that stack taken at the time.
     */
    private record Exposed(
            LegacyClientData.Stack[] host,
            Object[] objects,
            Object[] copies) {
    }

    /**
     * The record is per instance and weakly keyed by player.
     */
    private final Map<Object, Exposed> exposed = new MapMaker().weakKeys().makeMap();

    public void expose(Object player, List<LegacyClientData.Stack> main) throws Exception {
        services.items().inLegacy(() -> {
            Object[] slots = (Object[]) mainField.get(inventoryField.get(player));
            Exposed prior = exposed.get(player);
            Class<?> stack = services.loader().loadClass("net.minecraft.item.ItemStack");
            Exposed next = new Exposed(new LegacyClientData.Stack[slots.length], new Object[slots.length], new Object[slots.length]);
            for (int i = 0; i < slots.length; i++) {
                LegacyClientData.Stack value = i < main.size() ? main.get(i) : null;
                // A slot is left alone only when the host value, the object identity and the
                // object's contents all match the last exposure. Otherwise the new value is
                // materialized and written only if it differs from the current stack.
                boolean same = prior != null
                        && sameValue(prior.host[i], value)
                        && slots[i] == prior.objects[i]
                        && same(stack, slots[i], prior.copies[i]);
                if (!same) {
                    Object before = slots[i];
                    Object candidate = value == null ? null : services.items().materialize(value);
                    if (!same(stack, before, candidate))
                        slots[i] = candidate;
                }
                next.host[i] = value;
                next.objects[i] = slots[i];
                // The copy lets changes detect an in-place edit of the same stack object, which
                // the identity check alone would miss.
                next.copies[i] = slots[i] == null ? null : services.items().copyLegacyStack(slots[i]);
            }
            exposed.put(player, next);
            return null;
        });
    }

    public Map<Integer, LegacyClientData.Stack> changes(Object player) throws Exception {
        return services.items().inLegacy(() -> {
            Exposed state = exposed.get(player);
            // Without an earlier expose there is nothing to compare, so the result is empty.
            if (state == null)
                return Map.of();
            Object[] slots = (Object[]) mainField.get(inventoryField.get(player));
            Class<?> stack = services.loader().loadClass("net.minecraft.item.ItemStack");
            TreeMap<Integer, LegacyClientData.Stack> result = new TreeMap<>();
            // The loop is bounded by both lengths, in case the slot array changed size since
            // expose.
            for (int i = 0; i < slots.length && i < state.host.length; i++) {
                // Same object and unchanged contents means the slot has not been touched.
                if (slots[i] == state.objects[i] && same(stack, slots[i], state.copies[i])) {
                    continue;
                }
                Object value = slots[i];
                LegacyClientData.Stack current = value == null || value.getClass().getField("field_77994_a").getInt(value) <= 0
                        ? null : services.items().snapshot(value);
                // The record follows the new object even when its snapshot turns out equal, so the
                // slot isn't examined again next time.
                state.objects[i] = value;
                state.copies[i] = value == null ? null : services.items().copyLegacyStack(value);
                // Only snapshot differences are reported, and a null value means the slot was
                // emptied. For example, a count dropping from 5 to 3 puts i with a count-3
                // snapshot into the result.
                if (!sameValue(current, state.host[i])) {
                    state.host[i] = current;
                    result.put(i, current);
                }
            }
            return result;
        });
    }

    /**
     * Two nulls are equal and one null is not. Otherwise key, metadata, count and tag must all
     * match.
     */
    private static boolean sameValue(LegacyClientData.Stack left, LegacyClientData.Stack right) {
        if (left == null || right == null)
            return left == right;
        return left.key().equals(right.key())
                && left.metadata() == right.metadata()
                && left.count() == right.count()
                && left.tag().equals(right.tag());
    }

    /**
     * The same null rule applies, then the static func_77989_b is invoked with a null receiver.
     */
    private static boolean same(Class<?> stack, Object left, Object right) throws Exception {
        if (left == null || right == null)
            return left == right;
        return (boolean) stack.getMethod("func_77989_b", stack, stack).invoke(null, left, right);
    }
}
