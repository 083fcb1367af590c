/*
 * Sends legacy container property updates from server to client as a 12-byte payload on a named
 * channel and applies them on the client. send packs the container's window id, the property and
 * the value as three ints. receive claims only its own channel, checks the envelope, and applies
 * the update to the client player's open container if the window id still matches.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.nio.ByteBuffer;

/** Relays 1710 container property updates to the client over a payload channel. */
public final class LegacyContainerProgress {
    private static final String CHANNEL = "mfcl:container_progress";

    private LegacyContainerProgress() {
    }

    public static boolean send(Object player, Object container, int property, int value)
            throws Exception {
        Class<?> type = player.getClass().getClassLoader().loadClass(
                "net.minecraft.inventory.Container");
        int window = type.getField("field_75152_c").getInt(container);
        // Property and value are cast to short before being written as ints, so out-of-range
        // numbers wrap, e.g. 70000 arrives as 4464.
        byte[] payload = java.nio.ByteBuffer.allocate(12).putInt(window)
                .putInt((short) property).putInt((short) value).array();
        return LegacyPackets.sendClientPayload(player, CHANNEL, payload);
    }

    static boolean receive(LegacyServices services, LegacyPackets.Message message) throws Exception {
        // Returning false leaves messages from other channels to other handlers.
        if (!CHANNEL.equals(message.channel())) return false;
        // Only discriminator 0 with exactly three ints is accepted; anything else on this channel
        // throws.
        if (message.discriminator() != 0 || message.payload().length != 12) {
            throw new IllegalArgumentException("Invalid original container property envelope");
        }
        ByteBuffer buffer = ByteBuffer.wrap(message.payload());
        int window = buffer.getInt();
        int property = buffer.getInt();
        int value = buffer.getInt();
        ClassLoader loader = services.loader();
        Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
        Object client = minecraft.getMethod("func_71410_x").invoke(null);
        Object player = minecraft.getField("field_71439_g").get(client);
        // Without a client player the update is consumed but dropped.
        if (player == null) return true;
        Object container = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
                .getField("field_71070_bA").get(player);
        Class<?> type = loader.loadClass("net.minecraft.inventory.Container");
        // An update for a window other than the one open now is ignored.
        if (container != null && type.getField("field_75152_c").getInt(container) == window) {
            type.getMethod("func_75137_b", int.class, int.class)
                    .invoke(container, property, value);
        }
        return true;
    }
}
