/*
 * Writes equipment stacks supplied by a Source into a legacy player's four armor slots and, when
 * the optional Baubles classes exist, its four bauble slots, and reports later changes in those
 * slots back to the Source. apply materialises the supplied stacks and records for each player
 * which slots it filled and what it wrote. collect compares those slots with the recorded stacks
 * and calls Source.changed for each difference. tick runs the items' own worn-tick methods for
 * selected filled slots. On the server, apply calls collect first, so legacy writes are reported
 * before being overwritten.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Materialises externally supplied armor and Baubles stacks inside a legacy player object. */
public final class LegacyPlayerArmor {
    /** Logical slots: four Vanilla slots followed by four Baubles bands. */
    public static final int SLOTS = 8;

    /** One logical equipment slot supplied by the Modern mod. */
    public record Worn(LegacyClientData.Stack stack) {}

    /** Bidirectional access to the external slot authority. */
    public interface Source {
        /**
         * Returning null leaves the player's slots untouched, and apply treats a thrown
         * RuntimeException the same way.
         */
        List<Worn> worn(UUID player, boolean client);

        /** Persist a legacy write; called when an old equipment handler changes a mirrored stack. */
        default void changed(UUID player, int slot, LegacyClientData.Stack after) {}
    }

    /**
     * The default source supplies nothing, so apply changes no slots until source(...) installs a
     * real one.
     */
    private static volatile Source source = (player, client) -> null;

    /**
     * Per-player record of one apply: the list applied, the stack last written or reported for
     * each logical slot, and which slots apply actually filled; collect and tick only look at
     * filled slots.
     */
    private static final class Applied {
        final List<Worn> worn;
        final LegacyClientData.Stack[] written = new LegacyClientData.Stack[SLOTS];
        final boolean[] supplied = new boolean[SLOTS];
        Applied(List<Worn> worn) { this.worn = worn; }
    }
    /** Weak player identity: the mirrored stack materialisation dies with the legacy player object. */
    private static final Map<Object, Applied> APPLIED = new MapMaker().weakKeys().makeMap();

    private record Access(Field inventory, Field armor, Method baubles, Field baubleStacks,
                          Class<?> bauble, Method wornTick, Method item, Method armorTick,
                          Class<?> world, Class<?> player, Class<?> stack) {
        static Access of(ClassLoader loader) {
            try {
                Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
                Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
                Class<?> world = loader.loadClass("net.minecraft.world.World");
                Method baubles = null;
                Field baubleStacks = null;
                Class<?> bauble = null;
                Method wornTick = null;
                // The Baubles lookups have their own try, so their absence only disables slots
                // 4..7; any other missing class or member still fails the whole lookup through the
                // outer catch.
                try {
                    baubles = loader.loadClass("baubles.common.lib.PlayerHandler").getMethod("getPlayerBaubles", player);
                    baubleStacks = loader.loadClass("baubles.common.container.InventoryBaubles").getField("stackList");
                    bauble = loader.loadClass("baubles.api.IBauble");
                    wornTick = bauble.getMethod("onWornTick", stack, loader.loadClass("net.minecraft.entity.EntityLivingBase"));
                } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException absent) {
                    // All four are reset together, so a partial lookup never leaves hasBaubles
                    // true with unusable handles.
                    baubles = null;
                    baubleStacks = null;
                    bauble = null;
                    wornTick = null;
                }
                return new Access(player.getField("field_71071_by"),
                        loader.loadClass("net.minecraft.entity.player.InventoryPlayer").getField("field_70460_b"),
                        baubles, baubleStacks, bauble, wornTick,
                        stack.getMethod("func_77973_b"),
                        loader.loadClass("net.minecraft.item.Item").getMethod("onArmorTick", world, player, stack),
                        world, player, stack);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Old player inventory API is incomplete", failure);
            }
        }

        boolean hasBaubles() { return baubles != null; }
    }

    /**
     * Reflective handles are held weakly and keyed weakly by class loader. computeIfAbsent may run
     * the lookup more than once when called concurrently.
     */
    private static final Map<ClassLoader, Access> ACCESS = new MapMaker().weakKeys().weakValues().makeMap();

    private LegacyPlayerArmor() {}

    /** Installs the external slot authority. */
    public static void source(Source value) { source = Objects.requireNonNull(value); }

    private static Access access(ClassLoader loader) { return ACCESS.computeIfAbsent(loader, Access::of); }

    /** Whether the optional Baubles classes exist in this legacy client. */
    public static boolean baubles(ClassLoader loader) { return access(loader).hasBaubles(); }

    /** Forget all applied equipment snapshots. */
    public static void invalidate() { APPLIED.clear(); }

    /** Apply the external equipment snapshot into old storage. */
    public static void apply(LegacyServices services, Object player, UUID id, boolean client) throws Exception {
        // Runs before the new snapshot is written, so changes made by legacy handlers since the
        // last apply reach the source instead of being lost.
        if (!client) collect(services, player, id);
        List<Worn> worn;
        try { worn = source.worn(id, client); } catch (RuntimeException unavailable) { return; }
        if (worn == null) return;
        Applied previous = APPLIED.get(player);
        // On the client an unchanged list skips the rewrite; the server always rewrites, right
        // after collect has reported any differences.
        if (client && previous != null && worn.equals(previous.worn)) return;
        // The copy keeps the stored comparison list stable even if the source later changes its
        // own list.
        Applied applied = new Applied(Collections.unmodifiableList(new ArrayList<>(worn)));
        // Slots beyond the supplied list size are left alone. Logical slot s maps to index s % 4
        // of the armor array for 0..3 or of the Baubles array for 4..7; slot 6, for example,
        // writes index 2 of the Baubles stacks.
        for (int slot = 0; slot < SLOTS && slot < worn.size(); slot++) {
            Worn value = worn.get(slot);
            Object[] target = slots(services.loader(), player, slot);
            int index = slot % 4;
            // A null entry, a missing array or a too-short array leaves the slot unclaimed, so
            // collect and tick ignore it for this snapshot.
            if (value != null && target != null && index < target.length) {
                // A Worn with a null stack clears the slot but still claims it.
                target[index] = value.stack() == null ? null : services.items().materialize(value.stack());
                applied.supplied[slot] = true;
                applied.written[slot] = value.stack();
            }
        }
        // Replaces the previous record entirely, so a slot claimed before but not in this snapshot
        // is no longer reported or ticked.
        APPLIED.put(player, applied);
    }

    /** Report old-handler equipment writes back to the external source. */
    public static void collect(LegacyServices services, Object player, UUID id) throws Exception {
        Applied applied = APPLIED.get(player);
        if (applied == null) return;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!applied.supplied[slot]) continue;
            Object[] target = slots(services.loader(), player, slot);
            if (target == null || slot % 4 >= target.length) continue;
            Object current = target[slot % 4];
            // A present stack whose count field is zero or below counts as empty and is compared
            // as null.
            LegacyClientData.Stack now = current != null
                    && current.getClass().getField("field_77994_a").getInt(current) > 0
                    ? services.items().snapshot(current) : null;
            // Only a real difference is reported; written is updated before the callback, so a
            // failed report is logged and not retried on the next collect.
            if (same(now, applied.written[slot])) continue;
            applied.written[slot] = now;
            try { source.changed(id, slot, now); }
            catch (RuntimeException failure) {
                LogUtils.getLogger().error("MFCL cannot write back old equipment slot {} for {}", slot, id, failure);
            }
        }
    }

    /**
     * Item class names whose worn tick has thrown once; the set is static and never cleared, so
     * such an item class stays disabled for every player.
     */
    private static final Set<String> TICK_FAILURES = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Invoke the original equipment tick behaviour for the supplied slots selected by the mask. */
    public static void tick(LegacyServices services, Object world, Object player, int mask) throws Exception {
        Applied applied = APPLIED.get(player);
        if (applied == null) return;
        Access access = access(services.loader());
        for (int slot = 0; slot < SLOTS; slot++) {
            // Bit s of mask selects logical slot s; a mask of 17 (bits 0 and 4) ticks the first
            // armor slot and the first Baubles slot if both were claimed.
            if ((mask & (1 << slot)) == 0 || !applied.supplied[slot]) continue;
            Object[] target = slots(services.loader(), player, slot);
            if (target == null || slot % 4 >= target.length || target[slot % 4] == null) continue;
            Object stack = target[slot % 4];
            Object item = access.item.invoke(stack);
            String key = item.getClass().getName();
            if (TICK_FAILURES.contains(key)) continue;
            try {
                // Armor slots call the item's armor tick; bauble slots tick only items that
                // implement the Baubles interface.
                if (slot < 4) access.armorTick.invoke(item, world, player, stack);
                else if (access.bauble.isInstance(item)) access.wornTick.invoke(item, stack, player);
            } catch (InvocationTargetException failure) {
                // Only exceptions thrown by the tick itself are caught, and reflective failures
                // propagate to the caller; add returns true only on the first failure, so each
                // class is logged once.
                if (TICK_FAILURES.add(key))
                    LogUtils.getLogger().error("MFCL original worn tick failed for {}; disabled for this item", key, failure.getCause());
            }
        }
    }

    /**
     * Returns the live legacy array, so writes into it change the player's actual equipment;
     * returns null when the inventory or Baubles support is missing.
     */
    private static Object[] slots(ClassLoader loader, Object player, int slot) throws Exception {
        Access access = access(loader);
        if (slot < 4) {
            Object inventory = access.inventory.get(player);
            return inventory == null ? null : (Object[])access.armor.get(inventory);
        }
        if (!access.hasBaubles()) return null;
        // Baubles storage is fetched for the player through a static handler method.
        Object inventory = access.baubles.invoke(null, player);
        return inventory == null ? null : (Object[])access.baubleStacks.get(inventory);
    }

    private static boolean same(LegacyClientData.Stack left, LegacyClientData.Stack right) {
        // Two nulls match, and null never matches a stack; otherwise key, metadata, count and tag
        // must all be equal.
        if (left == null || right == null) return left == right;
        return left.key().equals(right.key()) && left.metadata() == right.metadata()
                && left.count() == right.count() && left.tag().equals(right.tag());
    }
}
