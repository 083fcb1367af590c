/*
 * Runs a one-time check, on the first server tick END, that the biome manager of the bound legacy
 * world answers the same way as the host biome lookup. All reflective calls run inside
 * services.items().inLegacy; each check throws on a mismatch, and the first failure turns the
 * report into FAIL with the error text. The report is written as pretty-printed JSON under the
 * game directory, after which the server's m_7570_(false) is called. Each install call adds one
 * listener, and each probe instance does its work at most once.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

final class BiomeManagerHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Set before any work, so a failing probe is not retried on later ticks.
     */
    private boolean done;

    private BiomeManagerHostSmokeProbe(ModernContentBridge content) {
        this.content = content;
    }

    static void install(ModernContentBridge content) {
        BiomeManagerHostSmokeProbe probe = new BiomeManagerHostSmokeProbe(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) ->
                probe.tick(event));
    }

    private void tick(TickEvent.ServerTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) {
            return;
        }
        done = true;
        // LinkedHashMap keeps insertion order, so the JSON lists the checks in the order they
        // passed, followed by status and, on failure, the error.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        try {
            ServerLevel level = event.getServer().m_129783_();
            LegacyServices services = content.services();
            ClassLoader loader = services.loader();
            services.items().inLegacy(() -> {
                Object legacyWorld = services.worlds().bound(level);
                Class<?> worldClass = loader.loadClass("net.minecraft.world.World");
                Object manager = worldClass.getMethod("func_72959_q").invoke(legacyWorld);
                if (manager == null) {
                    throw new IllegalStateException("Host biome manager is null");
                }
                Class<?> managerClass = loader.loadClass("net.minecraft.world.biome.WorldChunkManager");
                Method single = managerClass.getMethod("func_76935_a", int.class, int.class);
                // Fixed negative coordinates; the expected biome comes from
                // services.biomes().resolve and is compared by identity, so the manager must
                // return that very object.
                int x = -9;
                int z = -13;
                Object expected = services.biomes().resolve(HostBiomeQueries.key(level, x, z));
                if (single.invoke(manager, x, z) != expected) {
                    throw new IllegalStateException("Manager did not return the host biome");
                }
                Class<?> biomeClass = loader.loadClass("net.minecraft.world.biome.BiomeGenBase");
                Class<?> biomeArray = Array.newInstance(biomeClass, 0).getClass();
                // Null is passed for the array argument and the returned grid is read; for a 2x2
                // area at (-9, -13), entry 0 must be the biome at (-9, -13) and entry 3 the one at
                // (-8, -12).
                Object[] grid = (Object[]) managerClass.getMethod("func_76933_b", biomeArray,
                        int.class, int.class, int.class, int.class)
                        .invoke(manager, null, x, z, 2, 2);
                if (grid[0] != expected || grid[3] != single.invoke(manager, x + 1, z + 1)) {
                    throw new IllegalStateException("Biome grid differs from the host");
                }
                // This call works at four times coarser spacing: the 2x2 area at (-2, -3) must
                // match single lookups at (-8, -12) = (-2*4, -3*4) for entry 0 and (-4, -8) =
                // (-1*4, -2*4) for entry 3.
                Object[] block = (Object[]) managerClass.getMethod("func_76937_a", biomeArray,
                        int.class, int.class, int.class, int.class)
                        .invoke(manager, null, -2, -3, 2, 2);
                if (block[0] != single.invoke(manager, -8, -12)
                        || block[3] != single.invoke(manager, -4, -8)) {
                    throw new IllegalStateException("Quarter-scale biome grid differs from the host");
                }
                // Viability is checked both ways with the same arguments 0, 0, 0: a list holding
                // the biome at (0, 0) must be accepted and an empty list rejected.
                List<Object> allowed = List.of(single.invoke(manager, 0, 0));
                boolean accepted = (boolean) managerClass.getMethod(
                                "func_76940_a", int.class, int.class, int.class, List.class)
                        .invoke(manager, 0, 0, 0, allowed);
                if (!accepted) {
                    throw new IllegalStateException("Allowed biome rejected");
                }
                boolean rejected = (boolean) managerClass.getMethod(
                                "func_76940_a", int.class, int.class, int.class, List.class)
                        .invoke(manager, 0, 0, 0, List.of());
                if (rejected) {
                    throw new IllegalStateException("Disallowed biome accepted");
                }
                // The search with that list and a Random seeded with 1 must return a position;
                // only non-null is checked.
                Object position = managerClass.getMethod("func_150795_a", int.class, int.class,
                                int.class, List.class, Random.class)
                        .invoke(manager, 0, 0, 0, allowed, new Random(1L));
                if (position == null) {
                    throw new IllegalStateException("Allowed biome position not found");
                }
                // Rainfall for the 1x1 area at (-9, -13) must equal the expected biome's
                // field_76751_G capped at 1, within 0.0001 to allow for float rounding.
                float[] rainfall = (float[]) managerClass.getMethod(
                                "func_76936_a", float[].class, int.class, int.class, int.class, int.class)
                        .invoke(manager, null, x, z, 1, 1);
                float expectedRainfall = Math.min(1.0f,
                        biomeClass.getField("field_76751_G").getFloat(expected));
                if (Math.abs(rainfall[0] - expectedRainfall) > 0.0001f) {
                    throw new IllegalStateException("Biome rainfall mismatch");
                }

                // The random comes from the legacy world with these fixed arguments, and each
                // candidate coordinate is drawn from 0 to 23.
                Random random = (Random) worldClass.getMethod("func_72843_D",
                                int.class, int.class, int.class)
                        .invoke(legacyWorld, 0, 0, 14357617);
                int candidateX = random.nextInt(24);
                int candidateZ = random.nextInt(24);
                Class<?> structureClass = loader.loadClass(
                        "net.minecraft.world.gen.structure.MapGenScatteredFeature");
                // A fresh MapGenScatteredFeature gets its world field, declared on MapGenBase, set
                // by reflection before the check is made accessible and called; its return value
                // is not used, so this step passes as long as nothing throws.
                Object structure = structureClass.getConstructor().newInstance();
                Field worldField = loader.loadClass("net.minecraft.world.gen.MapGenBase")
                        .getDeclaredField("field_75039_c");
                worldField.setAccessible(true);
                worldField.set(structure, legacyWorld);
                Method canSpawn = structureClass.getDeclaredMethod("func_75047_a", int.class, int.class);
                canSpawn.setAccessible(true);
                canSpawn.invoke(structure, candidateX, candidateZ);
                result.put("structureCandidate", List.of(candidateX, candidateZ));
                result.put("hostBiomeManager", true);
                result.put("gridsAndRainfall", true);
                result.put("viabilityAndSearch", true);
                result.put("originalScatteredFeature", true);
                return null;
            });
            result.put("status", "PASS");
        } catch (Throwable error) {
            result.put("status", "FAIL");
            result.put("failure", error.toString());
            LogUtils.getLogger().error("MFCL biome manager smoke failed", error);
        }
        try {
            // An I/O failure while writing the report is rethrown unchecked, and the final server
            // call is then skipped.
            Path output = FMLPaths.GAMEDIR.get().resolve("logs/mfcl/biome-manager-smoke.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        // Reached once the report is written, whether the probe passed or failed.
        event.getServer().m_7570_(false);
    }
}
