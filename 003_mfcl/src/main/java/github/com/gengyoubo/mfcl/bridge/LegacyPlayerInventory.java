/*
 * Moves the player's main inventory stacks to and from lists of LegacyClientData.Stack. The
 * reflected fields are resolved once in the constructor from the services' loader, and every read,
 * write and slot selection runs inside services.items().inLegacy. The static synchronize calls
 * func_72385_f on the given host object only for players whose world is not a host-backed world.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class LegacyPlayerInventory {
    public static void synchronize(Object host, Object actor) throws Exception {
        ClassLoader loader = actor.getClass().getClassLoader();
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        // Players in host-backed worlds return here, and so does a null host.
        if (LegacyWorlds.hostOrNull(entity.getField("field_70170_p").get(actor)) != null) return;
        if (host != null) {
            host.getClass().getMethod("func_72385_f", loader.loadClass("net.minecraft.entity.player.EntityPlayerMP"))
                    .invoke(host, actor);
        }
    }
    /**
     * The fields come from services.loader(), so the player objects passed in must belong to that
     * loader's classes.
     */
    private final LegacyServices services; private final Field inventoryField, mainField, currentField;
    public LegacyPlayerInventory(LegacyServices services) throws Exception {
        this.services = services; ClassLoader loader = services.loader();
        inventoryField = loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71071_by");
        Class<?> inventoryType = loader.loadClass("net.minecraft.entity.player.InventoryPlayer");
        mainField = inventoryType.getField("field_70462_a"); currentField = inventoryType.getField("field_70461_c");
    }
    public void write(Object player, List<LegacyClientData.Stack> main) throws Exception {
        services.items().inLegacy(() -> { Object[] slots = (Object[]) mainField.get(inventoryField.get(player));
            // Slots past the end of the list are cleared and extra list entries are ignored; for
            // example, 36 slots with a list of 9 leave slots 9 to 35 null.
            for (int index = 0; index < slots.length; index++) { LegacyClientData.Stack value = index < main.size() ? main.get(index) : null;
                slots[index] = value == null ? null : services.items().materialize(value); } return null; });
    }
    public List<LegacyClientData.Stack> read(Object player) throws Exception {
        return services.items().inLegacy(() -> { Object[] slots = (Object[]) mainField.get(inventoryField.get(player));
            ArrayList<LegacyClientData.Stack> result = new ArrayList<>(slots.length);
            // A stack whose field_77994_a is zero or negative reads as null, the same as an empty
            // slot, and the result always has one entry per slot.
            for (Object slot : slots) result.add(slot == null || slot.getClass().getField("field_77994_a").getInt(slot) <= 0 ? null : services.items().snapshot(slot));
            return result; });
    }
    /**
     * The slot index is stored as given, with no range check here.
     */
    public void select(Object player, int slot) throws Exception { services.items().inLegacy(() -> { currentField.setInt(inventoryField.get(player), slot); return null; }); }
}
