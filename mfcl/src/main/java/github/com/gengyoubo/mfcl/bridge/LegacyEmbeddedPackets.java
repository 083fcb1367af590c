/*
 * Carries legacy FML proxy packets over the host network as payloads on channels named with the
 * embedded prefix. send, given an outbound Netty handler context, intercepts only server-side
 * packets targeted at ALL or at a player, copies the payload bytes and hands them to
 * LegacyPackets, then completes the promise; a false return leaves the message to normal handling.
 * receive, on the client, takes a payload whose channel has the prefix and writes a rebuilt proxy
 * packet into the matching client-side embedded channel. Every legacy type is reached reflectively
 * through the loader of the context or services.
 */
package github.com.gengyoubo.mfcl.bridge;

public final class LegacyEmbeddedPackets {
    private static final String PREFIX = "mfcl:embedded/";

    private LegacyEmbeddedPackets() {}

    /**
     * Reflective Channel.attr(key).get().
     */
    private static Object attribute(ClassLoader loader, Object channel, Object key) throws Exception {
        Object attr = loader.loadClass("io.netty.channel.Channel").getMethod("attr",
            loader.loadClass("io.netty.util.AttributeKey")).invoke(channel, key);
        return loader.loadClass("io.netty.util.Attribute").getMethod("get").invoke(attr);
    }

    public static boolean send(Object context, Object message, Object promise) throws Exception {
        ClassLoader loader = context.getClass().getClassLoader();
        Class<?> packetType = loader.loadClass("cpw.mods.fml.common.network.internal.FMLProxyPacket");
        if (!packetType.isInstance(message)) return false;
        Object channel = loader.loadClass("io.netty.channel.ChannelHandlerContext")
            .getMethod("channel").invoke(context);
        Class<?> outbound = loader.loadClass("cpw.mods.fml.common.network.FMLOutboundHandler");
        Object target = attribute(loader, channel, outbound.getField("FML_MESSAGETARGET").get(null));
        Class<?> registry = loader.loadClass("cpw.mods.fml.common.network.NetworkRegistry");
        Object side = attribute(loader, channel, registry.getField("CHANNEL_SOURCE").get(null));
        // Side and target are compared by their string values; anything but a server-side ALL or
        // PLAYER target is declined.
        if (!"SERVER".equals(String.valueOf(side))) return false;
        boolean broadcast = "ALL".equals(String.valueOf(target));
        if (!broadcast && !"PLAYER".equals(String.valueOf(target))) return false;
        var player = broadcast ? null : attribute(loader, channel,
            outbound.getField("FML_MESSAGETARGETARGS").get(null));
        if (!broadcast && player == null) return false;
        var buffer = packetType.getMethod("payload").invoke(message);
        Class<?> buf = loader.loadClass("io.netty.buffer.ByteBuf");
        int size = (Integer) buf.getMethod("readableBytes").invoke(buffer);
        // Payloads above 1 << 20 = 1048576 bytes are rejected rather than declined.
        if (size > (1 << 20)) throw new IllegalArgumentException("Old embedded packet exceeds host limit");
        byte[] bytes = new byte[size];
        // Absolute getBytes from the reader index copies the payload without moving the reader
        // index.
        buf.getMethod("getBytes", int.class, byte[].class).invoke(buffer,
            buf.getMethod("readerIndex").invoke(buffer), bytes);
        String name = PREFIX + packetType.getMethod("channel").invoke(message);
        // The buffer is released and the promise completed only after LegacyPackets accepts the
        // payload; on refusal both are left untouched.
        if (broadcast ? !LegacyPackets.broadcastClientPayload(name, bytes)
            : !LegacyPackets.sendClientPayload(player, name, bytes)) return false;
        buf.getMethod("release").invoke(buffer);
        loader.loadClass("io.netty.channel.ChannelPromise").getMethod("setSuccess").invoke(promise);
        return true;
    }

    public static boolean receive(LegacyServices services, LegacyPackets.Message message) throws Exception {
        if (!message.channel().startsWith(PREFIX)) return false;
        // Embedded payloads always use discriminator 0; any other value is treated as a malformed
        // envelope.
        if (message.discriminator() != 0) throw new IllegalArgumentException("Invalid embedded packet envelope");
        ClassLoader loader = services.loader();
        Class<?> side = loader.loadClass("cpw.mods.fml.relauncher.Side");
        Class<?> registry = loader.loadClass("cpw.mods.fml.common.network.NetworkRegistry");
        String name = message.channel().substring(PREFIX.length());
        Object channel = registry.getMethod("getChannel", String.class, side).invoke(
            registry.getField("INSTANCE").get(null), name, side.getField("CLIENT").get(null));
        if (channel == null) throw new IllegalArgumentException("Unknown old embedded channel: " + name);
        Class<?> buf = loader.loadClass("io.netty.buffer.ByteBuf");
        Object buffer = loader.loadClass("io.netty.buffer.Unpooled")
            .getMethod("wrappedBuffer", byte[].class).invoke(null, (Object) message.payload());
        try {
            Object packet = loader.loadClass("cpw.mods.fml.common.network.internal.FMLProxyPacket")
                .getConstructor(buf, String.class).newInstance(buffer, name);
            loader.loadClass("io.netty.channel.embedded.EmbeddedChannel")
                .getMethod("writeInbound", Object[].class)
                .invoke(channel, (Object) new Object[] { packet });
        } finally {
            // The wrapped buffer is released once if still referenced, whether writeInbound
            // succeeded or threw.
            if ((Integer) buf.getMethod("refCnt").invoke(buffer) > 0) {
                buf.getMethod("release").invoke(buffer);
            }
        }
        return true;
    }
}
