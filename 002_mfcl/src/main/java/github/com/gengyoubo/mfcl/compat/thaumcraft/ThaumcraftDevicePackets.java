/*
 * Checks server-bound legacy packets before they are handled. prepare dispatches on the packet's
 * class name and runs a validator for each of five wand and research packet types; any other class
 * returns false. A validator throws IllegalArgumentException to reject a packet, and some
 * validators also write packet fields, binding the player and dimension or recomputing the
 * combination flags. Research-table actions first pass through target, which checks the packet
 * against the device descriptor and resolves the table tile from the player's world before the
 * placement or combination rule runs.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyDeviceContainers;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyPacketTargets;

import java.lang.reflect.Method;
import java.util.Map;

final class ThaumcraftDevicePackets {
    private static final String MISC = "thaumcraft.common.lib.network.misc.";
    private static final String PLAYER = "thaumcraft.common.lib.network.playerdata.";

    private ThaumcraftDevicePackets() {
    }

    /**
     * Returns true once the validator for a known class finishes without throwing. The caller sees
     * false only for unrecognised packet classes.
     */
    static boolean prepare(Object packet, Object player, LegacyDeviceContainers.Descriptor device)
        throws Exception {
        switch (packet.getClass().getName()) {
            case MISC + "PacketFocusChangeToServer" ->
                validateWandControl(packet, player, true);
            case MISC + "PacketItemKeyToServer" ->
                validateWandControl(packet, player, false);
            case PLAYER + "PacketAspectPlaceToServer" ->
                validatePlacement(packet, player, target(packet, player, device));
            case PLAYER + "PacketAspectCombinationToServer" ->
                validateCombination(packet, player, target(packet, player, device));
            case PLAYER + "PacketPlayerCompleteToServer" ->
                validateBookCompletion(packet, player);
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void validateWandControl(Object packet, Object player, boolean focusChange)
        throws Exception {
        // Legacy classes are loaded through the player's own class loader, so isInstance compares
        // against the classes that the player object uses.
        ClassLoader loader = player.getClass().getClassLoader();
        Object stack = LegacyObjects.heldStack(player);
        Object item = LegacyObjects.item(stack);
        if (item == null || !loader.loadClass("thaumcraft.common.items.wands.ItemWandCasting")
            .isInstance(item))
            throw new IllegalArgumentException("Wand control requires a held wand");
        LegacyPacketTargets.bindPlayer(packet, player, "dim", "playerid", "Wand control");
        if (focusChange) {
            // Only focus-change packets reach this check. A held wand for which isSceptre returns
            // true is rejected before the focus name is read.
            if ((Boolean) item.getClass().getMethod("isSceptre",
                loader.loadClass("net.minecraft.item.ItemStack")).invoke(item, stack))
                throw new IllegalArgumentException("Sceptres cannot equip foci");
            String focus = (String) LegacyObjects.declared(packet, "focus");
            // The literal "REMOVE" needs no lookup. Any other name must be a key in the map from
            // ThaumcraftWandFocus.available. Null names and names longer than 256 characters are
            // rejected first.
            if (focus == null || focus.length() > 256 || !focus.equals("REMOVE")
                && !ThaumcraftWandFocus.available(loader, player).containsKey(focus))
                throw new IllegalArgumentException("Focus is not in the player's inventory");
        } else if (LegacyObjects.declaredField(packet, "key").getByte(packet) != 1) {
            throw new IllegalArgumentException("Unsupported wand key");
        }
    }

    private static void validateCombination(Object packet, Object player, Object tile)
        throws Exception {
        // The client-sent ab1 and ab2 flags are overwritten rather than read. Each becomes whether
        // bonusAspects holds a positive amount of aspect1 or aspect2; for example, an amount of 0
        // sets that flag to false.
        Object bonus = tile.getClass().getField("bonusAspects").get(tile);
        Method amount = bonus.getClass().getMethod("getAmount",
            player.getClass().getClassLoader().loadClass("thaumcraft.api.aspects.Aspect"));
        for (int index = 1; index <= 2; index++) {
            Object aspect = LegacyObjects.declared(packet, "aspect" + index);
            if (aspect == null)
                throw new IllegalArgumentException("Unknown research aspect");
            LegacyObjects.declaredField(packet, "ab" + index)
                .setBoolean(packet, ((Integer) amount.invoke(bonus, aspect)) > 0);
        }
    }

    private static void validateBookCompletion(Object packet, Object player) throws Exception {
        // The byte widens to int with its sign, so only raw values 0 and 1 pass. A byte of -1
        // stays -1 and is rejected.
        int type = LegacyObjects.declaredField(packet, "type").getByte(packet);
        if (type != 0 && type != 1)
            throw new IllegalArgumentException("Unsupported research completion kind");
        // The name and dimension checks run before the research lookup. A null key, or one that
        // ResearchCategories.getResearch cannot resolve, is rejected.
        LegacyPacketTargets.requirePlayerName(packet, player, "username", "Research completion");
        LegacyPacketTargets.requireDimension(packet, player, "dim", "Research completion");
        String key = (String) LegacyObjects.declared(packet, "key");
        Method getResearch = player.getClass().getClassLoader()
            .loadClass("thaumcraft.api.research.ResearchCategories")
            .getMethod("getResearch", String.class);
        if (key == null || getResearch.invoke(null, key) == null)
            throw new IllegalArgumentException("Research completion targets unknown research");
    }

    private static Object target(Object packet, Object player,
                                 LegacyDeviceContainers.Descriptor device) throws Exception {
        // The descriptor check receives the mod name, the number 10 and the coordinate field names
        // x, y and z.
        LegacyPacketTargets.requireDevice(packet, device, "Thaumcraft", 10,
            "x", "y", "z", "Research action");
        LegacyPacketTargets.bindPlayer(packet, player, "dim", "playerid", "Research action");
        Object world = LegacyObjects.world(player);
        // The tile is fetched at the descriptor's coordinates, not the packet's. It must be
        // exactly TileResearchTable by class name, so subclasses are rejected too.
        Object tile = world.getClass().getClassLoader()
            .loadClass("net.minecraft.world.World")
            .getMethod("func_147438_o", int.class, int.class, int.class)
            .invoke(world, device.x(), device.y(), device.z());
        if (tile == null || !tile.getClass().getName()
            .equals("thaumcraft.common.tiles.TileResearchTable"))
            throw new IllegalArgumentException("Research table no longer exists");
        return tile;
    }

    private static void validatePlacement(Object packet, Object player, Object tile)
        throws Exception {
        ClassLoader loader = player.getClass().getClassLoader();
        // Slot 1 of the table's contents array is taken as the note. An empty slot or a non-note
        // item is rejected.
        Object note = ((Object[]) tile.getClass().getField("contents").get(tile))[1];
        Object item = LegacyObjects.item(note);
        if (item == null || !loader.loadClass("thaumcraft.common.items.ItemResearchNotes")
            .isInstance(item))
            throw new IllegalArgumentException("Research table has no editable note");
        Class<?> stackClass = loader.loadClass("net.minecraft.item.ItemStack");
        // The note's func_77960_j value must be below 64; 64 or more is rejected as a complete
        // note.
        if (((Integer) stackClass.getMethod("func_77960_j").invoke(note)) >= 64)
            throw new IllegalArgumentException("Research note is already complete");
        Object data = loader.loadClass("thaumcraft.common.lib.research.ResearchManager")
            .getMethod("getData", stackClass).invoke(null, note);
        if (data == null)
            throw new IllegalArgumentException("Research note has no original data");
        // q and r are read as signed bytes and turned into a hex. The hex's toString must be a key
        // of the note's hexEntries map, so a hex outside the note's entries fails.
        int q = LegacyObjects.declaredField(packet, "q").getByte(packet);
        int r = LegacyObjects.declaredField(packet, "r").getByte(packet);
        Object hex = loader.loadClass("thaumcraft.common.lib.utils.HexUtils$Hex")
            .getConstructor(int.class, int.class).newInstance(q, r);
        Map<?, ?> entries = (Map<?, ?>) data.getClass().getField("hexEntries").get(data);
        if (!entries.containsKey(hex.toString()))
            throw new IllegalArgumentException("Research note has no such hex");
    }
}
