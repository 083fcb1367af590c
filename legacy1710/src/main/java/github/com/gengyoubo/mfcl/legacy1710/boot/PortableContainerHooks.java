/*
 * Applies per-class rules to containers opened from an item stack the player holds, reaching game
 * fields and methods through reflection by name. Each container class registers one Policy, and
 * every other entry point looks it up by the container's runtime class name, failing when none
 * exists. clickAllowed filters slot clicks, and valid checks that the opening stack still sits in
 * the player's inventory. save writes changed contents back through the policy, comparing against
 * a snapshot from remember kept in the container's mfcl$portableContents field.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PortableContainerHooks {
    /**
     * Keyed by exact runtime class name, so a subclass does not inherit its parent's policy.
     */
    private static final Map<String, Policy> POLICIES = new HashMap<String, Policy>();

    private PortableContainerHooks() {}

    /**
     * Registration happens once per class name; a duplicate throws instead of replacing the
     * existing policy.
     */
    public static synchronized void register(String className, Policy policy) {
        if (className == null || policy == null) throw new NullPointerException("Portable container policy");
        if (POLICIES.containsKey(className)) throw new IllegalArgumentException("Portable container policy already registered: " + className);
        POLICIES.put(className, policy);
    }

    private static synchronized Policy policy(Object container) {
        Policy policy = POLICIES.get(container.getClass().getName());
        if (policy == null) throw new IllegalArgumentException("No portable container policy for " + container.getClass().getName());
        return policy;
    }

    private static Object inventory(Object player) throws Exception {
        return player.getClass().getField("field_71071_by").get(player);
    }

    private static List<?> slots(Object container) throws Exception {
        return (List<?>) container.getClass().getField("field_75151_b").get(container);
    }

    /**
     * Returns the player-inventory index behind the policy's container slot, or -1 when that slot
     * is out of range or not backed by the player's own inventory (compared by identity). For
     * example, slot 40 in a 36-slot list gives -1.
     */
    private static int openingInventorySlot(Object container, Object player, Policy policy) throws Exception {
        int slot = policy.openingContainerSlot(container);
        List<?> slots = slots(container);
        if (slot < 0 || slot >= slots.size()) return -1;
        Object backing = slots.get(slot);
        Class<?> type = container.getClass().getClassLoader().loadClass("net.minecraft.inventory.Slot");
        return type.getField("field_75224_c").get(backing) == inventory(player) ? (Integer) type.getMethod("getSlotIndex").invoke(backing) : -1;
    }

    public static boolean clickAllowed(Object container, int slot, int button, int mode, Object player) throws Exception {
        Policy policy = policy(container);
        // A click on the slot holding the opening stack is refused in every mode.
        if (slot == policy.openingContainerSlot(container)) return false;
        // Only mode 2 gets further checks, with button read as a player-inventory index from 0 to
        // 8.
        if (mode != 2) return true;
        // Swapping with the index that holds the opening stack is refused.
        if (button < 0 || button >= 9 || button == openingInventorySlot(container, player, policy)) return false;
        List<?> slots = slots(container);
        if (slot < 0 || slot >= slots.size()) return false;
        Object backing = slots.get(slot);
        Object inventory = inventory(player);
        Object source = ((Object[]) inventory.getClass().getField("field_70462_a").get(inventory))[button];
        // An empty source brings nothing into the slot, so the click passes.
        if (source == null) return true;
        ClassLoader loader = container.getClass().getClassLoader();
        Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> slotClass = loader.loadClass("net.minecraft.inventory.Slot");
        // Both the slot and its backing inventory must accept the incoming stack at that index.
        if (!(Boolean) slotClass.getMethod("func_75214_a", stack).invoke(backing, source)) return false;
        Object destination = slotClass.getField("field_75224_c").get(backing);
        int destinationSlot = (Integer) slotClass.getMethod("getSlotIndex").invoke(backing);
        Class<?> inventoryClass = loader.loadClass("net.minecraft.inventory.IInventory");
        return (Boolean) inventoryClass.getMethod("func_94041_b", int.class, stack).invoke(destination, destinationSlot, source);
    }

    /**
     * True only when the opening stack is non-null, its size field is above zero, and that same
     * object sits at the mapped inventory index; a -1 index fails the bounds check.
     */
    public static boolean valid(Object container, Object player) throws Exception {
        Policy policy = policy(container);
        int opened = openingInventorySlot(container, player, policy);
        Object[] held = (Object[]) inventory(player).getClass().getField("field_70462_a").get(inventory(player));
        Object opening = policy.openingStack(container);
        return opening != null && opening.getClass().getField("field_77994_a").getInt(opening) > 0
                && opened >= 0 && opened < held.length && held[opened] == opening;
    }

    /**
     * Clones the array and then copies each non-null stack, so later edits to live stacks leave
     * the snapshot unchanged.
     */
    public static Object remember(Object container) throws Exception {
        Object[] copy = policy(container).contents(container).clone();
        for (int index = 0; index < copy.length; index++) {
            if (copy[index] != null) copy[index] = copy[index].getClass().getMethod("func_77946_l").invoke(copy[index]);
        }
        return copy;
    }

    public static void save(Object container) throws Exception {
        Policy policy = policy(container);
        Object world = policy.world(container);
        // Nothing is written when the world flag is true or the container is no longer valid.
        if (world.getClass().getField("field_72995_K").getBoolean(world) || !valid(container, policy.player(container))) return;
        Object[] contents = policy.contents(container);
        Field storedField = container.getClass().getField("mfcl$portableContents");
        Object[] stored = (Object[]) storedField.get(container);
        Class<?> stack = container.getClass().getClassLoader().loadClass("net.minecraft.item.ItemStack");
        Method areEqual = stack.getMethod("func_77989_b", stack, stack);
        // A missing snapshot or one of a different length counts as changed; otherwise the loop
        // stops at the first unequal pair.
        boolean changed = stored == null || stored.length != contents.length;
        for (int index = 0; !changed && index < contents.length; index++) {
            changed = !(Boolean) areEqual.invoke(null, contents[index], stored[index]);
        }
        if (!changed) return;
        policy.writeContents(container, policy.openingStack(container), contents);
        // Refreshing the snapshot makes the next save return early unless the contents change
        // again.
        storedField.set(container, remember(container));
    }

    /**
     * Supplies the per-class access the hooks need; an out-of-range openingContainerSlot is
     * treated as no inventory mapping.
     */
    public interface Policy {
        Object player(Object container) throws Exception;
        Object world(Object container) throws Exception;
        Object openingStack(Object container) throws Exception;
        int openingContainerSlot(Object container) throws Exception;
        Object[] contents(Object container) throws Exception;
        void writeContents(Object container, Object openingStack, Object[] contents) throws Exception;
    }
}
