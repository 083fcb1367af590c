// Stand-in for Minecraft's ClientLevel: the level the client shows.
package net.minecraft.client.multiplayer;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Disconnecting only sets a flag read by disconnected(), and sounds ignore the distance-delay
 * flag, which Minecraft uses to delay distant sounds.
 */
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
    /** Plays the sound through the client's sound manager. */
    @Override public void m_7785_(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
        net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120367_(new net.minecraft.client.resources.sounds.SimpleSoundInstance(sound, source, volume, pitch, f_46441_, x, y, z));
    }




}
