/*
 * Runs IC2's per-world tick work for MFCL worlds. A tick policy lets IC2 TileEntityBlock objects
 * tick only while they are in their world's field_147482_g list. A lifecycle prunes that list at
 * each tick start, then either runs processTickCallbacks on remote worlds or builds a SERVER
 * WorldTickEvent for IC2's tick handler. On unload it calls WorldData.onWorldUnload and empties
 * the list. All reflective handles are resolved once in install.
 */
package github.com.gengyoubo.mfcl.compat.ic2;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Drives IC2's world tick handler and its queued machines for MFCL worlds. */
final class Ic2WorldTicks {
    static void install(LegacyServices services) throws Exception {
        ClassLoader loader = services.loader();
        Class<?> world = loader.loadClass("net.minecraft.world.World");
        Class<?> tile = loader.loadClass("net.minecraft.tileentity.TileEntity");
        Class<?> block = loader.loadClass("ic2.core.block.TileEntityBlock");
        Field active = world.getField("field_147482_g");
        Method worldMethod = tile.getMethod("func_145831_w");
        Method isInvalid = tile.getMethod("func_145837_r");

        // The static IC2.tickHandler object is read once. onWorldTick is called on it, while
        // processTickCallbacks is invoked with a null receiver, that is, statically.
        Object ic2 = loader.loadClass("ic2.core.IC2").getField("tickHandler").get(null);
        Class<?> tickEvent = loader.loadClass("cpw.mods.fml.common.gameevent.TickEvent$WorldTickEvent");
        Class<?> side = loader.loadClass("cpw.mods.fml.relauncher.Side");
        Class<?> phase = loader.loadClass("cpw.mods.fml.common.gameevent.TickEvent$Phase");
        Constructor<?> eventConstructor = tickEvent.getConstructor(side, phase, world);
        Method onWorldTick = ic2.getClass().getMethod("onWorldTick", tickEvent);
        Method processCallbacks = ic2.getClass().getDeclaredMethod("processTickCallbacks", world);
        processCallbacks.setAccessible(true);
        Field remote = world.getField("field_72995_K");
        Method worldUnload = loader.loadClass("ic2.core.WorldData").getMethod("onWorldUnload", world);

        // Only IC2 blocks still listed in their world's active list are ticked.
        services.logic().tickPolicy(object -> block.isInstance(object)
                && ((List<?>) active.get(worldMethod.invoke(object))).contains(object));

        services.worlds().lifecycle(new LegacyWorlds.Lifecycle() {
            @Override
            public void tick(Object containerObject, boolean start) throws Exception {
                if (start) {
                    // List.copyOf takes a snapshot so that queue.remove can run while looping.
                    // Pruning happens only on the start call, so the list the tick policy checks
                    // stays limited to valid tiles of this world.
                    List<?> queue = (List<?>) active.get(containerObject);
                    // Drop entries that are invalid or belong to another world.
                    for (Object entry : List.copyOf(queue)) {
                        if ((Boolean) isInvalid.invoke(entry)
                                || worldMethod.invoke(entry) != containerObject) {
                            // remove(Object) drops one occurrence per snapshot entry, so every
                            // duplicate of an invalid tile is removed. For example, [a, b, a] with
                            // a invalid leaves [b].
                            queue.remove(entry);
                        }
                    }
                }
                // field_72995_K picks the branch. When it is true, IC2's onWorldTick is never
                // reached, and the callbacks run only on the start call.
                boolean remoteWorld = remote.getBoolean(containerObject);
                // Client worlds only run IC2's tick callbacks at the start of a tick.
                if (remoteWorld) {
                    if (start) {
                        processCallbacks.invoke(null, containerObject);
                    }
                    return;
                }
                // A fresh event is built on every call, with Side.SERVER and START or END matching
                // the start flag.
                Object event = eventConstructor.newInstance(side.getField("SERVER").get(null),
                        phase.getField(start ? "START" : "END").get(null), containerObject);
                onWorldTick.invoke(ic2, event);
            }

            @Override
            public void unloaded(Object containerObject) throws Exception {
                // WorldData.onWorldUnload runs before the active list is cleared, so it still sees
                // the world's remaining entries.
                worldUnload.invoke(null, containerObject);
                ((List<?>) active.get(containerObject)).clear();
            }
        });
    }
}
