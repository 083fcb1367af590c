/*
 * Reflectively inspects legacy Thaumcraft item stacks through a given class loader. supportsFocus
 * tells casting wands from sceptres, while add and available collect foci into a map keyed by each
 * focus's getSortingHelper string. A stack counts only when it is non-null and its field_77994_a
 * is positive, which present checks. Foci inside an ItemFocusPouch are unpacked one level deep.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import java.util.Map;
import java.util.TreeMap;

/** Reflective access to Thaumcraft wand foci through the legacy class loader. */
public final class ThaumcraftWandFocus {
    private ThaumcraftWandFocus() {}

    public static boolean supportsFocus(ClassLoader loader, Object stack) throws Exception {
        Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
        Object item = present(stackType, stack);
        // present returns null for an empty stack and isInstance(null) is false, so an empty stack
        // never reaches the isSceptre call.
        return loader.loadClass("thaumcraft.common.items.wands.ItemWandCasting").isInstance(item)
                && !(Boolean) item.getClass().getMethod("isSceptre", stackType).invoke(item, stack);
    }

    public static Map<String, Object> available(ClassLoader loader, Object player) throws Exception {
        Object inventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
                .getField("field_71071_by").get(player);
        TreeMap<String, Object> result = new TreeMap<>();
        // Reads only the array in field_70462_a of the inventory held in field_71071_by.
        for (Object stack : (Object[]) inventory.getClass().getField("field_70462_a").get(inventory)) {
            add(loader, stack, result);
        }
        return result;
    }

    public static void add(ClassLoader loader, Object stack, Map<String, Object> result) throws Exception {
        Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
        Class<?> focusType = loader.loadClass("thaumcraft.api.wands.ItemFocusBasic");
        Object item = present(stackType, stack);
        // A plain focus is stored with its own stack, and a pouch adds each focus inside it under
        // the same kind of key, so equal keys overwrite earlier entries.
        if (focusType.isInstance(item)) put(stackType, item, stack, result);
        else if (loader.loadClass("thaumcraft.common.items.wands.ItemFocusPouch").isInstance(item)) {
            for (Object focus : (Object[]) item.getClass().getMethod("getInventory", stackType).invoke(item, stack)) {
                Object inner = present(stackType, focus);
                if (focusType.isInstance(inner)) put(stackType, inner, focus, result);
            }
        }
    }

    private static Object present(Class<?> stackType, Object stack) throws Exception {
        // A stack count of zero or less is treated as no item at all.
        if (stack == null || stackType.getField("field_77994_a").getInt(stack) <= 0) return null;
        return stackType.getMethod("func_77973_b").invoke(stack);
    }

    private static void put(Class<?> stackType, Object focus, Object stack, Map<String, Object> result)
            throws Exception {
        result.put((String) focus.getClass().getMethod("getSortingHelper", stackType).invoke(focus, stack), stack);
    }
}
