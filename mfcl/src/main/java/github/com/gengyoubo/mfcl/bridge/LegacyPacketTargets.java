/*
 * Checks fields of original packets against the receiving player and the open device. On any
 * mismatch it throws IllegalArgumentException, with the caller's action name at the front of the
 * message. The caller passes the field names, and the values are read and written through
 * LegacyObjects.
 */
package github.com.gengyoubo.mfcl.bridge;

/** Shared original-packet recipient and GUI contract checks. */
public final class LegacyPacketTargets {
    private LegacyPacketTargets() {}

    /**
     * Compares the packet's int dimension field with the dimension of the player's world.
     */
    public static void requireDimension(Object packet, Object player, String dimensionField, String action)
            throws Exception {
        if (LegacyObjects.declaredField(packet, dimensionField).getInt(packet)
                != LegacyObjects.dimension(LegacyObjects.world(player)))
            throw new IllegalArgumentException(action + " targets another dimension");
    }

    /**
     * Checks the dimension first, then overwrites the packet's player id field with the player's
     * entity id, so the packet acts for the sending player whatever id it carried.
     */
    public static void bindPlayer(Object packet, Object player, String dimensionField,
            String playerIdField, String action) throws Exception {
        requireDimension(packet, player, dimensionField, action);
        LegacyObjects.declaredField(packet, playerIdField).setInt(packet, LegacyObjects.entityId(player));
    }

    /**
     * Compares with equals on the player's own name, so a packet field holding null fails the
     * check.
     */
    public static void requirePlayerName(Object packet, Object player, String nameField, String action)
            throws Exception {
        if (!LegacyObjects.playerName(player).equals(LegacyObjects.declared(packet, nameField)))
            throw new IllegalArgumentException(action + " targets another player");
    }

    /**
     * Accepts only a positioned GUI recorded by openGui. The descriptor must exist, match the mod
     * and gui id, and be neither a chest inventory nor an item GUI. All three packet coordinates
     * must then equal the device's. For example, a device of mod M with id 2 at 5, 70, 9 rejects a
     * packet that claims 5, 71, 9.
     */
    public static void requireDevice(Object packet, LegacyDeviceContainers.Descriptor device, String mod,
            int gui, String xField, String yField, String zField, String action) throws Exception {
        if (device == null || !device.mod().equals(mod) || device.id() != gui
                || device.inventory() || device.item())
            throw new IllegalArgumentException(action + " requires the open device");
        if (LegacyObjects.declaredField(packet, xField).getInt(packet) != device.x()
                || LegacyObjects.declaredField(packet, yField).getInt(packet) != device.y()
                || LegacyObjects.declaredField(packet, zField).getInt(packet) != device.z())
            throw new IllegalArgumentException(action + " targets another device");
    }
}
