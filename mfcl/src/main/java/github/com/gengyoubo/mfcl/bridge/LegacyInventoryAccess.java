package github.com.gengyoubo.mfcl.bridge;

/**
 * Reaches the inventory of a legacy tile (IInventory, and ISidedInventory for sided access)
 * through reflection. Slots are physical slot indexes; a null side means no side.
 */
public final class LegacyInventoryAccess {
    private final LegacyServices services;

    public LegacyInventoryAccess(LegacyServices services) { this.services = services; }

    private Class<?> type(String name) throws ClassNotFoundException { return services.loader().loadClass(name); }
    private Class<?> stackType() throws ClassNotFoundException { return type("net.minecraft.item.ItemStack"); }

    public boolean supports(Object tile) throws Exception {
        return tile != null && type("net.minecraft.inventory.IInventory").isInstance(tile);
    }

    private boolean sided(Object tile, Integer side) throws Exception {
        return side != null && type("net.minecraft.inventory.ISidedInventory").isInstance(tile);
    }

    /** The slots reachable from the side; without a side or sided inventory, every slot in order. */
    public int[] slots(Object tile, Integer side) throws Exception {
        return services.items().inLegacy(() -> {
            if (sided(tile, side)) {
                int[] slots = (int[]) type("net.minecraft.inventory.ISidedInventory")
                        .getMethod("func_94128_d", int.class).invoke(tile, side);
                return slots == null ? new int[0] : slots.clone();
            }
            int size = (Integer) type("net.minecraft.inventory.IInventory").getMethod("func_70302_i_").invoke(tile);
            int[] slots = new int[size];
            for (int slot = 0; slot < size; slot++) slots[slot] = slot;
            return slots;
        });
    }

    /** The stack in the slot, or null when it is empty. */
    public LegacyClientData.Stack get(Object tile, int slot) throws Exception {
        return services.items().inLegacy(() -> {
            Object stack = type("net.minecraft.inventory.IInventory").getMethod("func_70301_a", int.class).invoke(tile, slot);
            return stack == null ? null : services.items().snapshot(stack);
        });
    }

    /** Puts the stack (null empties the slot) and marks the inventory changed. */
    public void set(Object tile, int slot, LegacyClientData.Stack stack) throws Exception {
        services.items().inLegacy(() -> {
            Class<?> inventory = type("net.minecraft.inventory.IInventory");
            inventory.getMethod("func_70299_a", int.class, stackType())
                    .invoke(tile, slot, stack == null ? null : services.items().materialize(stack));
            inventory.getMethod("func_70296_d").invoke(tile);
            return null;
        });
    }

    public int limit(Object tile) throws Exception {
        return services.items().inLegacy(() -> (Integer) type("net.minecraft.inventory.IInventory")
                .getMethod("func_70297_j_").invoke(tile));
    }

    /**
     * Whether the stack may go into (insert) or come out of the slot. Insertion asks the slot's
     * own item check first; a sided inventory then asks its side check.
     */
    public boolean allows(Object tile, int slot, LegacyClientData.Stack stack, Integer side, boolean insert)
            throws Exception {
        return services.items().inLegacy(() -> {
            Object legacy = services.items().materialize(stack);
            if (insert && !(Boolean) type("net.minecraft.inventory.IInventory")
                    .getMethod("func_94041_b", int.class, stackType()).invoke(tile, slot, legacy)) return false;
            if (!sided(tile, side)) return true;
            return (Boolean) type("net.minecraft.inventory.ISidedInventory")
                    .getMethod(insert ? "func_102007_a" : "func_102008_b", int.class, stackType(), int.class)
                    .invoke(tile, slot, legacy, side);
        });
    }

    /** Takes up to amount from the slot; null when nothing was taken. */
    public LegacyClientData.Stack remove(Object tile, int slot, int amount) throws Exception {
        return services.items().inLegacy(() -> {
            Class<?> inventory = type("net.minecraft.inventory.IInventory");
            Object removed = inventory.getMethod("func_70298_a", int.class, int.class).invoke(tile, slot, amount);
            inventory.getMethod("func_70296_d").invoke(tile);
            return removed == null ? null : services.items().snapshot(removed);
        });
    }
}
