// Stand-in for Minecraft's WorldOpenFlows: creates a new single-player world under saves/ and starts its server.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Creates and reopens single-player worlds, keeping only the seed in saves/<folder>/seed.txt,
 * unlike Minecraft, which writes and reads level.dat; each start registers one world preset and
 * one overworld level and discards the dimensions the function picks, and opening an existing
 * world ignores the parent screen.
 */
public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Creates the world in saves/folder with the dimensions the function picks and starts its server. */
    public void m_233157_(String folder, LevelSettings settings, WorldOptions options, Function<RegistryAccess, WorldDimensions> dimensions) {
        Path world = minecraft.f_91069_.toPath().resolve("saves").resolve(folder);
        try {
            Files.createDirectories(world);
            Files.writeString(world.resolve("seed.txt"), Long.toString(options.seed()));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        dimensions.apply(start(world, options.seed()).m_206579_());
    }

    /** Opens the world saved in saves/folder; the screen is the one to return to. */
    public void m_233133_(Screen parent, String folder) {
        Path world = minecraft.f_91069_.toPath().resolve("saves").resolve(folder);
        try {
            start(world, Long.parseLong(Files.readString(world.resolve("seed.txt")).trim()));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private IntegratedServer start(Path world, long seed) {
        RegistryAccess access = new RegistryAccess();
        Registry<WorldPreset> presets = access.add(new Registry<>(Registries.f_256729_));
        presets.register(WorldPresets.f_226438_.m_135782_(), new WorldPreset(WorldPresets.f_226438_.m_135782_()));
        IntegratedServer server = new IntegratedServer(world, access, seed);
        server.addLevel(new ServerLevel(server, ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")),
                new ResourceLocation("minecraft", "overworld")), new DimensionType(1.0, -64, 384), world.resolve("data")));
        minecraft.startServer(server);
        return server;
    }
}
