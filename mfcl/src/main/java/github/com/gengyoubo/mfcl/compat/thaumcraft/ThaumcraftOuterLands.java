/*
 * install is the only entry point. It registers the dimension under HOST_KEY from the configured
 * legacy id and stops when registration yields null. It then registers a nearest-portal search for
 * the eldritch portal block with its own arrival placement. Last, it passes MazeHandler's load and
 * save methods to the overworld data lifecycle.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTravel;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * Outer Lands portal travel plus the overworld maze persistence hook.
 */
final class ThaumcraftOuterLands {
    /**
     * Key under which the configured dimension is registered.
     */
    static final String HOST_KEY = "thaumcraft:outer_lands";

    private ThaumcraftOuterLands() {
    }

    static void install(LegacyServices services) throws Exception {
        ClassLoader loader = services.loader();
        var dimension = services.dimensions().registerConfigured(
            HOST_KEY, "thaumcraft.common.config.Config", "dimensionOuterId", "thaumcraft:eldritch");
        if (dimension == null) {
            return;
        }
        Object portal = loader.loadClass("thaumcraft.common.config.ConfigBlocks")
            .getField("blockEldritchPortal").get(null);
        Class<?> world = loader.loadClass("net.minecraft.world.World");
        Field random = world.getField("field_73012_v");
        LegacyTravel.nearestPortal("thaumcraft.common.lib.world.dim.TeleporterThaumcraft",
            LegacyObjects.blockKey(portal), 128, (target, found) -> {
            // Uses the target world's own random field, so the arrival offsets come from that
            // world's generator.
            Random source = (Random) random.get(target);
            // Arrival at the portal block's centre, shifted ±1 on x and on z; for a portal at (10,
            // 64, 20) with true then false, this gives (11.5, 64, 19.5).
            return new double[]{
                found[0] + 0.5 + (source.nextBoolean() ? 1 : -1),
                found[1], found[2] + 0.5 + (source.nextBoolean() ? 1 : -1)};
        });
        // Maze data is loaded and saved together with the overworld.
        Class<?> handler = loader.loadClass("thaumcraft.common.lib.world.dim.MazeHandler");
        // Resolved once during install, so the lifecycle callbacks only invoke them.
        Method load = handler.getMethod("loadMaze", world);
        Method save = handler.getMethod("saveMaze", world);
        services.worlds().lifecycle(LegacyWorlds.Lifecycle.overworldData(
            legacy -> load.invoke(null, legacy),
            legacy -> save.invoke(null, legacy)));
    }
}
