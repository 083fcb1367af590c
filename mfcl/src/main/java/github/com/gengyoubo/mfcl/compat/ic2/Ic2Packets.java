/*
 * Routes byte payloads from the mfcl:ic2 channel into IC2's client network manager. install
 * resolves the declared onPacketData method once and makes it accessible. Each payload is wrapped
 * in a stream and handed, together with the local player object, to the manager held in
 * IC2.network.
 */
package github.com.gengyoubo.mfcl.compat.ic2;

import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

/** Feeds payloads from MFCL's IC2 channel into IC2's original client network manager. */
final class Ic2Packets {
    private static final String CHANNEL = "mfcl:ic2";

    private Ic2Packets() {
    }

    static void install(LegacyServices services) throws Exception {
        ClassLoader loader = services.loader();
        Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
        Class<?> manager = loader.loadClass("ic2.core.network.NetworkManagerClient");
        Method receive = manager.getDeclaredMethod("onPacketData", InputStream.class,
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"));
        receive.setAccessible(true);

        LegacyPackets.clientReceiver(loader, CHANNEL, payload -> {
            Object game = minecraft.getMethod("func_71410_x").invoke(null);
            Object self = minecraft.getField("field_71439_g").get(game);
            // When field_71439_g is null the payload is discarded, not queued for later.
            if (self == null) {
                return;
            }
            // IC2.network is read and unwrapped with get() on each packet, so whatever manager it
            // currently holds is used rather than one captured at install.
            Object wrapper = loader.loadClass("ic2.core.IC2").getField("network").get(null);
            Object network = wrapper.getClass().getMethod("get").invoke(wrapper);
            receive.invoke(network, new ByteArrayInputStream(payload), self);
        });
    }
}
