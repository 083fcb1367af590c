// Stand-in for Minecraft's IntegratedServer: the server a single-player world runs on, inside the client.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder, RegistryAccess registries, long seed) { super(worldFolder, registries, seed); }
}
