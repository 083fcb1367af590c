// Stand-in for Minecraft's SoundManager: the sounds playing, advanced each tick; the stand-in has no audio device, so none is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** Plays the sound on a channel of its own and tells listeners it started. */
    public void m_120367_(SoundInstance sound) {
        playing.add(sound);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.sound.PlaySoundSourceEvent(sound, new com.mojang.blaze3d.audio.Channel()));
    }

    /** Whether the sound is still playing: tickable sounds until they stop, others never after being handed over. */
    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound) && sound instanceof AbstractTickableSoundInstance tickable && !tickable.m_7801_();
    }

    /** Advances the tickable sounds and drops the stopped ones. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof AbstractTickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) playing.remove(sound);
            } else {
                playing.remove(sound);
            }
        }
    }
}
