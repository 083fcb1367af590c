/*
 * Small static helpers for the Thaumcraft compat code. They reach Thaumcraft's static fields
 * through reflection on a given class loader and test whether Thaumcraft is present. reportOnce
 * logs an error only the first time its flag is used.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

final class ThaumcraftReflection {
    private ThaumcraftReflection() {
    }

    static boolean present(ClassLoader loader) {
        // Looks up the class file as a resource instead of loading it, so the check does not load
        // or initialise Thaumcraft.
        return loader.getResource("thaumcraft/common/Thaumcraft.class") != null;
    }

    static Object proxy(ClassLoader loader) throws Exception {
        return loader.loadClass("thaumcraft.common.Thaumcraft")
                .getField("proxy")
                .get(null);
    }

    static Object packetHandler(ClassLoader loader) throws Exception {
        return loader.loadClass("thaumcraft.common.lib.network.PacketHandler")
                .getField("INSTANCE")
                .get(null);
    }

    static void reportOnce(AtomicBoolean reported, String message, Throwable failure) {
        // compareAndSet lets exactly one caller per flag win, even across threads; every later
        // call with the same flag does nothing.
        if (reported.compareAndSet(false, true)) {
            LogUtils.getLogger().error(message, failure);
        }
    }
}
