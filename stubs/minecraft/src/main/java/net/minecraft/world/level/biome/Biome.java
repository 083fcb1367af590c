// Stand-in for Minecraft's Biome: the climate of a biome.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biome {
    /** Reads a biome by its id, as a reference that the loaded biome registry binds. */
    public static final Codec<Holder<Biome>> f_47431_ = json -> new Holder.Reference<>(
            ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.parse(json.getAsString())), null);

    /** Forge's view of the climate: precipitation, temperature and downfall. */
    public record ClimateSettings(boolean f_263819_, float f_47681_, float f_47683_) {}

    private final ClimateSettings climate;

    public Biome(boolean precipitation, float temperature, float downfall) { this.climate = new ClimateSettings(precipitation, temperature, downfall); }

    public float m_47554_() { return climate.f_47681_(); }

    public boolean m_264473_() { return climate.f_263819_(); }

    public ClimateSettings getModifiedClimateSettings() { return climate; }
}
