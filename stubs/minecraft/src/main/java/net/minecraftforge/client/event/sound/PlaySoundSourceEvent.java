// Stand-in for Forge's PlaySoundSourceEvent: a sound started on the audio channel it was given.
package net.minecraftforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundSourceEvent extends Event {
    private final SoundInstance sound;
    private final Channel channel;

    public PlaySoundSourceEvent(SoundInstance sound, Channel channel) { this.sound = sound; this.channel = channel; }

    public SoundInstance getSound() { return sound; }

    public Channel getChannel() { return channel; }
}
