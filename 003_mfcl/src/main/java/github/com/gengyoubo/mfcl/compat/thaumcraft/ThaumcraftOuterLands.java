/*
 * Sets up Thaumcraft's Outer Lands dimension when the dimensions service registers it from
 * Config.dimensionOuterId; a null result skips everything else. It then configures portal travel
 * keyed to the blockEldritchPortal block, with a value of 128 and a randomised arrival offset.
 * MazeHandler's loadMaze and saveMaze are attached to the overworld data lifecycle.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTravel;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

/** Registers Thaumcraft's Outer Lands dimension, its portal travel and its maze data. */
final class ThaumcraftOuterLands {
    /**
     * ThaumcraftAdapter returns this under dimensions; it matches the key registered in install.
     */
    static final String HOST_KEY = "thaumcraft:outer_lands";

    private ThaumcraftOuterLands() {
    }

    static void install(LegacyServices services) throws Exception {
        ClassLoader loader = services.loader();
        if (services.dimensions().registerConfigured("thaumcraft:outer_lands", "thaumcraft.common.config.Config",
                "dimensionOuterId", "thaumcraft:eldritch") == null) {
            return;
        }
        Object portal = loader.loadClass("thaumcraft.common.config.ConfigBlocks")
                .getField("blockEldritchPortal").get(null);
        Class<?> world = loader.loadClass("net.minecraft.world.World");
        Field randomSource = world.getField("field_73012_v");
        // Arrive one block off the found portal on each horizontal axis, in a random direction.
        LegacyTravel.nearestPortal("thaumcraft.common.lib.world.dim.TeleporterThaumcraft",
                LegacyObjects.blockKey(portal), 128, (destination, source) -> {
                    // Uses the destination world's own Random. For example, source (10, 64, -3)
                    // with two true draws gives (11.5, 64, -1.5), and two false draws give (9.5,
                    // 64, -3.5).
                    Random random = (Random) randomSource.get(destination);
                    return new double[]{
                            source[0] + 0.5 + (random.nextBoolean() ? 1 : -1),
                            source[1],
                            source[2] + 0.5 + (random.nextBoolean() ? 1 : -1)
                    };
                });
        // Load and save Thaumcraft's maze data together with the overworld data.
        Class<?> mazeHandler = loader.loadClass("thaumcraft.common.lib.world.dim.MazeHandler");
        Method load = mazeHandler.getMethod("loadMaze", world);
        Method save = mazeHandler.getMethod("saveMaze", world);
        services.worlds().lifecycle(LegacyWorlds.Lifecycle.overworldData(
                object -> load.invoke(null, object), object -> save.invoke(null, object)));
    }
}
