/*
 * Registers an arrival-placement callback for each of the two legacy teleporter classes, passing
 * portal metadata 0 for the deep dark and 2 for the last millennium. The callback returns arrival
 * x, y, z, trying four sources in order: a dark portal near the requested point, the surface
 * height when the world is not the target dimension, and for the last millennium a portal near the
 * provider's fixed coordinates. Last comes whatever the legacy teleporter's own method does to a
 * temporary actor.
 */
package github.com.gengyoubo.mfcl.compat.extrautils;

import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.bridge.LegacyTravel;

import java.util.UUID;

/**
 * Places arrivals for Extra Utilities' original dimension teleporters,
 * preferring a nearby dark portal and otherwise falling back to the
 * surface or the original teleporter's own placement.
 */
public final class ExtraUtilitiesTravel {
    private ExtraUtilitiesTravel() {}

    static void install(LegacyServices services, int deepDarkDimension,
                        int lastMillenniumDimension) {
        install(services, "com.rwtema.extrautils.worldgen.Underdark.TeleporterUnderdark",
            deepDarkDimension, 0);
        install(services, "com.rwtema.extrautils.worldgen.endoftime.TeleporterEndOfTime",
            lastMillenniumDimension, 2);
    }

    private static void install(LegacyServices services, String teleporterType,
                                int targetDimension, int portalMetadata) {
        LegacyTravel.placement(teleporterType, (world, teleporter, x, y, z, yaw) -> {
            try {
                // The search starts from the floored block position. A hit returns the block's
                // horizontal centre, one block above it: a portal at (10, 40, -3) gives (10.5,
                // 41.0, -2.5).
                int[] portal = LegacyTravel.findBlock(world, "ExtraUtilities:dark_portal",
                    14, portalMetadata,
                    (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), 80);
                if (portal != null) return new double[]{portal[0] + .5D, portal[1] + 1D,
                    portal[2] + .5D};

                ClassLoader loader = services.loader();
                Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
                int current = LegacyObjects.dimension(world);
                // When the world is not the configured target dimension, the arrival keeps the
                // unrounded x and z and takes y from func_72825_h at the floored column.
                if (current != targetDimension) {
                    int surface = ((Integer) loader.loadClass("net.minecraft.world.World")
                        .getMethod("func_72825_h", int.class, int.class)
                        .invoke(world, (int) Math.floor(x), (int) Math.floor(z)))
                        .intValue();
                    return new double[]{x, surface, z};
                }
                // Only the last millennium teleporter retries, reading coordinates from the world
                // provider through func_76554_h and searching from height 64.
                if (portalMetadata == 2) {
                    Object provider = loader.loadClass("net.minecraft.world.World")
                        .getField("field_73011_w").get(world);
                    Object coordinates = loader.loadClass("net.minecraft.world.WorldProvider")
                        .getMethod("func_76554_h").invoke(provider);
                    Class<?> coordinateType = loader.loadClass("net.minecraft.util.ChunkCoordinates");
                    int fixedX = coordinateType.getField("field_71574_a").getInt(coordinates);
                    int fixedZ = coordinateType.getField("field_71573_c").getInt(coordinates);
                    portal = LegacyTravel.findBlock(world, "ExtraUtilities:dark_portal",
                        14, portalMetadata,
                        fixedX, 64, fixedZ, 80);
                    if (portal != null) return new double[]{portal[0] + .5D, portal[1] + 1D,
                        portal[2] + .5D};
                }

                // Last resort: a temporary actor named MFCL arrival is made at the requested
                // position and yaw and passed to the teleporter's func_85188_a. Its position
                // fields after that call become the arrival.
                Object passenger = services.tiles().actor(world, new LegacyTiles.Placer(
                    new UUID(0L, 0L), "MFCL arrival", x, y, z, yaw, 0F), null);
                teleporter.getClass().getMethod("func_85188_a", entity).invoke(teleporter, passenger);
                return new double[]{entity.getField("field_70165_t").getDouble(passenger),
                    entity.getField("field_70163_u").getDouble(passenger),
                    entity.getField("field_70161_v").getDouble(passenger)};
            } catch (Exception e) {
                // Any reflective failure is rethrown unchecked with the cause attached, so
                // placement fails instead of returning a position.
                throw new IllegalStateException(
                    "Cannot place original Extra Utilities portal arrival", e);
            }
        });
    }
}
