// Stand-in for Minecraft's ClientLevel: the level the client shows.
package net.minecraft.client.multiplayer;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final RegistryAccess registries;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registries, Holder<Biome> defaultBiome) {
        super(dimension, type, defaultBiome, true);
        this.registries = registries;
    }

    @Override public RegistryAccess m_9598_() { return registries; }

    /** The entities the client shows. */
    public Iterable<net.minecraft.world.entity.Entity> m_104735_() { return entities; }

    private boolean disconnected;

    /** Disconnects from the level's server. */
    public void m_7462_() { disconnected = true; }

    public boolean disconnected() { return disconnected; }
}
