/*
 * Builds a dynamic proxy that implements the loaded IChunkProvider interface on top of a host
 * world object. Each interface method is dispatched by name. Chunk lookups and load checks go to
 * LegacyWorlds, and one query is forwarded reflectively to the world's biome. Other methods return
 * fixed true, false, 0, null or a label, and unlisted names throw UnsupportedOperationException.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Proxy;

public final class LegacyChunkProvider {
    private LegacyChunkProvider() {}

    public static Object create(ClassLoader loader, Object world) throws Exception {
        Class<?> type = loader.loadClass("net.minecraft.world.chunk.IChunkProvider");
        // The interface is loaded through the given loader and the proxy is defined in that same
        // loader, so the proxy type matches the classes that loader sees.
        return Proxy.newProxyInstance(loader, new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "func_73151_a":
                case "func_73157_c": return Boolean.TRUE;
                case "func_73156_b": return Boolean.FALSE;
                case "func_73148_d": return "MFCL host chunk provider";
                case "func_73149_a": return LegacyWorlds.chunkLoaded(world, (Integer)args[0], (Integer)args[1]);
                case "func_73154_d":
                case "func_73158_c": return LegacyWorlds.chunk(world, (Integer)args[0], (Integer)args[1]);
                case "func_73152_e": return 0;
                case "func_147416_a": return null;
                case "func_73153_a":
                case "func_104112_b":
                case "func_82695_e": return null;
                case "func_73155_a": {
                    // Fetches the biome using args[1] and args[3], then calls the biome method
                    // with args[0] as the EnumCreatureType value; args[2] is not used.
                    Object biome = loader.loadClass("net.minecraft.world.World")
                            .getMethod("func_72807_a", int.class, int.class)
                            .invoke(world, args[1], args[3]);
                    return biome.getClass().getMethod("func_76747_a", loader.loadClass("net.minecraft.entity.EnumCreatureType")).invoke(biome, args[0]);
                }
                case "toString": return "MFCL host chunk provider";
                // Identity-based hashCode and equals answer without touching the world and stay
                // consistent with each other.
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: throw new UnsupportedOperationException("Unmapped original chunk-provider method: " + method);
            }
        });
    }
}
