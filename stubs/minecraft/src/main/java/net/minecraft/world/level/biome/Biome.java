// Stand-in for Minecraft's Biome: the climate of a biome.
package net.minecraft.world.level.biome;

public class Biome {
    /** Forge's view of the climate: precipitation, temperature and downfall. */
    public record ClimateSettings(boolean f_263819_, float f_47681_, float f_47683_) {}

    private final ClimateSettings climate;

    public Biome(boolean precipitation, float temperature, float downfall) { this.climate = new ClimateSettings(precipitation, temperature, downfall); }

    public float m_47554_() { return climate.f_47681_(); }

    public boolean m_264473_() { return climate.f_263819_(); }

    public ClimateSettings getModifiedClimateSettings() { return climate; }
}
