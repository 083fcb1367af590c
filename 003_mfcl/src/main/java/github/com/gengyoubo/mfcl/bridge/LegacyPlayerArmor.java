/*
 * Copies worn-armor descriptors from a replaceable `Source` into a legacy player's armor array,
 * building each item with `materialize`. On the client the last applied list is remembered per
 * player object, so unchanged descriptors are not rebuilt.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Applies worn armor descriptors from a pluggable source to old player
 * inventories.
 */
public final class LegacyPlayerArmor {

    public interface Source {
        /**
         * A null result means no data and leaves the player unchanged.
         */
        List<LegacyClientData.Stack> worn(UUID playerId, boolean client);
    }

    /**
     * The default returns null, so `apply` changes nothing until `source` installs a real source.
     */
    private static volatile Source source = (playerId, client) -> null;
    /**
     * Weak keys let player objects be collected; only client-side applications are recorded.
     */
    private static final Map<Object, List<LegacyClientData.Stack>> APPLIED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private LegacyPlayerArmor() {}

    public static void source(Source value) {
        source = Objects.requireNonNull(value);
    }

    /** On the client, applies only when the worn descriptors changed; the server always applies. */
    public static void apply(LegacyServices services, Object player, UUID playerId,
            boolean client) throws Exception {
        final List<LegacyClientData.Stack> worn;
        try {
            worn = source.worn(playerId, client);
        } catch (RuntimeException ignored) {
            // No armor data available for this player; leave the inventory untouched.
            return;
        }
        if (worn == null) return;
        // A list equal to the last applied one is skipped on the client.
        if (client && worn.equals(APPLIED.get(player))) return;

        ClassLoader loader = services.loader();
        Object inventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
                .getField("field_71071_by").get(player);
        if (inventory == null) return;
        Object[] armor = (Object[]) loader.loadClass(
                "net.minecraft.entity.player.InventoryPlayer").getField("field_70460_b").get(inventory);
        // Copies up to the shorter length: with four armor slots and two descriptors, only slots 0
        // and 1 change. A null descriptor empties its slot.
        for (int i = 0; i < armor.length && i < worn.size(); i++) {
            armor[i] = worn.get(i) == null ? null : services.items().materialize(worn.get(i));
        }
        if (client) {
            // Stores an unmodifiable copy so later changes to the source's list cannot affect the
            // next equality check.
            APPLIED.put(player, Collections.unmodifiableList(new ArrayList<>(worn)));
        }
    }
}
