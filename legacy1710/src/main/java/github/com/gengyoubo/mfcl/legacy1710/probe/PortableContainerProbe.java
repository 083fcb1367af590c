/*
 * Checks the portable-container hooks against game classes loaded by reflection, using a Fixture
 * container and a live player. The opening item goes in player slot 3, a replacement in slot 4,
 * and slot 5 is emptied. A policy registered for Fixture exposes the fixture's fields to the
 * hooks. The run then checks click restrictions, commit-on-change saving, and that a replaced
 * opening item is neither valid nor recreated. Each stage that passes adds a true entry to the
 * ordered result map, and the player's slots are always restored afterwards.
 */
package github.com.gengyoubo.mfcl.legacy1710.probe;

import github.com.gengyoubo.mfcl.legacy1710.boot.PortableContainerHooks;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PortableContainerProbe {
    /**
     * The registered policy reads these fields and writes counts its commits; slots go into
     * field_75151_b in order, so container slot 0 wraps player slot 3 and slot 1 is the furnace
     * output.
     */
    public static final class Fixture {
        public final List<Object> field_75151_b = new ArrayList<Object>();
        public Object mfcl$portableContents;
        Object actor, world, opening;
        Object[] contents;
        int writes;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    public static Map<String, Object> run(Object world, Object player, Object opening, Object replacement)
            throws Exception {
        ClassLoader loader = PortableContainerProbe.class.getClassLoader();
        Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
        Object playerInventory = player.getClass().getField("field_71071_by").get(player);
        Object[] slots = (Object[]) playerInventory.getClass().getField("field_70462_a").get(playerInventory);
        // The clone keeps the original slot references so the finally block can copy them back.
        Object[] original = slots.clone();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        try {
            // These three slots act as click sources in the checks below: the opening item, a
            // second stack, and an empty slot.
            slots[3] = opening;
            slots[4] = replacement;
            slots[5] = null;
            PortableContainerHooks.register(Fixture.class.getName(), new PortableContainerHooks.Policy() {
                @Override
                public Object player(Object container) {
                    return ((Fixture) container).actor;
                }

                @Override
                public Object world(Object container) {
                    return ((Fixture) container).world;
                }

                @Override
                public Object openingStack(Object container) {
                    return ((Fixture) container).opening;
                }

                @Override
                public int openingContainerSlot(Object container) {
                    // Container slot 0 is the slot wrapping player slot 3, where the opening item
                    // sits.
                    return 0;
                }

                @Override
                public Object[] contents(Object container) {
                    return ((Fixture) container).contents;
                }

                @Override
                public void writeContents(Object container, Object stack, Object[] contents) {
                    check(stack == ((Fixture) container).opening, "Wrong opening item");
                    ((Fixture) container).writes++;
                }
            });
            Fixture container = new Fixture();
            container.actor = player;
            container.world = world;
            container.opening = opening;
            // A two-element ItemStack array; index 0 holds a copy of the replacement made through
            // func_77946_l, and index 1 stays null until the last stage.
            container.contents = (Object[]) Array.newInstance(stackType, 2);
            container.contents[0] = stackType.getMethod("func_77946_l").invoke(replacement);
            Class<?> inventoryType = loader.loadClass("net.minecraft.inventory.IInventory");
            Class<?> slotType = loader.loadClass("net.minecraft.inventory.Slot");
            container.field_75151_b.add(slotType.getConstructor(inventoryType, int.class, int.class, int.class)
                                                .newInstance(playerInventory, 3, 8, 20));
            Object outputInventory = loader.loadClass("net.minecraft.inventory.InventoryBasic")
                                             .getConstructor(String.class, boolean.class, int.class)
                                             .newInstance("Fixture", true, 1);
            container.field_75151_b.add(
                    loader.loadClass("net.minecraft.inventory.SlotFurnace")
                            .getConstructor(loader.loadClass("net.minecraft.entity.player.EntityPlayer"),
                                            inventoryType, int.class, int.class, int.class)
                            .newInstance(player, outputInventory, 0, 8, 40));
            // The result of remember is stored on the fixture before any check runs, so the first
            // save below, with nothing changed, must write nothing.
            container.mfcl$portableContents = PortableContainerHooks.remember(container);

            check(PortableContainerHooks.valid(container, player), "Fixture opening slot did not resolve");
            // Judging by the messages, the third argument is a number-key source slot: clicks on
            // the opening slot, or pulling the opening item from slot 3 into the output, must be
            // refused.
            check(!PortableContainerHooks.clickAllowed(container, 0, 0, 0, player)
                          && !PortableContainerHooks.clickAllowed(container, 1, 3, 2, player),
                  "Opening item was movable");
            // Slot 4 holds a real stack, so swapping it into the furnace output must also be
            // refused.
            check(!PortableContainerHooks.clickAllowed(container, 1, 4, 2, player),
                  "Number-key swap bypassed output-slot restriction");
            check(PortableContainerHooks.clickAllowed(container, 1, 5, 2, player),
                  "Empty number-key source was rejected");
            result.put("derivedSlotAndOriginalRestrictions", true);

            PortableContainerHooks.save(container);
            check(container.writes == 0, "Unchanged contents were written");
            // Setting the stack size to 2 changes the contents, so the next save should write
            // once, and a further save without changes should not write again.
            stackType.getField("field_77994_a").setInt(container.contents[0], 2);
            PortableContainerHooks.save(container);
            check(container.writes == 1, "Changed contents did not commit once");
            PortableContainerHooks.save(container);
            check(container.writes == 1, "Unchanged contents committed twice");
            result.put("changeTrackingAndPolicyCommit", true);

            // Once slot 3 holds another item, the container is stale: valid must fail, and saving
            // the edited contents must neither commit nor put anything back in slot 3.
            slots[3] = replacement;
            check(!PortableContainerHooks.valid(container, player), "Replaced opening item remained valid");
            container.contents[1] = replacement;
            PortableContainerHooks.save(container);
            check(container.writes == 1 && slots[3] == replacement, "Stale container recreated opening item");
            result.put("replacementCannotResurrectOpeningItem", true);
            return result;
        } finally {
            // Runs even when a check throws AssertionError, leaving the player's inventory as it
            // was found.
            System.arraycopy(original, 0, slots, 0, slots.length);
        }
    }
}
