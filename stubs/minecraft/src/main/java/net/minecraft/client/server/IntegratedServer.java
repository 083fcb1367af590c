// Stand-in for Minecraft's IntegratedServer: the server a single-player world runs on.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelSettings;

public class IntegratedServer extends MinecraftServer {
    private final LevelSettings settings;

    public IntegratedServer(Path worldFolder, RegistryAccess registries, long seed, LevelSettings settings) {
        super(worldFolder, registries, seed);
        this.settings = settings;
    }

    public LevelSettings settings() { return settings; }
}
