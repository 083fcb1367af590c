// Stand-in for Minecraft's SoundInstance: a sound as the sound engine plays it.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    /** Whether the sound is advanced every tick. */
    boolean m_7784_();

    /** The sound event's location. */
    net.minecraft.resources.ResourceLocation m_7904_();
}
