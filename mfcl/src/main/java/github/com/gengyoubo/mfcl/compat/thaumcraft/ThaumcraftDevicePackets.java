/*
 * Server-side checks for inbound Thaumcraft 4 packets, entered through prepare, which picks a
 * validator from the packet's runtime class name and returns false for any class it does not list.
 * Each validator reads the packet's declared fields by reflection, compares them with the sending
 * player's live state (held wand, available foci, research table contents, research knowledge) and
 * throws IllegalArgumentException to reject the packet. Research table packets first pass through
 * target, which checks the packet against the device descriptor, hands it to bindPlayer and
 * resolves the table tile that the validator then inspects. Some steps write packet fields, so
 * later handling sees server-derived values.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyPacketTargets;

import java.lang.reflect.Method;
import java.util.Map;

final class ThaumcraftDevicePackets {
    /**
     * Package prefixes joined to simple class names in the switch labels; because they are
     * compile-time constants the concatenations are legal case labels.
     */
    private static final String MISC = "thaumcraft.common.lib.network.misc.";
    private static final String PLAYER_DATA = "thaumcraft.common.lib.network.playerdata.";

    private ThaumcraftDevicePackets() {
    }

    /**
     * Validates and binds a known TC4 device packet; returns false for packets this class does not handle.
     */
    static boolean prepare(Object packet, Object player, LegacyDeviceContainers.Descriptor device) throws Exception {
        // Matching on the class name string needs no Thaumcraft class at compile time; for the two
        // research packets, target runs as the argument expression, so device, player and tile
        // checks happen before the validator body.
        switch (packet.getClass().getName()) {
            case MISC + "PacketFocusChangeToServer" -> validateWandControl(packet, player, true);
            case MISC + "PacketItemKeyToServer" -> validateWandControl(packet, player, false);
            case PLAYER_DATA + "PacketAspectCombinationToServer" ->
                    validateCombination(packet, player, target(packet, player, device));
            case PLAYER_DATA + "PacketAspectPlaceToServer" ->
                    validatePlacement(packet, player, target(packet, player, device));
            case PLAYER_DATA + "PacketPlayerCompleteToServer" -> validateBookCompletion(packet, player);
            default -> {
                return false;
            }
        }
        // Reached only after one of the five listed validators returns; any rejection leaves as an
        // exception instead of a boolean.
        return true;
    }

    /**
     * Requires the held item to be an ItemWandCasting; with focusChange the wand must accept foci
     * and the focus name must be "REMOVE" or a key of the player's available foci, otherwise the
     * packet's key byte must equal 1.
     */
    private static void validateWandControl(Object packet, Object player, boolean focusChange) throws Exception {
        // Thaumcraft classes are loaded through the player's own class loader, so isInstance
        // compares against the same class the legacy objects were created from.
        ClassLoader loader = player.getClass().getClassLoader();
        Object held = LegacyObjects.heldStack(player);
        Object item = LegacyObjects.item(held);
        if (item == null || !loader.loadClass("thaumcraft.common.items.wands.ItemWandCasting").isInstance(item)) {
            throw new IllegalArgumentException("Wand control requires a held wand");
        }
        // Binding happens only after the held-wand check passes, so a packet from a player without
        // a wand is rejected first.
        LegacyPacketTargets.bindPlayer(packet, player, "dim", "playerid", "Wand control");
        if (focusChange) {
            if (!ThaumcraftWandFocus.supportsFocus(loader, held)) {
                throw new IllegalArgumentException("Sceptres cannot equip foci");
            }
            String focus = (String) LegacyObjects.declared(packet, "focus");
            // Because && binds tighter than ||, this rejects null, names over 256 characters, and
            // names that are neither "REMOVE" nor an available focus; a 300-character name fails
            // before the inventory lookup runs.
            if (focus == null || focus.length() > 256
                    || !focus.equals("REMOVE") && !ThaumcraftWandFocus.available(loader, player).containsKey(focus)) {
                throw new IllegalArgumentException("Focus is not in the player's inventory");
            }
        } else if (LegacyObjects.declaredField(packet, "key").getByte(packet) != 1) {
            throw new IllegalArgumentException("Unsupported wand key");
        }
    }

    /**
     * Ignores the client's ab1 and ab2 flags and recomputes them from the tile's bonusAspects: for
     * index 1 and 2, abN becomes true when getAmount(aspectN) is above zero. With amounts 3 and 0
     * the packet ends with ab1 true and ab2 false.
     */
    private static void validateCombination(Object packet, Object player, Object tile) throws Exception {
        Object bonus = tile.getClass().getField("bonusAspects").get(tile);
        Method amount = bonus.getClass().getMethod("getAmount",
                player.getClass().getClassLoader().loadClass("thaumcraft.api.aspects.Aspect"));
        for (int index = 1; index <= 2; index++) {
            Object aspect = LegacyObjects.declared(packet, "aspect" + index);
            if (aspect == null) {
                throw new IllegalArgumentException("Unknown research aspect");
            }
            LegacyObjects.declaredField(packet, "ab" + index)
                    .setBoolean(packet, (Integer) amount.invoke(bonus, aspect) > 0);
        }
    }

    /**
     * The type byte must be 0 or 1, username and dimension must match the player, and key must
     * resolve through ResearchCategories.getResearch; only type 0 also demands that the player
     * hold the research's aspect costs.
     */
    private static void validateBookCompletion(Object packet, Object player) throws Exception {
        int type = LegacyObjects.declaredField(packet, "type").getByte(packet);
        if (type != 0 && type != 1) {
            throw new IllegalArgumentException("Unsupported research completion kind");
        }
        LegacyPacketTargets.requirePlayerName(packet, player, "username", "Research completion");
        LegacyPacketTargets.requireDimension(packet, player, "dim", "Research completion");

        String key = (String) LegacyObjects.declared(packet, "key");
        ClassLoader loader = player.getClass().getClassLoader();
        // A null key short-circuits to null research, so a missing key and an unknown key produce
        // the same rejection.
        Object research = key == null ? null : loader
                .loadClass("thaumcraft.api.research.ResearchCategories")
                .getMethod("getResearch", String.class)
                .invoke(null, key);
        if (research == null) {
            throw new IllegalArgumentException("Research completion targets unknown research");
        }
        if (type == 0) {
            requireResearchAspects(loader, player, research);
        }
    }

    /**
     * Research whose tags field is null passes outright. For each tag aspect with positive cost,
     * the player's pool for that aspect, read from the proxy's player knowledge by player name,
     * must reach the cost: cost 5 with pool 4 throws, pool 5 passes; zero-cost aspects are
     * skipped.
     */
    private static void requireResearchAspects(
            ClassLoader loader, Object player, Object research) throws Exception {
        Object tags = research.getClass().getField("tags").get(research);
        if (tags == null) {
            return;
        }
        Object proxy = ThaumcraftReflection.proxy(loader);
        Object knowledge = proxy.getClass().getMethod("getPlayerKnowledge").invoke(proxy);
        String name = LegacyObjects.playerName(player);
        Class<?> aspectType = loader.loadClass("thaumcraft.api.aspects.Aspect");
        Method getAmount = tags.getClass().getMethod("getAmount", aspectType);
        Method getPool = knowledge.getClass().getMethod("getAspectPoolFor", String.class, aspectType);
        for (Object aspect : (Object[]) tags.getClass().getMethod("getAspects").invoke(tags)) {
            int cost = (Integer) getAmount.invoke(tags, aspect);
            if (cost > 0 && ((Number) getPool.invoke(knowledge, name, aspect)).intValue() < cost) {
                throw new IllegalArgumentException("Research completion lacks the required aspects");
            }
        }
    }

    /**
     * After the packet's x, y and z are checked against the device and the player bound, the world
     * is queried at the descriptor's coordinates and the result must have the exact class name
     * TileResearchTable; a null result or any other class, including a subclass, is rejected.
     */
    private static Object target(Object packet, Object player, LegacyDeviceContainers.Descriptor device)
            throws Exception {
        LegacyPacketTargets.requireDevice(
                packet, device, "thaumcraft", 10, "x", "y", "z", "Research action");
        LegacyPacketTargets.bindPlayer(packet, player, "dim", "playerid", "Research action");
        Object world = LegacyObjects.world(player);
        Object tile = world.getClass().getClassLoader()
                .loadClass("net.minecraft.world.World")
                .getMethod("func_147438_o", int.class, int.class, int.class)
                .invoke(world, device.x(), device.y(), device.z());
        if (tile == null || !tile.getClass().getName().equals(
                "thaumcraft.common.tiles.TileResearchTable")) {
            throw new IllegalArgumentException("Research table no longer exists");
        }
        return tile;
    }

    /**
     * Slot 1 of the tile's contents must hold an ItemResearchNotes stack whose func_77960_j value
     * is below 64, the note must have ResearchManager data, and the packet's q and r must name a
     * hex present in that data's hexEntries.
     */
    private static void validatePlacement(Object packet, Object player, Object tile) throws Exception {
        ClassLoader loader = player.getClass().getClassLoader();
        Object note = ((Object[]) tile.getClass().getField("contents").get(tile))[1];
        Object item = LegacyObjects.item(note);
        if (item == null || !loader.loadClass("thaumcraft.common.items.ItemResearchNotes").isInstance(item)) {
            throw new IllegalArgumentException("Research table has no editable note");
        }
        Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
        if ((Integer) stackType.getMethod("func_77960_j").invoke(note) >= 64) {
            throw new IllegalArgumentException("Research note is already complete");
        }
        Object data = loader.loadClass("thaumcraft.common.lib.research.ResearchManager")
                .getMethod("getData", stackType)
                .invoke(null, note);
        if (data == null) {
            throw new IllegalArgumentException("Research note has no original data");
        }
        // getByte sign-extends, so q and r each range from -128 to 127 before building the Hex.
        int q = LegacyObjects.declaredField(packet, "q").getByte(packet);
        int r = LegacyObjects.declaredField(packet, "r").getByte(packet);
        Object hex = loader.loadClass("thaumcraft.common.lib.utils.HexUtils$Hex")
                .getConstructor(int.class, int.class)
                .newInstance(q, r);
        Map<?, ?> entries = (Map<?, ?>) data.getClass().getField("hexEntries").get(data);
        // Lookup uses the Hex's toString form as the key, so it matches only if hexEntries is
        // keyed by that same string form.
        if (!entries.containsKey(hex.toString())) {
            throw new IllegalArgumentException("Research note has no such hex");
        }
    }
}
